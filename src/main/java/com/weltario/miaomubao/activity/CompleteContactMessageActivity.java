/*
 * Collects contact details (name, enterprise, telephone, region, address and email) and saves them
 * to /user/info/update. The form is first filled from stored preferences, then refilled as /user
 * and /user/info answer, with the second request started from the first one's success. Choosing a
 * region in SingleCityPicker saves it at once through updateRegion, which keeps the screen open,
 * while the next button saves the form through submitContactInfo, which closes it. On an "OK"
 * reply, both saves increment the cached version, apply any picked region to userInfo and store it
 * in preferences.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltario.components.SingleCityPicker;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.models.XUserInfo;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtil;
import com.weltario.miaomubao.utils.ToastUtils;

import org.json.JSONObject;

public class CompleteContactMessageActivity extends BaseActivity implements SingleCityPicker.CityPickListener {
    private SingleCityPicker cityPicker;
    private LinearLayout regionLayout;
    private TextView cancelView;
    private EditText nameInput;
    private EditText enterpriseInput;
    private EditText phoneInput;
    private EditText addressInput;
    private EditText emailInput;
    private TextView regionView;
    private Button nextButton;
    /**
     * Account from /user. While it is still null, fillForm restores it from preferences.
     */
    private XUser remoteUser;
	/**
	 * Postcode of the last picked city. It is null until a city is picked, and both saves send it
	 * as is.
	 */
	private String postcode;
    /**
     * The region most recently picked. It is copied into userInfo only after a save gets an "OK"
     * reply.
     */
    private String selectedProvince, selectedCity, selectedDistrict;

    private String savedProvince, savedCity, savedDistrict;


    /**
     * Details that drive the form and both save requests. fillForm creates it from preferences
     * while it is null, so it is non-null once initBasic has run, and /user/info later replaces
     * it.
     */
    private XUserInfo userInfo;
    private XUser localUser = new XUser();
    private XUserInfo profileInfo = new XUserInfo();
    private String nickname, familyName, enterprise, telephone, savedAddress, mail;

    private void loadLocalProfile() {

        nickname = localUser.getNickname();
        familyName = profileInfo.getFamily_name();
        enterprise = localUser.getEnterprise();
        telephone = profileInfo.getTelephone();
        savedProvince = profileInfo.getProvince();
        savedCity = profileInfo.getCity();
        savedDistrict = profileInfo.getDistrict();
        savedAddress = profileInfo.getAddress();
        mail = profileInfo.getEmail();

    }

	/**
	 * Fetches the account, refills the form, then fetches the details. The details request is sent
	 * only after this one succeeds with parsable data.
	 */
	private void loadUser() {
		presenter.post(activity, ApiRequestParams.apiUrl("/user"), null, new EmptyCallback() {
			@Override
			public void onSuccess(int statusCode, String data) {
				if (activity == null) return;

				JSONObject resultObj = JsonUtils.parse(data);
				if (resultObj == null) return;

				JSONObject userObj = JsonUtils.getJSONObject(resultObj, "user");
                remoteUser = new XUser(userObj);
                fillForm();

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
                // The server copy replaces the local one and is stored. fillForm then rewrites
                // every input that has a non-empty value, replacing any text the user typed into
                // those fields.
                userInfo = new XUserInfo(userinfoObj);
                SharedPrefsUtil.saveObjectAsync(activity, userInfo);
                fillForm();
            }

            @Override
            public void onFailure(int statusCode, String data) {

            }
        });
    }

    /**
     * 上传设置信息
     */
    private void submitContactInfo() {
        // Name, enterprise, phone, address and mail come from the inputs, but the region comes
        // from userInfo. A picked region therefore goes out here only after updateRegion has
        // succeeded, while postcode is sent as last picked.
        String name = nameInput.getText().toString();
        String enterprise = enterpriseInput.getText().toString();
        String phone = phoneInput.getText().toString();
        String address = addressInput.getText().toString();
        String mail = emailInput.getText().toString();
        String url = ApiRequestParams.apiUrl("/user/info/update");
        HttpRequest.RequestParams p = HttpClientManager.newRequest();
        p.put("province", userInfo.getProvince());
        p.put("city", userInfo.getCity());
        p.put("district", userInfo.getDistrict());
        p.put("telephone",phone);
        p.put("family_name",name);
        p.put("enterprise",enterprise);
        // The cached version goes out with the request; the reply decides whether it is
        // incremented locally.
        p.put("version", userInfo.getVersion());
        p.put("address", address);
        p.put("mail", mail);
        p.put("postcode", postcode);
        LogUtils.d(p.toString());
        presenter.put(activity, url, p, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String responseString) {
                ToastUtils.dismiss(activity);
                Log.i("tag", responseString);
            }

            @Override
            public void onSuccess(int statusCode, String data) {
                if (activity == null) {
                    ToastUtils.dismiss(activity);
                    return;
                }

                JSONObject resultObj = JsonUtils.parse(data);
                if (resultObj == null) {
                    ToastUtils.dismiss(activity);
                    return;
                }

                if ("OK".equals(JsonUtils.getString(resultObj, "message"))) {
                    ToastUtils.show(activity, "修改成功！");
                    // Reapplies the picked region only if at least one part was chosen. A null or
                    // empty district is stored as a single space, so picking a province and city
                    // without a district stores district " ".
                    if (selectedProvince != null || selectedCity != null || selectedDistrict != null) {
                        userInfo.setProvince(selectedProvince);
                        userInfo.setCity(selectedCity);
                        userInfo.setDistrict(TextUtils.isEmpty(selectedDistrict) ? " " : selectedDistrict);
                    }
                    // A missing version counts as 1, so the stored version becomes 2; a version of
                    // 4 becomes 5.
                    Integer version = userInfo.getVersion();
                    if (version == null) {
                        version = 1;
                    }
                    userInfo.setVersion(++version);
                    SharedPrefsUtil.saveObjectAsync(activity, userInfo);
                    // Result 526 is set for the caller just before the screen closes after a
                    // completed contact save.
                    setResult(526);
                    finish();
                } else {
                    ToastUtils.show(activity, "修改失败！请稍候重试");
                }

                ToastUtils.dismiss(activity);
            }
        });

    }


    /**
     * Fills each input only when its stored value is non-empty, so empty values leave existing
     * text alone. A null remoteUser or userInfo is first restored from preferences, which makes
     * userInfo usable before any request answers.
     */
    private void fillForm() {
        if (remoteUser == null) {
            remoteUser = new XUser();
            SharedPrefsUtil.loadObject(activity, remoteUser);
        }
        if (userInfo == null) {
            userInfo = new XUserInfo();
            SharedPrefsUtil.loadObject(activity, userInfo);
        }
        
        // 填充
        int nicknameColor = ColorUtils.getColor(activity, R.color.black_rgb80);
        String familyName = userInfo.getFamily_name();
        if (!TextUtils.isEmpty(familyName)) {
            nameInput.setText(familyName);
            nameInput.setTextColor(nicknameColor);
        }
        int enterpriseColor = ColorUtils.getColor(activity, R.color.black_rgb80);
        String enterprise = userInfo.getEnterprise();
        if (!TextUtils.isEmpty(enterprise)) {
            enterpriseInput.setText(enterprise);
            enterpriseInput.setTextColor(enterpriseColor);
        }
        if (!TextUtils.isEmpty(userInfo.getTelephone())) {
            phoneInput.setText(userInfo.getTelephone());
            phoneInput.setTextColor(ColorUtils.getColor(activity, R.color.black_rgb80));
        }
        
        // Joins the parts that are present, with a space after province and city. For example, P,
        // C and D give "P C D", and P with C only gives "P C ". A district stored as " " is not
        // empty, so it is appended as well.
        StringBuilder region = new StringBuilder();
        if (!TextUtils.isEmpty(userInfo.getProvince())) {
        	region.append(userInfo.getProvince());
			region.append(" ");
		}
        if (!TextUtils.isEmpty(userInfo.getCity())) {
        	region.append(userInfo.getCity());
			region.append(" ");
		}
        if (!TextUtils.isEmpty(userInfo.getDistrict())) {
        	region.append(userInfo.getDistrict());
		}
		// When no region part is present, the grey placeholder asks the user to choose one.
		if (!TextUtils.isEmpty(region)) {
	        regionView.setText(region);
			regionView.setTextColor(ColorUtils.getColor(activity, R.color.black_rgb80));
		} else {
            regionView.setText("请选择");
			regionView.setTextColor(ColorUtils.getColor(activity, R.color.grey_rgb220));
        }
		
		
        if (!TextUtils.isEmpty(userInfo.getAddress())) {
            addressInput.setText(userInfo.getAddress());
            addressInput.setTextColor(ColorUtils.getColor(activity, R.color.black_rgb80));
        }
        if (!TextUtils.isEmpty(userInfo.getEmail())) {
            emailInput.setText(userInfo.getEmail());
            emailInput.setTextColor(ColorUtils.getColor(activity, R.color.black_rgb80));
        }
    }

    /**
     * Saves the picked region together with every other field taken from userInfo rather than from
     * the inputs. Edits typed into the form but not yet submitted are therefore not sent by this
     * request.
     */
    private void updateRegion(final String region) {
        ToastUtils.showLoading(activity, "修改中");
        String url = ApiRequestParams.apiUrl("/user/info/update");
        HttpRequest.RequestParams p = HttpClientManager.newRequest();
        p.put("province", selectedProvince);
        p.put("city", selectedCity);
        p.put("district", selectedDistrict);
		p.put("telephone", userInfo.getTelephone());
		p.put("family_name", userInfo.getFamily_name());
		p.put("enterprise", userInfo.getEnterprise());
		p.put("version", userInfo.getVersion());
		p.put("address", userInfo.getAddress());
		p.put("mail", userInfo.getEmail());
		p.put("postcode",postcode);
		LogUtils.d(p.toString());
        presenter.put(activity, url, p, new EmptyCallback() {
        	@Override
        	public void onFailure(int statusCode, String responseString) {
        		ToastUtils.dismiss(activity);
                Log.i("tag", responseString);
        	}
            @Override
            public void onSuccess(int statusCode, String data) {
                if (activity == null) {
                    ToastUtils.dismiss(activity);
                    return;
                }

                JSONObject resultObj = JsonUtils.parse(data);
                if (resultObj == null) {
                    ToastUtils.dismiss(activity);
                    return;
                }

                if ("OK".equals(JsonUtils.getString(resultObj, "message"))) {
                    ToastUtils.show(activity, "修改成功！");
                    // On "OK" the pick is applied with the same blank-district rule and version
                    // step as submitContactInfo. Result 533 is then set while the screen stays
                    // open.
                    userInfo.setProvince(selectedProvince);
                    userInfo.setCity(selectedCity);
                    userInfo.setDistrict(TextUtils.isEmpty(selectedDistrict) ? " " : selectedDistrict);
                    Integer version = userInfo.getVersion();
                    if (version == null) {
                        version = 1;
                    }
                    userInfo.setVersion(++version);
                    SharedPrefsUtil.saveObjectAsync(activity, userInfo);
                    setResult(533);
                } else {
                    ToastUtils.show(activity, "修改失败！请稍候重试");
                }
                
                ToastUtils.dismiss(activity);
            }
        });
        
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.tv_complete_cancel:
            finish();
            break;
        case R.id.et_complete_region:
        	// The picker is anchored to the region row, and its choice comes back through
        	// onCityPicked.
        	cityPicker.show(regionLayout);
            break;
            
        case R.id.btn_complete_next:
            
            String name = nameInput.getText().toString();
            String phone = phoneInput.getText().toString();
            
            // Only the telephone is required; an empty name is sent as is.
            if (phone.isEmpty()) {
                ToastUtil.showToast(getApplicationContext(), "请输入联系方式");
            } else {
				submitContactInfo();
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
        loadUser();

    }

    @Override
    protected int getLayoutId() {
        return R.layout.complete_contact_message_activity;
    }

	@Override
	protected void initListener() {
		// cityPicker exists only after this runs, and onClick needs it for the region row.
		cityPicker = SingleCityPicker.create(activity, this);
	}

	@Override
    protected void initData() {
        cancelView.setOnClickListener(this);
        nameInput.setOnClickListener(this);
        enterpriseInput.setOnClickListener(this);
        phoneInput.setOnClickListener(this);
        regionView.setOnClickListener(this);
        addressInput.setOnClickListener(this);
        emailInput.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        regionLayout = (LinearLayout) findViewById(R.id.ll_complete_lay);
        cancelView = (TextView) findViewById(R.id.tv_complete_cancel);
        nameInput = (EditText) findViewById(R.id.et_complete_name);
        enterpriseInput = (EditText) findViewById(R.id.et_complete_enterprise);
        phoneInput = (EditText) findViewById(R.id.et_complete_phone);
        regionView = (TextView) findViewById(R.id.et_complete_region);
        addressInput = (EditText) findViewById(R.id.et_complete_address);
        emailInput = (EditText) findViewById(R.id.et_complete_email_address);
        nextButton = (Button) findViewById(R.id.btn_complete_next);
        Intent intent = getIntent();
        // When the extra COMPLETE_ANIMAL equals "anim", the enter transition becomes open_in with
        // no exit animation.
        if ("anim".equals(intent.getStringExtra("COMPLETE_ANIMAL"))) {
            int enterAnim = R.anim.open_in;
            int exitAnim = 0;
            overridePendingTransition(enterAnim, exitAnim);
        }
        // Shows stored data at once, which also gives userInfo a non-null value, before loadUser
        // starts refreshing from the server.
        fillForm();
        loadUser();
        loadLocalProfile();
    }

	@Override
	public void onCityPicked(SingleCityPicker.Region province, SingleCityPicker.Region city, SingleCityPicker.Region district) {
		// Each missing level clears its own field, so a pick with only a province nulls city,
		// district and postcode.
		if (province != null) selectedProvince = province.getName();
        else selectedProvince = null; 
        if (city != null) {
        	selectedCity = city.getName();
        	postcode = city.getPostCode();
        } else {
        	selectedCity = null;
        	postcode = null;
        }
        if (district != null) selectedDistrict = district.getName();
        else selectedDistrict = null;
        // The displayed text comes from the picker's own address string. updateRegion then saves
        // the region immediately, without waiting for the next button.
        regionView.setText(cityPicker.getAddress());
        updateRegion(regionView.getText().toString());
	}
}
