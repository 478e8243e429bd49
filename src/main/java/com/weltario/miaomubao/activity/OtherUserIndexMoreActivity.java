/*
 * Shows the extra actions on another user's profile page: setting a remark, recommending (sharing)
 * the user, blocking, reporting and unfollowing. initBasic reads the viewed user from the
 * launching intent and the logged-in user from shared preferences, and the other steps depend on
 * both. initListener decides whether the follow-only row is visible. initData wires every row to
 * onClick. Blocking and unfollowing go through confirm dialogs that onResume creates once; their
 * buttons send requests through presenter. A remark changed on the remark screen returns through
 * onEvent and updates otherUser.
 */
package com.weltario.miaomubao.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.weltario.components.DialogUtils;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.BitmapCache;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.widget.pub.ShareTools;
import com.weltario.miaomubao.startup.Event;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;

import org.json.JSONObject;

/**
 * 其他用户主页的更多操作：设置备注、推荐、拉黑、举报、取消关注
 */
public class OtherUserIndexMoreActivity extends BaseActivity {
	private Dialog blacklistDialog, cancelCareDialog;
	/**
	 * Anchor view passed to shareTools.show when the share panel opens.
	 */
	private LinearLayout wholeLayout;//推荐分享时使用的布局
	/**
	 * Holds the unfollow row; cancelFollow hides it after a successful unfollow.
	 */
	private LinearLayout onlyCareLayout;//已关注时才显示的布局
	private ShareTools shareTools;
	/**
	 * Filled from shared preferences in initBasic; its id goes into the share URL.
	 */
	private XUser loginUser = new XUser();
	/**
	 * May be null when the intent lacks "USER_INFO"; every action checks for that.
	 */
	private XUser otherUser;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_index_more;
	}

	@Override
	protected void initBasic(Bundle savedInstanceState) {
		otherUser = (XUser) getIntent().getSerializableExtra("USER_INFO");
		SharedPrefsUtil.loadObject(activity, loginUser);
		setTitle("");
		wholeLayout = findViewById(R.id.ll_whole_lay);
		shareTools = new ShareTools(activity);
	}

	@Override
	protected void initListener() {
		onlyCareLayout = findViewById(R.id.ll_only_care_lay);
		// Hidden when there is no user, when follow_state is 0, or when the ids match (your own
		// profile). For example, follow_state 1 with different ids shows the row.
		if (otherUser == null || otherUser.getFollow_state() == 0 || otherUser.getUserid().equals(loginUser.getUserid()))
			onlyCareLayout.setVisibility(View.GONE);
		else
			onlyCareLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initData() {
		findViewById(R.id.ll_set_remark).setOnClickListener(this);
		findViewById(R.id.ll_recommend).setOnClickListener(this);
		findViewById(R.id.ll_add_to_blacklist).setOnClickListener(this);
		findViewById(R.id.ll_report).setOnClickListener(this);
		findViewById(R.id.ll_cancel_care).setOnClickListener(this);
	}

	//	拉黑
	private void blockUser() {
		if (otherUser == null)
			return;
		String url = ApiRequestParams.apiUrl("/inbox/blacklist/create");
		HttpRequest.RequestParams params = ApiRequestParams.userIdValueParams(otherUser.getUserid());
		LogUtils.debug("http request : ----- " + url + "?" + params);
		// A network failure and a reply whose "message" is not "OK" show the same toast.
		presenter.request(activity, url, params, new EmptyCallback() {
			@Override
			public void onFailure(int statusCode, String error_msg) {
				ToastUtils.show(activity, "");
			}

			@Override
			public void onSuccess(int statusCode, String response) {
				if ("OK".equals(JsonUtils.getString(JsonUtils.toJSONObject(response), "message")))
					ToastUtils.show(activity, "加入黑名单成功！");
				else
					ToastUtils.show(activity, "");
			}
		});
	}

//	取消关注
	private void cancelFollow() {
		// On success this resets follow_state, sets a result and hides the row, so the screen
		// stays consistent without reloading.
		if (otherUser == null)
			return;
		HttpRequest.RequestParams params = ApiRequestParams.followedUserParams(otherUser.getUserid());
		String url = ApiRequestParams.apiUrl("/discover/followed/delete");
		presenter.request(activity, url, params, new EmptyCallback() {
			@Override
			public void onSuccess(int statusCode, String response) {
				// The callback can arrive after the screen is gone, so it returns early.
				if (activity == null)
					return;
				JSONObject jsonObject = JsonUtils.toJSONObject(response);
				if (jsonObject == null)
					return;
				if ("OK".equals(JsonUtils.getString(jsonObject, "message"))) {
					ToastUtils.show(activity, "取消关注成功");
					otherUser.setFollow_state(0);
					// Result code 1204 lets the calling screen know the follow state changed.
					setResult(1204);
					onlyCareLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(int statusCode, String errorMsg) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		// Lets BaseActivity handle its own views, such as the title bar, before the rows are
		// matched.
		super.onClick(v);
		switch (v.getId()) {
			case R.id.ll_set_remark:
				if (otherUser != null)
					startActivity(new Intent(activity, UpdateUserRemarkActivity.class)
							.putExtra("other_user_info", otherUser));
				break;
			case R.id.ll_recommend:
				if (otherUser != null) {
					// The share link carries both the viewed user's id and the sharer's id.
					shareTools.initShareContent(ApiRequestParams.userShareUrl(otherUser.getUserid(), loginUser.getUserid()),
							otherUser.getNickname(),
							"苗木宝-打造永不落幕的苗交会", null);
					// The WeChat thumbnail comes from the bitmap cache, keyed by the avatar's full
					// image URL.
					shareTools.setWXThumbImage(BitmapCache.getBitmap(ToastUtils.getImageUrl(otherUser.getAvatar())));
					shareTools.show(wholeLayout);
				}
				break;
			case R.id.ll_add_to_blacklist:
				// Both dialogs stay null until the first onResume, so a tap before then does
				// nothing.
				if (blacklistDialog != null)
					blacklistDialog.show();
				break;
			case R.id.ll_cancel_care:
				if (cancelCareDialog != null)
					cancelCareDialog.show();
				break;
			case R.id.ll_report:
				if (otherUser != null)
					startActivity(new Intent(activity, CreateIssueActivity.class)
							.putExtra("SOURCE_ID_WITH_TYPE", "" + otherUser.getUserid())
							.putExtra("SOURCE_TYPE", 4));
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The dialogs are built once and reused on later resumes; their confirm buttons start the
		// network calls.
		if (blacklistDialog == null) {
			blacklistDialog = DialogUtils.createConfirmDialog(activity,
					"",
					"加入黑名单后，你将不再收到对方的信息，并且彼此看不到对方的动态更新。\n你可以在“我-设置”中管理黑名单",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							blockUser();
						}
					});
		}
		if (cancelCareDialog == null) {
			cancelCareDialog = DialogUtils.createConfirmDialog(activity,
					"",
					"取消关注后，你将无法在第一时间看到他的动态",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancelFollow();
						}
					});
		}
	}

	@Override
	public void onEvent(Event event) {
		if (event instanceof UpdateUserRemarkActivity.RemarkData) {
			String remarkData = ((UpdateUserRemarkActivity.RemarkData) event).getRemark();
			// Updating the local copy means the next "set remark" tap opens the editor with the
			// new remark.
			otherUser.setRemark(remarkData);
		} else {
			super.onEvent(event);
		}
	}
}
