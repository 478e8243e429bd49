/*
 * Shows a bottom popup of share targets and sends the stored link, title, text and thumbnail to
 * the one tapped: a WeChat session, a WeChat timeline or the SMS app. Callers set the content
 * through initShareContent or the setters before the user taps, because onClick reads the fields
 * at that moment. Each target gets its own variant of the url: the stored url is used as a format
 * string, and its placeholder receives a tag for that target.
 */
package com.weltario.miaomubao.widget.pub;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import androidx.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.WeChatHelper;

public class ShareTools implements View.OnClickListener {
    private PopupWindow pop;
    private Activity activity;

    /**
     * WeChat thumbnail; onClick replaces it with the app icon when it is null, or with a shrunk
     * copy when it is set.
     */
    private Bitmap bitmap;
    /**
     * url may hold one %s placeholder, which fuckTheUrl fills for each target.
     */
    private String title, content, url;

    public ShareTools(Activity activity) {
        this.activity = activity;
        initView();
    }

    /**
     * The cancel and blank views reach only the dismissal and thumbnail steps of onClick, then its
     * default branch.
     */
    private PopupWindow initView() {
        LayoutInflater inflater = activity.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.pop_purchase_detail_share, null);

        contentView.findViewById(R.id.tv_pop_cancel).setOnClickListener(this);
        contentView.findViewById(R.id.v_pop_blank).setOnClickListener(this);
        contentView.findViewById(R.id.ll_share_wechat_session).setOnClickListener(this);
        contentView.findViewById(R.id.ll_share_wechat_timeline).setOnClickListener(this);
        contentView.findViewById(R.id.ll_share_sms).setOnClickListener(this);

        pop = ToastUtils.createPopupWindow(contentView, true);
        return pop;
    }

    // 显示操作选项
    public void showAtLocation(View v) {
        if (pop != null) {
            pop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        }
    }

    public void show(View v) {
        showAtLocation(v);
    }

    public void initShareContent(@NonNull String url, String title, String
            content, Bitmap bitmap) {
        this.url = url;
        this.title = title;
        this.content = content;
        this.bitmap = bitmap;
    }

    public void setWXThumbImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getWXThumbImage() {
        return bitmap;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getShareContent() {
        return content;
    }

    private String fuckTheUrl(String sUrl, String fromF) {
        String sQ = null;
        try {
            sQ = String.format(sUrl, fromF);
        } catch (Exception e) {
            sQ = sUrl;
        }
        LogUtils.d("--------------  will share url: " + sQ);
        return sQ;
    }

    @Override
    public void onClick(View v) {
        if (pop != null && pop.isShowing()) {
            pop.dismiss();
        }

        // Runs on every tap, cancel included. The shrunk result replaces the field, so a later tap
        // shrinks the already shrunk bitmap again.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_middle);
        } else {
            bitmap = ToastUtils.shrinkImage(bitmap, 32, true);
        }

        switch (v.getId()) {
            case R.id.ll_share_wechat_session:
                // The last argument is 0 for the session button and 1 for the timeline button, and
                // the tag put into the url differs between them.
                WeChatHelper.getInstance().shareWebpage(fuckTheUrl(url, "weixin"), title, content,
                        bitmap, 0);
                break;
            case R.id.ll_share_wechat_timeline:
                WeChatHelper.getInstance().shareWebpage(fuckTheUrl(url, "weixinfrends"), title,
                        content, bitmap, 1);
                break;
            case R.id.ll_share_sms:
                Intent intent;
                // From KitKat a text/plain send is aimed at the default SMS app; if no default
                // package is set, any app that accepts text/plain may handle it. Before KitKat, an
                // sms: view intent carrying sms_body is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    //获取默认短信应用的包名
                    String packageName = Telephony.Sms.getDefaultSmsPackage(activity);

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    // The message body is the content, a newline, then the url tagged "message".
                    intent.putExtra(Intent.EXTRA_TEXT, content + "\n " + fuckTheUrl(url, "message"));

                    //将包名设置给intent
                    if (packageName != null)
                        intent.setPackage(packageName);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("sms:"));
                    intent.putExtra("sms_body", content + "\n " + fuckTheUrl(url, "message"));
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // When no app matches the intent, a toast is shown instead of the exception ending
                // the app.
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    ToastUtils.showTextToast(activity, "抱歉，你的手机中没有短信程序……");
                }
            default:
                break;
        }
    }
}
