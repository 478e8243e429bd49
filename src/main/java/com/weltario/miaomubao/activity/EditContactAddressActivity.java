/*
 * Lets the user change the province, city and district in their stored profile through a city
 * picker, then posts the whole profile to the user-info update endpoint. initBasic loads the saved
 * profile into userInfo. initListener shows the region and creates the picker, and tapping the
 * address text opens it. onCityPicked overwrites the region fields and the save button sends them
 * through saveAddress. On an "OK" reply the local profile is updated, its version bumped, saved
 * again, and the activity finishes with result 311.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltario.components.SingleCityPicker;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.models.XUserInfo;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;

import org.json.JSONObject;

public class EditContactAddressActivity extends BaseActivity implements SingleCityPicker.CityPickListener {

	// 定义控件
	private LinearLayout updateLayout;
	private TextView addressText;
	private SingleCityPicker cityPicker;

	/**
	 * Start from the saved profile in showAddress and are replaced on each pick; the request sends
	 * these fields, not the displayed text.
	 */
	private String province, city, district, postcode;

	/**
	 * Local profile copy filled from shared preferences; every request field other than the region
	 * comes from it.
	 */
	private XUserInfo userInfo = new XUserInfo();

	@Override
	protected int getLayoutId() {
		return R.layout.activity_edit_contact_address;
	}

	// 初始化基本数据
	@Override
	protected void initBasic(Bundle savedInstanceState) {
		setSetting1("保存", 0);
		setLeftMenu("取消", 0);
		setTitle("编辑联系地址");

		addressText = (TextView) findViewById(R.id.tv_locale);
		updateLayout = (LinearLayout) findViewById(R.id.ll_update_user_lay);

		addressText.setHint("请输入联系地址");

		SharedPrefsUtil.loadObject(activity, userInfo);
	}

	/**
	 * Joins the non-empty parts with spaces, e.g. province "A", city "B", empty district gives "A
	 * B " with a trailing space.
	 */
	private void showAddress() {
		province = userInfo.getProvince();
		city = userInfo.getCity();
		district = userInfo.getDistrict();
		postcode = userInfo.getPostcode();

		StringBuilder b = new StringBuilder();
		if(!TextUtils.isEmpty(province)){
			b.append(province);
			b.append(" ");
		}
		if(!TextUtils.isEmpty(city)){
			b.append(city);
			b.append(" ");
		}
		if(!TextUtils.isEmpty(district)){
			b.append(district);
		}
		addressText.setText(b);
	}

	@Override
	protected void initListener() {
		showAddress();
		// onClick calls show on this picker, so it must exist before the address text is tapped.
		cityPicker = SingleCityPicker.create(activity, this);
	}

	@Override
	protected void initData() {
		addressText.setOnClickListener(this);
	}
	
	private void saveAddress(String address){
		ToastUtils.showLoading(activity, "修改中");
		final String url = ApiRequestParams.apiUrl("/user/info/update");
		HttpRequest.RequestParams params = HttpClientManager.newRequest();
		params.put("province", province);
		params.put("city", city);
		params.put("district", district);
		params.put("telephone", userInfo.getTelephone());
		params.put("family_name", userInfo.getFamily_name());
		params.put("enterprise",userInfo.getEnterprise());
		params.put("version",userInfo.getVersion());
		// Captured as final so the success callback can store the same value that was sent.
		final String sentAddress = userInfo.getAddress();
		params.put("address", sentAddress);
		params.put("mail", userInfo.getMail());
		params.put("postcode", postcode);

		LogUtils.debug(params.toString());

		presenter.post(activity,url, params, new EmptyCallback() {

			@Override
			public void onSuccess(int statusCode, String responseString) {
				// Guards against the callback running when no activity is available.
				if (activity == null) {
					return;
				}

				JSONObject json = JsonUtils.parseObject(responseString);
				if (json == null) {
					return;
				}

				String msg = JsonUtils.getString(json, "message");
				// 修改成功
				if ("OK".equals(msg)) {
					ToastUtils.showToast(activity, "修改成功！");

					userInfo.setProvince(province);
					userInfo.setCity(city);
					// An empty district is stored as a single space rather than empty.
					userInfo.setDistrict(TextUtils.isEmpty(district) ? " " : district);
					// The address saved here is the address field that was sent in the request.
					userInfo.setAddress(sentAddress);
					// A missing version counts as 1, so it is saved as 2; version 5 becomes 6.
					Integer v = userInfo.getVersion();
					if(v == null)v = 1;
					userInfo.setVersion(v + 1);
					SharedPrefsUtil.saveObject(activity, userInfo);

					// Result code 311 tells the calling screen the profile changed.
					setResult(311);
					finish();
				} else {
					ToastUtils.showToast(activity, "修改失败！请稍候重试");
				}

				ToastUtils.dismissLoading(activity);
			}

			@Override
			public void onFailure(int statusCode, String error_msg) {
				// On failure only the loading indicator is cleared; fields and the stored profile
				// stay as they were.
				ToastUtils.dismissLoading(activity);
			}
		});
	}

	// 设置控件的点击事件
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.tv_locale:
				cityPicker.show(updateLayout);
				break;
		}
		
		// Runs after this class's own case, so the base class still handles its other views.
		super.onClick(v);
	}

	@Override
	protected void onSettingClick(View view){

		switch (view.getId()) {
			case R.id.tv_setting1:
				// Only the displayed text is checked, so a non-empty text from the loaded profile
				// passes even without a new pick.
				if (TextUtils.isEmpty(addressText.getText())) {
					ToastUtils.showToast(activity, "省市不能为空！");
					break;
				}

				saveAddress(addressText.getText().toString());
				break;
			case R.id.tv_left_menu:
				finish();
				break;
		}
	}

	@Override
	public void onCityPicked(SingleCityPicker.Region p, SingleCityPicker.Region c, SingleCityPicker.Region d) {
		// A null region clears its field so no value from an earlier pick lingers.
		if(p != null){
			province = p.getName();
		}else{
			province = null;
		}
		if(c != null){
			city = c.getName();
			// The postcode follows the city level and is cleared along with it.
			postcode = c.getPostCode();
		}else{
			city = null;
			postcode = null;
		}

		if(d != null){
			district = d.getName();
		}else{
			district = null;
		}

		// The shown text now comes from the picker's own formatting, not from showAddress.
		addressText.setText(cityPicker.getAddress());
	}
}
