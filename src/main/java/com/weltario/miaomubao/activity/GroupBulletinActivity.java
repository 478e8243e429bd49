/*
 * Shows a group's bulletin text from the INTENT_GROUP_CONTENT extra, or an empty-state image when
 * the extra is missing or empty, under a title bar with a fixed title.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.title.DuTitleNormal;

@Deprecated
public class GroupBulletinActivity extends BaseActivity {
    private DuTitleNormal titleBar;

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        ImageView emptyView = (ImageView) findViewById(R.id.iv_bulletin_empty);
        TextView tvContent = (TextView) findViewById(R.id.tv_bulletin_content);
        String content = getIntent().getStringExtra("INTENT_GROUP_CONTENT");
        // Exactly one of the two views is visible, and null text counts the same as empty text.
        if (TextUtils.isEmpty(content)) {
            emptyView.setVisibility(View.VISIBLE);
            tvContent.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(content);
        }

        titleBar = DuTitleNormal.create(this, null).applyDefaultBackground();
    }

    @Override
    protected void initListener() {
        // Sets the title on the bar created in initBasic, so initBasic must run before this.
        titleBar.setTitleText("小组公告");
    }

    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_bulletin;
    }
}
