/*
 * Shows notices under four tabs that share one frame. onCreate builds one NoticeFragment per entry
 * in tabTitles, passing the title as its "notice_tag" argument, and opens tab 0. A tap on a tab
 * row calls showTab, which swaps that tab's fragment into the frame and moves the selected state
 * of the tab's label and underline from the old tab to the new one.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.weltario.miaomubao.R;

import java.util.ArrayList;
import java.util.List;

import com.weltario.miaomubao.utils.BaseActivity;
import fragment.NoticeFragment;

/**
 * 系统通知界面
 */
public class SystemNotificationActivity extends BaseActivity {

    private TextView tagText1, tagText2, tagText3, tagText4;
    private View tagLine1, tagLine2, tagLine3, tagLine4;
    private final String[] tabTitles = {"全部", "委托", "报价", "系统"};
    /**
     * Indexed like tabTitles and the tab rows, 0 to 3.
     */
    private List fragments;// noticefragment
    /**
     * Starts at 0, so the first showTab(0) clears and then sets the selection of tab 0.
     */
    private int currentTab = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_notification);
        setTitle("系统通知");
        fragments = new ArrayList();
        tagText1 = (TextView) findViewById(R.id.tv_notice_tag1);
        tagText2 = (TextView) findViewById(R.id.tv_notice_tag2);
        tagText3 = (TextView) findViewById(R.id.tv_notice_tag3);
        tagText4 = (TextView) findViewById(R.id.tv_notice_tag4);
        tagLine1 = findViewById(R.id.v_notice_tag1);
        tagLine2 = findViewById(R.id.v_notice_tag2);
        tagLine3 = findViewById(R.id.v_notice_tag3);
        tagLine4 = findViewById(R.id.v_notice_tag4);

        findViewById(R.id.ll_notice_tag1).setOnClickListener(this);
        findViewById(R.id.ll_notice_tag2).setOnClickListener(this);
        findViewById(R.id.ll_notice_tag3).setOnClickListener(this);
        findViewById(R.id.ll_notice_tag4).setOnClickListener(this);
        // The fragments are created once here and reused each time their tab is shown again.
        for (String key : tabTitles) {
            NoticeFragment mFragment = new NoticeFragment();
            Bundle data = new Bundle();
            data.putString("notice_tag", key);
            mFragment.setArguments(data);
            fragments.add(mFragment);
        }
        showTab(0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_notice_tag1:
                showTab(0);
                break;
            case R.id.ll_notice_tag2:
                showTab(1);
                break;
            case R.id.ll_notice_tag3:
                showTab(2);
                break;
            case R.id.ll_notice_tag4:
                showTab(3);
                break;
        }
        super.onClick(view);
    }

    private void showTab(int index) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_frame, (Fragment) fragments.get(index)).commit();
        // The old tab is cleared before currentTab changes; showing the tab already selected
        // clears it and sets it again.
        setTabSelected(currentTab, false);
        currentTab = index;
        setTabSelected(currentTab, true);
    }

    private void setTabSelected(int index, boolean selected) {
        // An index outside 0 to 3 changes nothing.
        switch (index) {
            case 0:
                tagText1.setSelected(selected);
                tagLine1.setSelected(selected);
                break;
            case 1:
                tagText2.setSelected(selected);
                tagLine2.setSelected(selected);
                break;
            case 2:
                tagText3.setSelected(selected);
                tagLine3.setSelected(selected);
                break;
            case 3:
                tagText4.setSelected(selected);
                tagLine4.setSelected(selected);
                break;
        }
    }
}
