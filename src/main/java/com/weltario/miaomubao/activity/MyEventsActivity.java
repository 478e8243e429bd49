/*
 * Switches between the joined-events and organized-events fragments through a two-tab DuMenuTab,
 * swapping the chosen fragment into fl_content. Both fragments are created once with the activity
 * and reused on every tab switch. The title's right button opens SendEventActivity with request
 * code 1.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.weltario.components.DuMenuTab;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.fragment.MyCreatedEventFragment;
import com.weltario.miaomubao.fragment.MyJoinedEventFragment;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.title.DuTitleNormal;
import com.weltario.miaomubao.utils.title.TitleClickListener;

// 我的活动页面（含有tab切换我参与的和我组织的）
public class MyEventsActivity extends BaseActivity {

	private static final String[] tabTitles = { "我参加的活动", "我组织的活动" };
	private DuTitleNormal titleBar;
	private DuMenuTab menuTab;
	/**
	 * Array order must match tabTitles, because the selected tab position indexes this array
	 * directly.
	 */
	private final Fragment[] fragments = { new MyJoinedEventFragment(),
			new MyCreatedEventFragment() };

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to both fragments, not only the visible one, so each can check the
		// request codes it uses.
		for (Fragment f : fragments) {
			if (f != null)
				f.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void initBasic(Bundle savedInstanceState) {
		titleBar = DuTitleNormal.create(activity, new TitleClickListener() {

			@Override
			public void onDuTitleClicked(View view) {
				startActivityForResult(new Intent(activity,
						SendEventActivity.class), 1);
			}
		}).applyDefaultBackground().setRightestText("活动申请")
				.setTitleText("我的活动");
		menuTab = (DuMenuTab) findViewById(R.id.dmt_menus);
	}

	@Override
	protected void initData() {
		menuTab.setTitlesWithListener(0, new DuMenuTab.OnTabSelectedListener() {
			@Override
			public void onTabSelected(int position, DuMenuTab.TabStyle style) {
				// The bounds check prevents an out-of-range tab index from indexing past the two
				// fragments.
				if (position >= 0 && position < fragments.length) {
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.fl_content, fragments[position])
							.commit();
				}
			}
		}, tabTitles);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_my_events;
	}

	@Override
	protected void initListener() {

	}
}
