/*
 * Lets a signed-in user set an avatar and nickname before moving on. Local preferences seed the
 * screen in initBasic, and each resume fetches the account from /user and then its details from
 * /user/info, with the second request started from the first one's success. Picking a photo goes
 * through PopupPicker: onActivityResult hands the result to the picker, whose callback shows the
 * bitmap and uploads the new URL at once along with the stored nickname, signature and cover. The
 * next button sends the typed nickname with the current avatar URL and opens the next screen
 * without waiting for the reply.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.models.XUserInfo;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.widget.pub.PopupPicker;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtil;
import com.weltario.miaomubao.utils.ToastUtils;

import org.json.JSONObject;

public class CompleteAccountActivity extends BaseActivity implements PopupPicker.PickerCallback {
    /**
     * Account fetched from /user. It stays null until the first fetch succeeds, so
     * onPickerCallback checks it before use.
     */
    private XUser user;
	/**
	 * Copy restored from shared preferences in initBasic. Its avatar is what refreshAvatar shows
	 * and what saveProfile sends, and it is written back to preferences only when saveProfile
	 * succeeds.
	 */
	private XUser localUser = new XUser();
    private PopupPicker picker;
    private TextView cancelTextView;
    private RoundedImageView avatarView;
    private EditText nicknameEditText;
    private Button nextButton;
    /**
     * signature, cover and nickname are cached from localUser once in initBasic and reused
     * unchanged by uploadAvatar. typedNickname holds the text read when the next button is
     * pressed, and avatarUrl is reset from localUser by refreshAvatar.
     */
    private String avatarUrl, signature, cover, typedNickname, nickname;
    private LinearLayout wholeLayout;
    /**
     * Starts as an empty object so onClick can read its telephone before /user/info answers. It is
     * replaced on each successful info fetch.
     */
    private XUserInfo userInfo = new XUserInfo();

    /**
     * Sends the whole profile through /user/update, changing only the avatar, because the request
     * carries every field. Only a reply whose message is "OK" updates localUser, the display and
     * the version; any other reply shows a failure toast.
     */
    private void uploadAvatar(final String avatarUrl) {
        HttpRequest.RequestParams p = HttpClientManager.newRequest();
        p.put("nickname", nickname);
        p.put("signature", signature);
        p.put("cover", cover);
        p.put("avatar", avatarUrl);
        presenter.put(activity, ApiRequestParams.apiUrl("/user/update"), p, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String data) {
                if (activity == null) return;

                JSONObject resultObj = JsonUtils.parse(data);
                if (resultObj == null) return;

                if ("OK".equals(JsonUtils.getString(resultObj, "message"))) {
                    ToastUtils.show(activity, "修改头像成功！");
                    localUser.setAvatar(avatarUrl);
                    refreshAvatar();
                    // Bumps the in-memory version, so 3 becomes 4. It reaches storage only if
                    // saveProfile later succeeds and saves userInfo.
                    int version = userInfo.getVersion();
                    userInfo.setVersion(++version);
                    // Saves the server-loaded user, which onPickerCallback already gave the new avatar
                    // URL when it was non-null.
                    SharedPrefsUtil.saveObjectAsync(activity, user);
                    setResult(555);
                } else {
                    ToastUtils.show(activity, "修改头像失败！");
                }
            }

            @Override
            public void onFailure(int statusCode, String data) {

            }
        });
    }

    /**
     * Fetches the account and then starts loadUserInfo from its success path, so the two requests
     * run in order. The info request is never sent if this one fails or returns unparsable data.
     */
    private void loadUser() {
        presenter.post(activity, ApiRequestParams.apiUrl("/user"), null, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String data) {
                if (activity == null) return;

                JSONObject resultObj = JsonUtils.parse(data);
                if (resultObj == null) return;

                JSONObject userObj = JsonUtils.getJSONObject(resultObj, "user");
                user = new XUser(userObj); // 各种属性

                // Redisplays the localUser avatar; the new user object does not change what is
                // shown.
                refreshAvatar();
                loadUserInfo();
            }

            @Override
            public void onFailure(int statusCode, String data) {

            }
        });
    }

    private void loadUserInfo() {
        presenter.post(activity, ApiRequestParams.apiUrl("/user/info"), null, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String data) {
                if (activity == null) return;

                JSONObject resultObj = JsonUtils.parse(data);
                LogUtils.d("----------------------------user info is:   " + resultObj);
                if (resultObj == null) return;

                JSONObject userinfoObj = JsonUtils.getJSONObject(resultObj, "userinfo");
                // Replaces the empty placeholder, so the telephone check in onClick sees server
                // data only from this point on.
                userInfo = new XUserInfo(userinfoObj);
                SharedPrefsUtil.saveObjectAsync(activity, userInfo);
                refreshAvatar();
            }

            @Override
            public void onFailure(int statusCode, String data) {

            }
        });
    }
	/**
	 * 上传设置信息
	 */
	private void saveProfile() {
        // Sends the typed nickname, the cached signature and cover, and the avatar URL last read
        // by refreshAvatar. On an "OK" reply it stores userInfo and localUser, returns result 352
        // and closes. The loading toast is dismissed on both success and failure.
        String url = ApiRequestParams.apiUrl("/user/update");
        HttpRequest.RequestParams p = HttpClientManager.newRequest();
        p.put("nickname", typedNickname);
        p.put("signature", signature);
        p.put("cover", cover);
        p.put("avatar", avatarUrl);
		presenter.put(activity, url, p, new EmptyCallback() {
			@Override
			public void onFailure(int statusCode, String responseString) {
				ToastUtils.dismiss(activity);
				Log.i("1111111tag", responseString);

			}

			@Override
			public void onSuccess(int statusCode, String data) {
				if (activity == null) return;

				JSONObject resultObj = JsonUtils.parse(data);
				if (resultObj == null) return;

				if ("OK".equals(JsonUtils.getString(resultObj, "message"))) {
					ToastUtils.show(activity, "修改成功！");
                    SharedPrefsUtil.saveObjectAsync(activity, userInfo);
					SharedPrefsUtil.saveObject(activity, localUser);
                    setResult(352);
                    finish();
				} else {
					ToastUtils.show(activity, "修改失败！请稍候重试");
				}

                ToastUtils.dismiss(activity);
			}
		});
	}

	@Override
	public void onPickerCallback(final String bitmapPath, Bitmap bitmap, String url) {
		avatarView.setImageBitmap(bitmap);
        if (user != null) {
            user.setAvatar(url);
        }
		uploadAvatar(url);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.complete_account_activity;
	}

	@Override
	protected void initData() {
		cancelTextView.setOnClickListener(this);
		avatarView.setOnClickListener(this);
		nicknameEditText.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		picker.setOnPickerCallback(this);
	}

    /**
     * 刷新头像
     */
    protected void refreshAvatar() {
        // Reads from localUser, so this URL changes only after uploadAvatar succeeds. saveProfile
        // sends whatever value this field last held.
        avatarUrl = localUser.getAvatar();
        imageLoader.displayImage(avatarUrl, avatarView, AppConstants.meHeadOptions);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result is offered to the picker first, which is how photo selections
        // reach onPickerCallback.
        if (picker != null) {
            picker.dealWithResult(requestCode, resultCode, data, true, true);
        }

        // Result code 311 from a started screen reloads the account and then its details.
        if(resultCode==311){
            SharedPrefsUtil.loadObject(activity, user);
            loadUser();
        }

    }

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.siv_user_head:
			if (picker != null) {
				picker.showDefault(wholeLayout);
			}
			break;
		case R.id.tv_cancel:
			startActivity(new Intent(activity, MainActivity.class));
			break;
		case R.id.btn_complete_next:
			
			// This local variable shadows the nickname field, which keeps the stored value that
			// uploadAvatar sends.
			String nickname = nicknameEditText.getText().toString();
			typedNickname = nickname;
			if (nickname.isEmpty()) {
				ToastUtil.showToast(getApplicationContext(), "昵称不能为空");
			} else {
				// The save request runs asynchronously and the next screen opens right away. Users
				// with no telephone in userInfo go to the contact screen; everyone else goes to
				// MainActivity.
				saveProfile();
				String familyName = userInfo.getFamily_name();
				String telephone = userInfo.getTelephone();
				if (TextUtil.isEmpty(telephone)) {
					startActivity(new Intent(activity, CompleteContactMessageActivity.class));
				} else {
					startActivity(new Intent(activity, MainActivity.class));
				}
			}
			break;
		default:
			super.onClick(view);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetches the account and its details every time the screen comes back to the
		// foreground.
		loadUser();
	}

    @Override
    protected void initListener() {

    }

	@Override
	protected void initBasic(Bundle savedInstanceState) {
		cancelTextView = (TextView) findViewById(R.id.tv_cancel);
		avatarView = (RoundedImageView) findViewById(R.id.siv_user_head);
		nicknameEditText = (EditText) findViewById(R.id.et_complete_nickname);
		nextButton = (Button) findViewById(R.id.btn_complete_next);
		wholeLayout = (LinearLayout) findViewById(R.id.ll_whole_lay);
		// Restores localUser before the fields below read from it and before refreshAvatar shows
		// its avatar.
		SharedPrefsUtil.loadObject(this, localUser);
		picker = new PopupPicker(this);
		signature = localUser.getSignature();
        cover = localUser.getCover();
        nickname = localUser.getNickname();
        refreshAvatar();
	}
}
