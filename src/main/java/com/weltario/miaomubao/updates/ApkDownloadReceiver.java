package com.weltario.miaomubao.updates;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.weltario.miaomubao.utils.LogUtils;

/**
 * APK安装
 */
public class ApkDownloadReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		DownloadManager downLoad = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
			Cursor c = downLoad.query(query);
			int count = c.getCount();
			if(c.moveToFirst()){
				String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				
				LogUtils.debug("-----------   download complete uri=    "+filename + "     "+count);
				if(filename != null) {
					/* 安装APK */
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					install.setDataAndType(Uri.parse(filename), "application/vnd.android.package-archive");
					try {
						context.startActivity(install);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
            }
			c.close();
		}
	}
}
