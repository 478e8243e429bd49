/*
 * Hosts MyAuthorizeDetailFragment in fl_content, copying the "AUTHORIZE_INFO" Authorize and the
 * "AUTHORIZE_SID" string from the launching Intent into the fragment's arguments.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Authorize;
import com.weltario.miaomubao.fragment.MyAuthorizeDetailFragment;
import com.weltario.miaomubao.utils.BaseActivity;

public class MyAuthorizeDetailActivity extends BaseActivity {

	private String authorizeSid = "";
	private Authorize authorize = null;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_my_authorize_detail;
	}

	// 初始化基本视图
	@Override
	protected void initBasic(Bundle savedInstanceState) {
		setTitle("委托详情");
		Intent i = getIntent();
		authorize = (Authorize) i.getSerializableExtra("AUTHORIZE_INFO");
		// getStringExtra yields null when the extra is absent, which replaces the "" default, and
		// that null is what the fragment receives.
		authorizeSid = i.getStringExtra("AUTHORIZE_SID");
		Fragment f = new MyAuthorizeDetailFragment();
		Bundle b = new Bundle();
		b.putSerializable("AUTHORIZE_INFO", authorize);
		b.putString("AUTHORIZE_SID", authorizeSid);
		f.setArguments(b);
		// replace is used so the container holds only this fragment, even if initBasic runs again.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fl_content, f).commit();

	}

	@Override
	protected void initListener() {

	}

	@Override
	protected void initData() {

	}

}
