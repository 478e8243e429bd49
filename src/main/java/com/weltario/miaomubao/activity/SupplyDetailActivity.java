/*
 * Shows one supply listing and lets the user favorite, share, call or message its seller.
 * initBasic works out a sid from the launching intent, binds the views and calls loadSupply. The
 * response replaces the supply field, then verifySupplyData and fillSupplyViews run. The supply
 * and createUser fields are state shared by the click handlers, the popup menu and the image
 * banner, and most of these do nothing while supply is null. Scrolling fades the title bar through
 * updateTitleAlpha, and calling the seller goes through a CALL_PHONE request whose code 4 is
 * matched in onRequestPermissionsResult.
 */
package com.weltario.miaomubao.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gyf.immersionbar.ImmersionBar;
import com.weltario.components.MyScrollView;
import com.weltario.components.banner.DUBanner;
import com.weltario.components.banner.BannerAdapter;
import com.weltario.miaomubao.MyApp;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.BitmapCache;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.Supply;
import com.weltario.miaomubao.beans.SupplysBean;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.beans._Province;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.widget.pub.ShareTools;
import com.weltario.miaomubao.widget.pub.UserInfoLayout;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.DialogUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.PhoneUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SupplyDetailActivity extends BaseActivity {

	private RelativeLayout crownLayout, chestLayout, heightLayout, groundLayout;
	private RelativeLayout stateLayout, remarkLayout;
	private RelativeLayout titleLayout, wholeLayout;
	private MyScrollView scrollView;
	private TextView plantNameView, plantAddressView, plantCountView;
	private TextView plantCrownView, plantChestView, plantHeightView, plantGroundView;
	private TextView plantPriceView, plantStateView, plantRemarkView, dateView;
	private TextView callView, priceUnitView, collectionStateView;
	private ImageView backButton, moreButton, collectIcon;
	private DUBanner bannerView;
	private BannerAdapter<Media_> bannerAdapter;
	private UserInfoLayout userInfoLayout;

	//==============================================================================================
	private PopupWindow morePopup = null;
	private int popupOffsetX;
	private boolean belongsToMe = false;
	private final int[] anchorLocation = new int[2];
	/**
	 * Backing list for bannerAdapter; fillSupplyViews replaces its contents in place and notifies
	 * the adapter, and getView reads items from it by position.
	 */
	private List<Media_> mediaList = new ArrayList<>();
	/**
	 * Holds the signed-in user, filled from shared preferences in initBasic; its id goes into the
	 * share link and the QR code screen, and is compared with the seller's id to block messaging
	 * oneself.
	 */
	private final XUser myUser = new XUser();
	
	private Supply supply;
	/**
	 * Seller of the listing, taken from an intent extra when one is passed, otherwise from the
	 * loaded supply.
	 */
	private XUser createUser;
	private ShareTools shareTools;

	//==============================================================================================
	private View.OnClickListener popupClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every popup action needs the loaded supply; taps before it arrives are ignored and
			// the popup stays open.
			if(supply == null) {
				return;
			}
			switch (v.getId()){
				case R.id.ll_pop_supply_code:
					startActivity(new Intent(activity, SupplyQRCodeActivity.class)
							.putExtra("INTENT_SUPPLY_CONTENT", supply)
							.putExtra("INTENT_MY_USERID", myUser.getUserid()));
					break;
				case R.id.ll_pop_supply_home:
					startActivity(new Intent(activity, MainActivity.class));
					break;
				case R.id.ll_pop_supply_issue:
					// The issue screen receives the sid as a string together with source type 1.
					startActivity(new Intent(activity, CreateIssueActivity.class)
							.putExtra("SOURCE_ID_WITH_TYPE", ""+supply.getSid())
							.putExtra("SOURCE_TYPE", 1));
					break;
			}

			// The popup is dismissed after any choice that had a loaded supply.
			if(morePopup != null && morePopup.isShowing()){
				morePopup.dismiss();
			}
		}
	};

	private void verifySupplyData() {

		// A listing counts as deleted when nothing was loaded or when it has neither media nor a
		// plant name; the deleted-data screen then replaces this one.
		if(supply == null || (TextUtils.isEmpty(supply.getMedia()) && TextUtils.isEmpty(supply.getPlant_name()))){
			startActivity(new Intent(activity, DataIsDeletedActivity.class));
			this.finish();
			return;
		}

		// A seller passed by the caller wins; the supply's own create user is used only when none
		// was given.
		if (supply != null && createUser == null) {
			createUser = supply.getCreate_user();
		}

	}

	/**
	 * Only CALL_PHONE is requested, through callSellerPhone.
	 */
	protected String[] callPermissions = { Manifest.permission.CALL_PHONE };
	/**
	 * Requests whichever of the given permissions findUngrantedPermissions reports, using request
	 * code 4, and dials at once when that list is empty.
	 */
	private void callSellerPhone(String... permissions) {
		List<String> permissionList = findUngrantedPermissions(permissions);
		if (permissionList != null && permissionList.size() > 0) {
			ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]),
					4);
		} else {
			if(createUser != null){
				PhoneUtils.dial(activity, createUser.getTelephone());
			}

		}
	}

	private void toggleFavorite(final String supplySid) {
		// The stored state picks the endpoint: 0 creates a favorite, any other value deletes it.
		int currentFavoriteState = supply.getFavorite_state();
		HttpRequest.RequestParams params = ApiRequestParams.sidKeyParams(supplySid);
		String url;
		if(currentFavoriteState == 0 ) {
			url = ApiRequestParams.apiUrl("/supply/favorite/create");
		} else {
			url = ApiRequestParams.apiUrl("/supply/favorite/delete");
		}
		presenter.post(activity, url, params, new EmptyCallback() {
			@Override
			public void onSuccess(int statusCode, String response) {
				JSONObject json = JsonUtils.parseObject(response);
				String message = JsonUtils.getString(json, "message");
				// Only an "OK" message changes anything, and failures are ignored, so the shown
				// state stays as it was.
				if("OK".equals(message)){
					// The branch follows the label text rather than favorite_state, then writes
					// the new state back so the next tap picks the opposite endpoint.
					if("已收藏".equals(collectionStateView.getText().toString())){
						ToastUtils.show(activity, "已取消收藏");
						collectionStateView.setText("收藏");
						collectIcon.setImageResource(R.drawable.supply_collect_normal);
						supply.setFavorite_state(0);
					} else{
						ToastUtils.show(activity, "收藏成功");
						collectionStateView.setText("已收藏");
						collectIcon.setImageResource(R.drawable.supply_collect_pressed);
						supply.setFavorite_state(1);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, String response) {
			}
		});
	}

	private List<String> findUngrantedPermissions(String[] permissions) {
		List<String> ungrantedPermissionList = new ArrayList<>();
		for (String permission : permissions) {
			// A permission is listed when it is not granted or when the system says a rationale
			// should be shown; the list is empty, not null, when none qualify.
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				ungrantedPermissionList.add(permission);
			}
		}
		return ungrantedPermissionList;
	}

	private void showMorePopup(){
		// The popup view and the anchor position are built once, so the y position is measured
		// from the more button only on the first open.
		if(morePopup == null){
			View morePopView = getLayoutInflater().inflate(R.layout.pop_supply_more, null);
			morePopView.findViewById(R.id.ll_pop_supply_code).setOnClickListener(popupClickListener);
			morePopView.findViewById(R.id.ll_pop_supply_home).setOnClickListener(popupClickListener);
			morePopView.findViewById(R.id.ll_pop_supply_issue).setOnClickListener(popupClickListener);
			morePopup = ToastUtils.createPopupWindow(morePopView, false, R.style.popupAnimation2);
			moreButton.getLocationInWindow(anchorLocation);
		}
		if(!morePopup.isShowing()){
			// Anchored to the top end corner, moved in by popupOffsetX and placed just under the
			// more button, e.g. a button at y 60 with height 90 puts the popup at y 150.
			morePopup.showAtLocation(moreButton,
					Gravity.END | Gravity.TOP,
					popupOffsetX,
					anchorLocation[1] + moreButton.getHeight());
		}
	}

	private void loadSupply(String supplySid) {
		// With no sid no request is made, so verifySupplyData never runs and the screen keeps its
		// empty views.
		if(TextUtils.isEmpty(supplySid)){
			return;
		}

		String url = ApiRequestParams.apiUrl("/supply");
		HttpRequest.RequestParams param = ApiRequestParams.sidOnlyParams(supplySid);
		presenter.get(activity, url, param, new EmptyCallback() {

			@Override
			public void onSuccess(int statusCode, String response) {
				JSONObject json = JsonUtils.parseObject(response);
				JSONObject supplyInfo = JsonUtils.getObject(json, "supply");
				String time = JsonUtils.getString(json, "time");

				// The response's time field is handed to the Supply constructor along with the
				// supply object.
				supply = new Supply(supplyInfo, time);

				verifySupplyData();

				fillSupplyViews();
			}

			@Override
			public void onFailure(int statusCode, String response) {
				// On failure the supply field is usually still null, so the check sends the user
				// to the deleted-data screen.
				verifySupplyData();
			}
		});
	}

	private void updateTitleAlpha(float ratio) {

		// Past the fade range the bar is solid white and the icons fully opaque.
		if (ratio > 0.99f) {
			backButton.setAlpha(1f);
			moreButton.setAlpha(1f);

			int TRANSPARENT_WHITE_ALL = Color.rgb(255, 255, 255);
			titleLayout.setBackgroundColor(TRANSPARENT_WHITE_ALL);

		} else {
			// Icons fade out towards the middle and back in: ratio 0 gives alpha 1, 0.25 gives
			// 0.5, 0.5 gives 0, and 0.75 gives 0.5 again.
			float alpha = (float) (Math.abs(0.5 - ratio) * 2);

			backButton.setAlpha(alpha);
			moreButton.setAlpha(alpha);

			// The icon set swaps near the midpoint, where the icons are nearly invisible: gray
			// over the clear bar, green over the whitening one.
			if (ratio > 0.49f) {

				backButton.setImageResource(R.drawable.icon_back_green);
				moreButton.setImageResource(R.drawable.icon_more_green);

			} else {

				backButton.setImageResource(R.drawable.icon_back_gray);
				moreButton.setImageResource(R.drawable.icon_more_gray);

			}

			// Background opacity grows with scroll, e.g. ratio 0.5 gives alpha 127.
			int TRANSPARENT_WHITE = Color.argb((int) (ratio * 255), 255, 255, 255);
			titleLayout.setBackgroundColor(TRANSPARENT_WHITE);

		}
	}

	private void fillSupplyViews() {
		if (supply == null) {
			return;
		}

		List<Media_> imageList = Media_.parseJsonArray(supply.getMedia());
		// An empty media list leaves the banner showing what it had before.
		if (imageList.size() > 0) {
			mediaList.clear();
			mediaList.addAll(imageList);
			bannerAdapter.notifyDataChanged();
		}

		plantNameView.setText(supply.getPlant_name());
		plantAddressView.setText(_Province.getAbsCity2(supply.getProvince(), supply.getCity()));

		plantCountView.setText(supply.getQuantity() + supply.getUnit());

		double crown_range = supply.getCrown_range();
		double chest_diameter = supply.getChest_diameter();
		double height = supply.getHeight();
		double ground_diameter = supply.getGround_diameter();
		double price_origin = supply.getPrice();

		// 树冠幅
		if (crown_range > 0) {
			// Sizes are divided by ten before formatting, e.g. a stored 1500 becomes 150 followed
			// by the centimetre label; zero or negative hides the row, and the same rule holds for
			// the three sizes below.
			plantCrownView.setText(AppConstants.integerFormat.format(crown_range / 10) + "厘米");
			crownLayout.setVisibility(View.VISIBLE);
		} else {
			crownLayout.setVisibility(View.GONE);
		}

		// 胸径
		if (chest_diameter > 0) {
			plantChestView.setText(AppConstants.integerFormat.format(chest_diameter / 10) + "厘米");
			chestLayout.setVisibility(View.VISIBLE);
		} else {
			chestLayout.setVisibility(View.GONE);
		}

		// 树高
		if (height > 0) {
			plantHeightView.setText(AppConstants.integerFormat.format(height / 10) + "厘米");
			heightLayout.setVisibility(View.VISIBLE);
		} else {
			heightLayout.setVisibility(View.GONE);
		}

		// 地径
		if (ground_diameter > 0) {
			plantGroundView.setText(AppConstants.integerFormat.format(ground_diameter / 10) + "厘米");
			groundLayout.setVisibility(View.VISIBLE);
		} else {
			groundLayout.setVisibility(View.GONE);
		}

		// 备注
		if (!TextUtils.isEmpty(supply.getRemark())) {
			plantRemarkView.setText(supply.getRemark());
			remarkLayout.setVisibility(View.VISIBLE);
		} else {
			remarkLayout.setVisibility(View.GONE);
		}

		// 单价
		plantPriceView.setText(AppConstants.priceFormat.format(price_origin / 100d));

		// 更新时间
		String last_time = supply.getLast_time();
		dateView.setText(ToastUtils.formatDate(last_time));

		// 价格单位
		priceUnitView.setText("元" + "/" + supply.getUnit());

		// 选苗状态
		int plant_state = supply.getPlant_state();
		// plant_state is one-based into plantTypes: 1 shows the first entry, while 0 or a value
		// past the array length hides the row.
		if (plant_state > 0 && plant_state <= AppConstants.plantTypes.length) {
			plantStateView.setText(AppConstants.plantTypes[plant_state - 1]);
			stateLayout.setVisibility(View.VISIBLE);
		} else {
			stateLayout.setVisibility(View.GONE);
		}

		if (supply.getFavorite_state() == 0) {
			collectionStateView.setText("收藏");
			collectIcon.setImageResource(R.drawable.supply_collect_normal);
		} else {
			collectionStateView.setText("已收藏");
			collectIcon.setImageResource(R.drawable.supply_collect_pressed);
		}

		// 联系卖家的手机号码，卖家手机为空则灰色，不为空则橙色
		if (createUser != null) {
			if (!TextUtils.isEmpty(createUser.getTelephone())) {
				callView.setBackground(getResources().getDrawable(R.drawable.ffa21c_right_r4));
			} else {
				callView.setBackground(getResources().getDrawable(R.drawable.gray_r4));
			}
			userInfoLayout.updateView(createUser);
		}
	}

	private boolean allPermissionsGranted(int[] grantResults) {
		// An empty result array, as when the request is interrupted, counts as not granted.
		if (grantResults.length == 0) return false;
		boolean hasPermission = true;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				hasPermission = false;
				break;
			}
		}

		return hasPermission;
	}

	@Override
	protected void openAppSettings() {
		// Opens the system details page for this app's own package so the user can grant the
		// permission there.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.parse("package:" + getPackageName());
		intent.setData(uri);
		startActivity(intent);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the banner reports a touch in progress, events go straight to its handleTouch and
		// the rest of the view tree does not see them.
		if (bannerView.isTouching()) {
			return bannerView.handleTouch(ev);
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.iv_back:
				this.finish();
				break;

			case R.id.iv_more:
				showMorePopup();
				break;

			case R.id.ll_collection:
				if(this.supply != null){
					toggleFavorite(this.supply.getSid());
				}
				break;

			case R.id.ll_share:
				if(this.supply != null){
					// 设置分享内容
					String url = ApiRequestParams.supplyShareUrl(this.supply.getSid(), myUser.getUserid()); // 分享网页
					String title = this.supply.getPlant_name(); // 分享标题
					String text = "苗木宝-打造永不落幕的苗交会"; // 分享文本

					shareTools.initShareContent(url, title, text, null);
					List<Media_> imgs = Media_.parseJsonArray(this.supply.getMedia());
					// The first image, looked up in BitmapCache by its full URL, becomes the
					// thumbnail passed to setWXThumbImage.
					if(imgs.size() > 0) {
						Bitmap bmp = BitmapCache.getBitmap(ToastUtils.toFullUrl(imgs.get(0).getUrl()));
						shareTools.setWXThumbImage(bmp);
					}
					shareTools.show(wholeLayout);
				}
				break;

			case R.id.tv_call:
				if(this.supply != null){
					// Nothing happens when the seller has no phone number; without CALL_PHONE the
					// request path runs and dialing waits for onRequestPermissionsResult.
					if(this.createUser != null && !TextUtils.isEmpty(this.createUser.getTelephone())) {
						if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
							callSellerPhone(callPermissions);
						} else {
							if(createUser != null){
								PhoneUtils.dial(activity, createUser.getTelephone());
							}
						}
					}
				}
				break;

			case R.id.tv_talk_to:
				if(this.supply != null){
					if(this.createUser == null){
						return;
					}

					// Messaging is refused when the seller's id equals the signed-in user's id.
					if(!this.createUser.getUserid().equals(myUser.getUserid())){
						startActivity(new Intent(activity, SessionActivity.class).
								putExtra("CURRENT_TALKING_USER", createUser));
					} else {
						ToastUtils.show(activity, "无法向自己询价！");
					}
				}
				break;

			case R.id.ll_user_info:
				if(this.supply != null){
					startActivity(new Intent(activity, OtherUserHomeActivity.class).
							putExtra("USER_INFO", createUser));
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {

			// Code 4 is the request made by callSellerPhone.
			case 4:
				if (!allPermissionsGranted(grantResults)) {
					// On denial a dialog offers to open settings; button 1 leads to
					// openAppSettings, and any other button does nothing here.
					DialogUtils.ShowMissingPermission.show(this, "温馨提示", "苗木宝请求电话权限!", "取消", "确定");
					DialogUtils.ShowMissingPermission.setCallBack(new DialogUtils.ShowMissingPermission.CallBack() {
						@Override
						public void call(int selectedButton) {
							if (selectedButton == 1) {
								openAppSettings();
							}
						}
					});
				} else {
					if(createUser != null){
						PhoneUtils.dial(activity, createUser.getTelephone());
					}
				}
				break;

		}
	}

	@Override
	protected boolean isImmersionBarEnabled() {
		return true;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_supply_detail;
	}

	@Override
	protected void initBasic(Bundle savedInstanceState) {

		popupOffsetX = getResources().getDimensionPixelOffset(R.dimen.x30);

		Intent intent = getIntent();
		String supplyId = intent.getStringExtra("ID");
		Supply supply1 = (Supply) intent.getSerializableExtra("SUPPLY_INFO");
		SupplysBean supply2 = (SupplysBean) intent.getSerializableExtra("SUPPLY_INFO2");
		createUser = (XUser) intent.getSerializableExtra("SUPPLY_CREATE_USER_UNNECESSARY");
		belongsToMe = intent.getBooleanExtra("SUPPLY_BELONG_ME", false);

		Uri uri = intent.getData();
		// A data URI's sid query parameter is used only when no Supply extra was passed; failing
		// that come the Supply extra, then the SupplysBean extra, then the plain ID string, in
		// that order.
		if (uri != null && supply1 == null) {
			supplyId = uri.getQueryParameter("sid");
		} else if (supply1 != null) {
			supplyId = supply1.getSid();
		} else if (supply2 != null) {
			supplyId = supply2.getSid();
		} else if(TextUtils.isEmpty(supplyId)){
			supplyId = null;
		}

		loadSupply(supplyId);
		// myUser is read from shared preferences after the request starts; its id is only read
		// later, in click handlers.
		SharedPrefsUtil.loadObject(activity, myUser);

		wholeLayout = findViewById(R.id.rl_whole_lay);
		titleLayout = findViewById(R.id.title_layout);
		backButton = findViewById(R.id.iv_back);
		moreButton = findViewById(R.id.iv_more);

		ImmersionBar.setTitleBar(activity, titleLayout);
		// Starting at ratio 0 gives a clear bar with fully opaque gray icons.
		updateTitleAlpha(0f);

		scrollView = findViewById(R.id.sv_scroller);
		scrollView.setOnScrollListener(new MyScrollView.ScrollListener() {
			@Override
			public void onScrolled(int scrollY) {
				// The fade spans the banner height minus the title bar height, e.g. 600 minus 150
				// gives 450, so scrolling 225 yields ratio 0.5. The distance is clamped to 1 to
				// avoid dividing by zero before layout, and negative overscroll counts as 0.
				int distance = bannerView.getHeight() - titleLayout.getHeight();
				if (scrollY < 0) {
					scrollY = 0;
				}
				if (distance <= 0) {
					distance = 1;
				}
				float ratio = scrollY * 1f / distance;
				updateTitleAlpha(ratio);
			}
		});
		plantNameView = findViewById(R.id.tv_plant_name);
		plantAddressView = findViewById(R.id.tv_plant_address);

		plantCountView = findViewById(R.id.tv_plant_count);
		plantCrownView = findViewById(R.id.tv_plant_crown);
		plantChestView = findViewById(R.id.tv_plant_chest);
		plantHeightView = findViewById(R.id.tv_plant_height);
		plantGroundView = findViewById(R.id.tv_plant_ground);

		plantPriceView = findViewById(R.id.tv_plant_price);
		plantStateView = findViewById(R.id.tv_plant_state);
		plantRemarkView = findViewById(R.id.tv_plant_remark);
		dateView = findViewById(R.id.tv_date);
		priceUnitView = findViewById(R.id.tv_price_unity);

		callView = findViewById(R.id.tv_call);

		chestLayout = findViewById(R.id.rl_chest);
		heightLayout = findViewById(R.id.rl_height);
		crownLayout = findViewById(R.id.rl_crown);
		groundLayout = findViewById(R.id.rl_ground);
		stateLayout = findViewById(R.id.rl_state);
		remarkLayout = findViewById(R.id.rl_remark);

		userInfoLayout = new UserInfoLayout(this);

		// 轮播图
		bannerView = findViewById(R.id.dbv_supply_images);
		bannerAdapter = new BannerAdapter<Media_>(mediaList) {

			@Override
			protected View getView(int position, View oldView) {
				ImageView itemView;
				// Reuses the previous item view when one is given, so only the loaded image
				// changes.
				if (oldView == null) {
					itemView = new ImageView(activity);
					itemView.setAdjustViewBounds(false);
					itemView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				} else {
					itemView = (ImageView) oldView;
				}
				// Each slide loads the URL given by the item's toString through imageLoader.
				String url = mediaList.get(position).toString();
				imageLoader.displayImage(url, itemView);
				return itemView;
			}

			@Override
			protected void bindView(View view, int position) {
				if (supply == null) {
					return;
				}
				// The image viewer gets the whole media list through the static MyApp.tokenStore
				// and the tapped index through the intent extra.
				MyApp.tokenStore = supply.getMediaList();
				Intent intent = new Intent(activity, ShowImageActivity.class);
				intent.putExtra(ShowImageActivity.EXTRA_POSITION, position);
				startActivity(intent);
			}
		};
		bannerView.setAutoStart(true);
		bannerView.setIndicatorDefault(ColorUtils.getDrawable(activity, R.drawable.ad_pagecircle_normal));
		bannerView.setIndicatorSelected(ColorUtils.getDrawable(activity, R.drawable.ad_pagecircle_pressed));
		// Slides advance automatically every 4.1 seconds.
		bannerView.setFlipInterval(4100L);
		bannerView.setAdapter(bannerAdapter);

		collectIcon = findViewById(R.id.iv_collection_state);
		collectionStateView = findViewById(R.id.tv_collection_state);
		shareTools = new ShareTools(activity);

		setSetting1(null, R.drawable.icon_share_green);

		// Fills the views from the supply if one is already set; otherwise it returns early and
		// the loaded response fills them later.
		fillSupplyViews();
	}

	@Override
	protected void initListener() {
	}

	@Override
	protected void initData() {
		// Click targets are wired here, so the buttons do nothing until initData has run.
		callView.setOnClickListener(this);
		findViewById(R.id.ll_collection).setOnClickListener(this);
		findViewById(R.id.tv_talk_to).setOnClickListener(this);
		findViewById(R.id.ll_share).setOnClickListener(this);

		backButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
	}

}
