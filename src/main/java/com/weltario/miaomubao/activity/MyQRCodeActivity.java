/*
 * Shows the user's avatar, nickname and a QR code built from the user id, and shares a profile
 * link from the title bar button. The user comes from the "myUser" intent extra and is then passed
 * to SharedPrefsUtil.loadObject before display. Sharing downloads the avatar on a worker thread.
 * It then builds the share content from the share URL, nickname, a fixed tagline and that bitmap,
 * and shows the panel anchored on the avatar view.
 */
package com.weltario.miaomubao.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.widget.pub.ShareTools;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ZXingUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class MyQRCodeActivity extends BaseActivity {

	private ImageView qrCodeView;
	private XUser user;

	// 分享
	private RoundedImageView avatarView;
	private TextView nameView;
	private ShareTools shareTools;

	/** 用户信息 */
	private void showUserInfo() {
		// IMG
		imageLoader.displayImage(user.getAvatar(), avatarView, AppConstants.meHeadOptions);
		// 名字
		nameView.setText(user.getNickname());
		// 二维码
		qrCodeView.setImageBitmap(ZXingUtils.createQRCode("100|" + user.getUserid()));
	}

	@Override
	protected void onSettingClick(View v) {
		// 下载img
		final String avatar = user.getAvatar();
		// The download runs on a worker thread, as the UI thread may not use the network; a failed
		// or empty avatar gives a null share image. The share panel opens on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = TextUtils.isEmpty(avatar) ? null : downloadAvatar(avatar);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) return; // left while the avatar loaded
						// The user id is passed as both arguments of userShareUrl.
						String url = ApiRequestParams.userShareUrl(user.getUserid(), user.getUserid());
						shareTools.initShareContent(url, user.getNickname(), " 苗木宝-打造永不落幕的苗交会。", bitmap);
						shareTools.show(avatarView);
					}
				});
			}
		}).start();
	}

	/**
	 * Returns the decoded bitmap, or null when decoding fails or any exception is thrown, such as
	 * a malformed URL, a connection that is not HTTP or an I/O error.
	 */
	public Bitmap downloadAvatar(String avatar) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(avatar);
			URLConnection conn = url.openConnection();
			// getContentLength gives -1 when the server sends no length, so only a positive size
			// sets the buffer; a 20480-byte image gets a 20480-byte buffer.
			int fileSize = ((HttpURLConnection) conn).getContentLength();
			conn.connect();
			InputStream is = conn.getInputStream();
			// 长度未知时使用默认缓冲区
			@SuppressWarnings("resource")
			BufferedInputStream bis = fileSize > 0 ? new BufferedInputStream(is, fileSize) : new BufferedInputStream(is);
			bitmap = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	protected void initBasic(Bundle savedInstanceState) {
		setTitle("我的二维码");
		setSetting1("分享", 0);

		avatarView = (RoundedImageView) findViewById(R.id.siv_user_head);
		nameView = (TextView) findViewById(R.id.tv_user_name);

		qrCodeView = (ImageView) findViewById(R.id.iv_qrcode);
	}

	@Override
	protected void initListener() {
		// user has to be set here before loadObject and showUserInfo read it.
		user = (XUser) getIntent().getSerializableExtra("myUser");
		shareTools = new ShareTools(this);
		SharedPrefsUtil.loadObject(activity, user);
		showUserInfo();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_my_qrcode;
	}

	@Override
	protected void initData() {
	}

}
