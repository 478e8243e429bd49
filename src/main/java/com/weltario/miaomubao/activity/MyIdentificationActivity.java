/*
 * Shows the user's personal and enterprise certification states and opens the matching
 * certification screen when a row is tapped. Each resume posts to "/user", builds an XUser from
 * the "user" object, saves it with SharedPrefsUtil and redraws both labels through refreshStates
 * and showCertState. If no user has been loaded yet, refreshStates fills a new XUser from
 * SharedPrefsUtil, so the labels show stored values before the request returns. Both child screens
 * are started with one request code and report back through different result codes.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;

import org.json.JSONObject;

/**
 * 我的认证
 * 
 */
public class MyIdentificationActivity extends BaseActivity {
	/** 企业认证状态 */
	private TextView enterpriseStateView;
	/** 个人认证状态 */
	private TextView certIdStateView;
	/** 用户信息 */
	private XUser user;
	/** 个人认证状态 */
	private int certIdState;
	/** 企业认证状态 */
	private int enterpriseState;
	/** 当前activity的requestCode */
	private final int requestCode = 36;

	/** 获取用户信息 */
	private void loadUserInfo() {
		String url = ApiRequestParams.apiUrl("/user");
		presenter.post(activity, url, null, new EmptyCallback() {

			@Override
			public void onSuccess(int statusCode, String content) {
				// Stops when the activity reference is null, so neither the stored user nor any
				// view is updated.
				if (activity == null) {
					return;
				}

				JSONObject json = JsonUtils.toJsonObject(content);
				// A body that cannot be parsed leaves the current user and both labels as they
				// were.
				if (json == null)
					return;

				JSONObject jsonUser = JsonUtils.getJsonObject(json, "user");
				user = new XUser(jsonUser);

				// 保存
				SharedPrefsUtil.saveObject(activity, user);
				// 刷新状态
				refreshStates();
			}

			@Override
			public void onFailure(int statusCode, String error_msg) {
			}
		});
	}

	/**
	 * Maps a state code to label text and colour: 0 not certified, 1 certified, 2 failed, 3 under
	 * review. Any other value leaves the view's text and colour unchanged.
	 */
	private void showCertState(TextView view, int state) {
		switch (state) {
		case 0:// 未认证
			view.setTextColor(ColorUtils.getColor(activity, R.color.grey_rgb220));
			view.setText("未认证");
			break;
		case 1:// 已认证
			view.setTextColor(ColorUtils.getColor(activity, R.color.black_rgb80));
			view.setText("已认证");
			break;
		case 2:// 认证失败
			view.setTextColor(ColorUtils.getColor(activity, R.color.red_r230));
			view.setText("认证失败");
			break;
		case 3:// 正在审核
			view.setTextColor(ColorUtils.getColor(activity, R.color.green_g155_main));
			view.setText("正在审核");
			break;
		}
	}

	/** 状态信息 */
	private void refreshStates() {
		// The stored copy is read only while user is still null; once the server reply has set
		// user, this branch is skipped.
		if (user == null) {
			user = new XUser();
			SharedPrefsUtil.loadObject(activity, user);
		}

		// 个人
		certIdState = user.getCer_id();
		showCertState(certIdStateView, certIdState);

		// 企业
		enterpriseState = user.getCer_enterprise();
		showCertState(enterpriseStateView, enterpriseState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both child screens use request code 36. Result 361 redraws only the enterprise label and
		// 362 only the personal one, both from the user already in memory. Other results change
		// nothing here, and onResume then reloads from the server.
		switch (requestCode) {
		case 36:
			switch (resultCode) {
			case 361:// 企业
				enterpriseState = user.getCer_enterprise();
				showCertState(enterpriseStateView, enterpriseState);
				break;
			case 362:// 个人
				certIdState = user.getCer_id();
				showCertState(certIdStateView, certIdState);
				break;
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.ll_certification_identity:// 个人实名认证
			intent = new Intent(activity, CertifiedIdentityActivity.class);
			startActivityForResult(intent, requestCode);
			break;
		case R.id.ll_enterprise_identity:// 企业认证
			intent = new Intent(activity, CertifiedEnterpriseActivity.class);
			startActivityForResult(intent, requestCode);
			break;
		}
		// The base handler runs after the switch for every view, including the two rows handled
		// above.
		super.onClick(v);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetching on every resume picks up certification changes made in the child screens.
		loadUserInfo();
	}

	@Override
	protected void initBasic(Bundle savedInstanceState) {
		setTitle("我的认证");

		enterpriseStateView = (TextView) findViewById(R.id.tv_cer_ent_state);
		certIdStateView = (TextView) findViewById(R.id.tv_cer_id_state);
	}

	@Override
	protected void initListener() {
		// Draws the cached states at startup; this needs the two TextViews that initBasic assigns.
		refreshStates();
	}

	@Override
	protected void initData() {
		findViewById(R.id.ll_certification_identity).setOnClickListener(this);
		findViewById(R.id.ll_enterprise_identity).setOnClickListener(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_my_identification;
	}

}
