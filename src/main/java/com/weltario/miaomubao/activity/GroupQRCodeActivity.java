/*
 * Shows a QR code for a group together with its avatar and name. The group comes from the static
 * group field, which must be set before this screen builds its views; while it is null the views
 * stay empty.
 */
package com.weltario.miaomubao.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Group;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.ZXingUtils;

/**
 * 小组二维码
 */
public class GroupQRCodeActivity extends BaseActivity {
    public static Group group;

    private ImageView qrCodeImage;
    private RoundedImageView avatarImage;
    private TextView nameText;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_qrcode;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static group only when the activity is really finishing, so a recreation such
        // as a rotation keeps it for the new instance.
        if (isFinishing()) group = null;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("小组二维码");

        qrCodeImage = (ImageView) findViewById(R.id.iv_qrcode);
        avatarImage = (RoundedImageView) findViewById(R.id.siv_user_head);
        nameText = (TextView) findViewById(R.id.tv_user_name);

    }

    @Override
    protected void initListener() {
        if (group != null) {
            // The code's content is the fixed prefix 200| followed by the group id, e.g. 200|15
            // for group 15.
            String content = "200|" + group.getId();
            Bitmap bitmap = ZXingUtils.createQRCode(content);

            qrCodeImage.setImageBitmap(bitmap);
            imageLoader.displayImage(group.getAvatar(), avatarImage, AppConstants.defaultImageOptions);
            nameText.setText(group.getName() + "");

        }
    }

    @Override
    protected void initData() {

    }

}
