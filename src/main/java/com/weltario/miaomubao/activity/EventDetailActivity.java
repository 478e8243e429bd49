/*
 * Shows one event. The event comes either from the intent or from the vid query parameter of a
 * deep link, and its latest data is fetched from the /event endpoint. refreshView is the one place
 * that fills the cover, subject, description web view, creator block, state label and bottom
 * action row. loadEvent calls it after every successful fetch, and onResume, sign-up replies and
 * payment results all lead back through loadEvent. The bottom row is rebuilt from the event's
 * type, sign, sign_state and live_state values, with buttons for sign-up, joining a live stream,
 * video playback or a review page. The title bar fades from clear to white as the page scrolls
 * past the cover.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.weltario.components.MyScrollView;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.BitmapCache;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.api.ImageOptions;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.beans.Events;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.widget.pub.ShareTools;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.NetworkUtil;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtil2;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.Date;

import org.json.JSONObject;

/**
 * Uses activity, presenter and imageLoader from BaseActivity. Network callbacks here write the
 * fields that refreshView and onResume read.
 */
public class EventDetailActivity extends BaseActivity {
	/**
	 * Replaced as a whole by each successful loadEvent and updated in place by joinEvent. It stays
	 * null until the intent or the first fetch supplies it, so the popup, creator and sign-up
	 * paths check it before use.
	 */
	private Events event;//活动数据

	/**
	 * Padding for the bottom row, applied again by every addBottomButton call; paddingHorizontal
	 * also sets how far the more popup sits from the edge.
	 */
	private int paddingHorizontal;
	private int paddingVertical;
	/**
	 * Colours and backgrounds are resolved once in initBasic and reused on every refresh.
	 */
	private int colorDark;
	private int colorWhite;
	private int colorGreen;
	private int colorRed;
	private int colorTransparent;
	private Drawable bgGreen;            //按钮背景
	private Drawable bgMainLeft;    //按钮背景
	private Drawable bgGreyRight;   //按钮背景

	/**
	 * Created in initBasic; refreshView fills its share content, and the share row shows it.
	 */
	private ShareTools shareTools; //分享工具类

	/**
	 * Root layout, used as the anchor when the share panel is shown.
	 */
	private RelativeLayout wholeLayout;
	private MyScrollView scrollView;
	private ImageView coverImage; //活动封面
	private TextView subjectView;//主题view
	private LinearLayout shareLayout;
	private LinearLayout timesLayout;
	private TextView stateView;//活动状态
	private TextView startEndView;//活动起止时间
	/**
	 * 活动发起人相关整理
	 */
	private RoundedImageView avatarView;        //活动发起人头像
	private ImageView certifiedIcon;            //活动发起人认证图标
	/**
	 * 活动内容
	 */
	private WebView describeWebView;

	/**
	 * title bar 相关
	 */
	private RelativeLayout titleLayout;
	/**
	 * Both icons fade and swap images in updateTitleAlpha as the page scrolls.
	 */
	private ImageView backButton, moreButton;
	/**
	 * Built on the first tap of the more button and kept for later taps.
	 */
	private PopupWindow morePopup = null;
	/**
	 * Window position of the more button, taken once when the popup is created; its y value places
	 * the popup just below the button.
	 */
	private final int[] morePopupLocation = new int[2];
	/**
	 * 底部按钮
	 */
	private LinearLayout bottomLayout;
	private TextView createUserName;
	private TextView certInfoView;

	/**
	 * Filled from shared preferences in initBasic; its user id goes into the share link.
	 */
	private final XUser currentUser = new XUser();


	/**
	 * Set while a /event/join request is pending, so a second tap shows a wait toast instead of
	 * posting again. Both success and failure clear it.
	 */
	private boolean joining = false;
	/**
	 * Set while /event is being fetched, so onResume doesn't start a second fetch on top of it.
	 */
	private boolean loading = false;

	//===================================点击事件处理=================================================

	//弹出popup中的点击事件
	private View.OnClickListener popupClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With no event loaded, a tap does nothing and the popup stays open.
			if (event == null)
				return;
			switch (v.getId()) {
				case R.id.ll_pop_event_home:
					startActivity(new Intent(activity, MainActivity.class));
					break;

				case R.id.ll_pop_event_issue:
					// Sends the event id as a string together with the SOURCE_TYPE extra.
					startActivity(new Intent(activity, CreateIssueActivity.class)
							.putExtra("SOURCE_ID_WITH_TYPE", "" + event.getId())
							.putExtra("SOURCE_TYPE",9)
					);
					break;
			}
			// Reached after either item, so the popup closes once the new screen has been started.
			if (morePopup != null && morePopup.isShowing()) {
				morePopup.dismiss();
			}
		}
	};

	//点击“立即报名
	private View.OnClickListener signClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			signUp();
		}
	};
	//点击"观看直播"
	private View.OnClickListener watchClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			watchLive();
		}
	};

	//点击"视频播放"
	private View.OnClickListener playClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			playVideo();
		}
	};
	//点击"活动回顾"
	private View.OnClickListener replayClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			openReturnActivity();
		}
	};

	@Override
	public void onClick(View v) {
		// Handles the title bar, creator row and share row; initData registers this activity as
		// their listener.
		switch (v.getId()) {
			//返回
			case R.id.iv_back:
				finish();
				break;

			//更多
			case R.id.iv_more:
				showMorePopup();
				break;
			//查看用户个人主页
			case R.id.rl_create_user:
				// Opens the creator's page with the creator object taken from the event; ignored
				// before the first load.
				if (event != null)
					startActivity(new Intent(activity, OtherUserHomeActivity.class)
							.putExtra("USER_INFO", event.getCreate_user())
					);
				break;
			case R.id.ll_share:
				shareTools.show(wholeLayout);
				break;
		}
	}

	@Override
	protected boolean isImmersionBarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//支付页面回调
		if (requestCode == 123) {
			// Request code 123 is the one signUp uses for the payment screen. The event is
			// reloaded whatever the result code, so the page picks up the paid sign-up state.
			loadEvent(event.getId());
		}
	}

	//==============================生命周期处理=========================================

	@Override
	protected int getLayoutId() {
		return R.layout.activity_event_detail;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the event each time the screen comes back to the front, unless a fetch is
		// already running or there is no event yet to fetch.
		if (!loading && event != null) {
			loadEvent(event.getId());
		}
	}

	//==============================绑定数据=====================

	@Override
	protected void initBasic(Bundle savedInstanceState) {
		// Resources are resolved before the views because refreshView, run at the end of this
		// method, needs them.
		Resources res = getResources();
		paddingHorizontal = res.getDimensionPixelOffset(R.dimen.x30);
		paddingVertical = res.getDimensionPixelOffset(R.dimen.x17);
		colorDark = res.getColor(R.color.black_rgb30);
		colorWhite = res.getColor(R.color.white);
		colorRed = res.getColor(R.color.red_r230);
		colorGreen = res.getColor(R.color.green_g155_main);
		bgGreen = res.getDrawable(R.drawable.green_r4);
		bgMainLeft = res.getDrawable(R.drawable.main_left_r4);
		bgGreyRight = res.getDrawable(R.drawable.grey_right_r4);
		colorTransparent = res.getColor(R.color.transparent);

		Intent intent = getIntent();
		// An event passed in by another screen takes priority; the deep-link path runs only when
		// none was passed.
		event = (Events) intent.getSerializableExtra("EVENT_INFO");
		Uri uri = intent.getData();
		if (uri != null && event == null) {
			// Integer.valueOf throws on a missing or non-numeric vid. The catch swallows it, so
			// the page stays empty instead of crashing.
			String vid = uri.getQueryParameter("vid");
			try {
				loadEvent(Integer.valueOf(vid));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Loads the signed-in user before refreshView builds the share link from its id.
		SharedPrefsUtil.loadObject(activity, currentUser);
		//取出控件变量
		wholeLayout = (RelativeLayout) findViewById(R.id.rl_whole_lay);
		scrollView = (MyScrollView) findViewById(R.id.sv_scroller);
		coverImage = (ImageView) findViewById(R.id.iv_event_cover);
		subjectView = (TextView) findViewById(R.id.tv_event_subject);
		shareLayout = (LinearLayout) findViewById(R.id.ll_share);
		timesLayout = (LinearLayout) findViewById(R.id.ll_event_times);
		stateView = (TextView) findViewById(R.id.tv_event_state);
		startEndView = (TextView) findViewById(R.id.tv_event_start_end);

		avatarView = (RoundedImageView) findViewById(R.id.riv_create_avatar);
		certifiedIcon = (ImageView) findViewById(R.id.iv_cer_state);

		describeWebView = (WebView) findViewById(R.id.tv_content_describe);

		titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		backButton = (ImageView) findViewById(R.id.iv_back);
		moreButton = (ImageView) findViewById(R.id.iv_more);
		bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
		createUserName = (TextView) findViewById(R.id.tv_create_user);
		certInfoView = (TextView) findViewById(R.id.tv_cer_info);

		// Hands the title layout to ImmersionBar so it is laid out under the immersive status bar.
		ImmersionBar.setTitleBar(activity, titleLayout);

		// Starts clear: fraction 0 gives fully opaque gray icons over a transparent background.
		updateTitleAlpha(0);
		//设置scrollView滑动监听
		scrollView = (MyScrollView) findViewById(R.id.sv_scroller);
		scrollView.setOnScrollListener(new MyScrollView.ScrollListener() {
			@Override
			public void onScrolled(int scrollY) {
				// The fraction is scroll distance divided by the part of the cover below the title
				// bar. Example: a 600 px cover and a 150 px title give 450, so scrollY 225 gives
				// 0.5. Negative overscroll counts as 0, and a divisor of 1 replaces a height of
				// zero or less (before layout), so the division never hits zero.
				int px1 = coverImage.getHeight() - titleLayout.getHeight();
				int px2 = scrollY < 0 ? 0 : scrollY;
				int px3 = px1 <= 0 ? 1 : px1;
				float fraction = px2 * 1.0f / px3;
				updateTitleAlpha(fraction);
			}
		});
		// Must exist before refreshView, which reads and fills it.
		shareTools = new ShareTools(activity);
		// Draws a passed-in event at once; refreshView returns straight away when event is still
		// null.
		refreshView();

	}

	@Override
	protected void initListener() {
		// Fetches fresh data for an event that came in the intent; the deep-link case has already
		// fetched in initBasic.
		if (event != null)
			loadEvent(event.getId());
	}

	@Override
	protected void initData() {
		// Click listeners are set here, after initBasic has looked up the views.
		findViewById(R.id.rl_create_user).setOnClickListener(this);
		backButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		shareLayout.setOnClickListener(this);
	}

	//========================显示界面数据=============================

	private void updateTitleAlpha(float fraction) {
		// Past 0.99 the bar is solid white with opaque icons, which also covers fractions above 1
		// once the cover has scrolled away.
		if (fraction > 0.99f) {
			backButton.setAlpha(1f);
			moreButton.setAlpha(1f);
			int green = Color.rgb(255, 255, 255);
			titleLayout.setBackgroundColor(green);
		} else {
			// Icon alpha is 2*abs(0.5 - fraction): 1 at the top, 0 at the midpoint and back to 1
			// near the end; fraction 0.25 gives 0.5. The icons switch from gray to green just
			// under the midpoint, while they are nearly invisible, so the switch is hard to
			// notice.
			float count = (float) Math.abs(0.5 - fraction);
			float alpha = 2 * count;
			backButton.setAlpha(alpha);
			moreButton.setAlpha(alpha);

			if (fraction > 0.49f) {
				backButton.setImageResource(R.drawable.icon_back_green);
				moreButton.setImageResource(R.drawable.icon_more_green);
			} else {
				backButton.setImageResource(R.drawable.icon_back_gray);
				moreButton.setImageResource(R.drawable.icon_more_gray);
			}
			// Background alpha grows in a straight line with the fraction; 0.5 gives 127 on the
			// white bar.
			int color = Color.argb((int) (255 * fraction), 255, 255, 255);
			titleLayout.setBackgroundColor(color);
		}
	}

	//====================常用方法抽取=========================
	private void addBottomButton(CharSequence text, int textColor, Drawable bg, View.OnClickListener listener) {
		// Builds one text cell in the bottom row. A zero colour, a null background or a null
		// listener leaves the TextView's default for that setting.
		TextView view = new TextView(activity);
		view.setText(text);
		view.setGravity(Gravity.CENTER);
		if (textColor != 0)
			view.setTextColor(textColor);
		Resources res = getResources();
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.s32));
		if (bg != null)
			view.setBackground(bg);
		if (listener != null)
			view.setOnClickListener(listener);
		// Zero width with weight 1 splits the row evenly, so two buttons each take half.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, res.getDimensionPixelOffset(R.dimen.x76), 1);

		// The padding goes on the row itself and is set again each time a button is added.
		bottomLayout.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
		bottomLayout.addView(view, params);
	}

	/**
	 * 显示更多
	 */
	private void showMorePopup() {
		// The popup view and its listeners are created once; later taps reuse them.
		if (morePopup == null) {
			View popView = getLayoutInflater().inflate(R.layout.pop_event_detail_more, null);
			popView.findViewById(R.id.ll_pop_event_home).setOnClickListener(popupClickListener);
			popView.findViewById(R.id.ll_pop_event_issue).setOnClickListener(popupClickListener);
			morePopup = ToastUtils.createPopupWindow(popView, false, R.style.popupAnimation2);
			// Measured only when the popup is created, so the popup keeps that first position.
			moreButton.getLocationInWindow(morePopupLocation);
		}
		if (!morePopup.isShowing()) {
			// Placed at the top end of the window, paddingHorizontal from the edge, with its top
			// just below the more button.
			morePopup.showAtLocation(moreButton, Gravity.END | Gravity.TOP, paddingHorizontal, morePopupLocation[1] + moreButton.getHeight());
		}
	}

	/**
	 * 加入直播活动
	 *
	 * @param vid 活动id
	 */
	private void joinEvent(int vid) {
		// Stops double taps while a join request is pending.
		if (joining) {
			ToastUtils.showToast(activity, "正在加入活动中，请稍候");
			return;
		}
		joining = true;
		presenter.post(activity, ApiRequestParams.apiUrl("/event/join"), HttpClientManager.newRequestWithParam("vid", vid), new EmptyCallback() {
			@Override
			public void onSuccess(int status, String result) {
				joining = false;
				JSONObject json = JsonUtils.parseObject(result);
				JsonUtils.getInteger(json, "id").intValue();
				// Only the nested event object is used; update merges it into the current event
				// before the live URL is read.
				json = JsonUtils.getJSONObject(json, "event");
				if (json != null) {
					event.update(json);
					String url = event.getLive_url();
					// An empty live URL stops here with a toast, and the player is not opened.
					if (!TextUtils.isEmpty(url)) {
						// The mobile-data warning is only a toast; the player opens anyway.
						if (!NetworkUtil.isWifi(activity)) {
							ToastUtil2.show2(activity, "正在非WIFI环境下使用，将产生流量费用。");
						}
						startActivity(new Intent(activity, EventPlayActivity.class)
								.putExtra("INTENT_EVENT_INFO", event));
					} else {
						ToastUtils.showToast(activity, "直播url不正确");
					}
				} else
					ToastUtils.showToast(activity, "加入该活动失败");
			}

			@Override
			public void onFailure(int status, String errMsg) {
				// Failure only clears the flag, so the user can tap again.
				joining = false;
			}
		});
	}

	/**
	 * 拉取活动信息
	 *
	 * @param vid 活动id
	 */
	private void loadEvent(int vid) {
		// Set before the request so onResume skips reloading until a callback clears it.
		loading = true;
		presenter.get(activity, ApiRequestParams.apiUrl("/event"), ApiRequestParams.vidParams(vid), new EmptyCallback() {
			@Override
			public void onSuccess(int status, String result) {
				loading = false;
				JSONObject json = JsonUtils.parseObject(result);
				json = JsonUtils.getJSONObject(json, "event");
				// The whole event is replaced from the reply's event field, then the page is
				// redrawn from it.
				event = new Events(json);
				refreshView();
			}

			@Override
			public void onFailure(int status, String errMsg) {
				// On failure the old event and page stay as they were.
				loading = false;
			}
		});
	}

	/**
	 * 播放视频
	 */
	private void playVideo() {
		// Warns about mobile data but never blocks playback.
		if (!NetworkUtil.isWifi(activity)) {
			ToastUtil2.show2(activity, "正在非WIFI环境下使用，将产生流量费用。");
		}
		// INTENT_BOOL_ONLY_PLAYER set to true marks this path apart from joinEvent, which sends
		// the event without that extra.
		startActivity(new Intent(activity, EventPlayActivity.class)
				.putExtra("INTENT_EVENT_INFO", event)
				.putExtra("INTENT_BOOL_ONLY_PLAYER", true)
		);
	}

	/**
	 * 打开活动回顾页面
	 */
	private void openReturnActivity() {
		// Passes only the event id to the review screen.
		if (event != null)
			startActivity(new Intent(activity, EventReturnActivity.class)
					.putExtra("INTENT_INT_EVENT_ID", event.getId()));
	}

	/**
	 * 报名
	 */
	private void signUp() {
		if (event != null) {
			// Posts the sign-up for the current event; a non-empty sid in the reply means it was
			// accepted.
			presenter.post(activity, ApiRequestParams.apiUrl("/event/sign"), ApiRequestParams.vidParams(event.getId()), new EmptyCallback() {
				@Override
				public void onSuccess(int status, String result) {
					JSONObject json = JsonUtils.parseObject(result);
					JsonUtils.getInteger(json, "id").intValue();
					String sid = JsonUtils.getString(json, "sid");
					if (!TextUtils.isEmpty(sid)) {
						// For sign 3 the sid becomes the payment number and the amount goes under
						// the cents key. The result comes back to onActivityResult as request code
						// 123, which reloads the event.
						if (event.getSign() == 3) {
							// 收费活动，跳转支付
							Intent intent = new Intent(activity, PayForActivity.class);
							intent.putExtra("FLOAT_PAY_PRICE_IN_CENTS", event.getAmount())
									.putExtra("STRING_PAY_NO", sid)
									.putExtra("PAY_TYPE_INT_ENTRUST0_EVENT1", 1);
							startActivityForResult(intent, 123);
						} else {
							// Other sign values are done at this point; the reload redraws the
							// bottom row from the new sign_state.
							ToastUtils.showToast(activity, "报名成功！");
							loadEvent(event.getId());
						}
					} else {
						// The event is reloaded after a refused sign-up too, so the row shows the
						// server's state.
						ToastUtils.showToast(activity, "报名失败！");
						loadEvent(event.getId());
					}
				}

				// Network failures are silent: no toast and no reload.
				@Override
				public void onFailure(int status, String errMsg) {
				}
			});
		}
	}

	/**
	 * 观看直播
	 */
	private void watchLive() {
		// The live page opens only through joinEvent, after the server has answered the join
		// request.
		if (event != null)
			joinEvent(event.getId());
	}

	/**
	 * 刷新界面
	 */
	private void refreshView() {
		// Called from initBasic before any fetch, so a missing event is expected and just leaves
		// the page blank.
		if (event == null)
			return;
		TextUtil.HtmlBuilder htmlBuilder;
		// Share content is set only while the share tool reports no WeChat thumbnail, so set-up
		// runs again on each refresh until that call returns something. The bitmap is looked up in
		// BitmapCache by the cover URL.
		if (shareTools.getWXThumbImage() == null) {
			Bitmap bitmap = BitmapCache.getBitmap(event.getCover());
			shareTools.initShareContent(ApiRequestParams.eventShareUrl(event.getId(), currentUser.getUserid())
					, event.getSubject(), "青禾园-打造永不落幕的苗交会", bitmap);
		}
		subjectView.setText(event.getSubject());
		startEndView.setText(event.calcStartEnd());
		if (!TextUtils.isEmpty(event.getDescription())) {
			// JavaScript is enabled for the description page.
			WebSettings settings = describeWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setDefaultTextEncodingName("utf-8");
			StringBuffer stringBuffer = new StringBuffer();
			// The description is wrapped in a small HTML page whose style makes every image 100%
			// wide, so pictures fit the screen width.
			stringBuffer.append("<!DOCTYPE html>\n" +
					"<html>\n<head>\n<meta charset=\"utf-8\">\n" +
					"<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
					"<link rel=\"stylesheet\" href=\"\">\n" +
					"<style type=\"text/css\"> \n" +
					"img{\n" +
					"width: 100%;\n" +
					"}\n" +
					"</style>\n" +
					"</head>\n" +
					"<body>\n");
			stringBuffer.append(event.getDescription());
			stringBuffer.append("</body>\n<ml>");
			// Loaded with a null base URL, which WebView treats as about:blank.
			describeWebView.loadDataWithBaseURL(null, stringBuffer.toString(), "text/html", "UTF-8", null);
			describeWebView.setVisibility(View.VISIBLE);
		} else {
			// An empty or missing description hides the web view and frees its space.
			describeWebView.setVisibility(View.GONE);
		}
		imageLoader.displayImage(event.getCover(), coverImage, ImageOptions.getOptions(R.drawable.dynamic_bg_default));

		XUser createUser = event.getCreate_user();
		if (createUser != null) {
			// An empty certification text hides the badge but keeps its space, because INVISIBLE
			// is used rather than GONE.
			String dcInfo = createUser.displayCertified();
			certifiedIcon.setVisibility(TextUtils.isEmpty(dcInfo) ? View.INVISIBLE : View.VISIBLE);
			createUserName.setText(createUser.displayNickName());
			certInfoView.setText(dcInfo);
			imageLoader.displayImage(createUser.getAvatar(), avatarView, AppConstants.meHeadOptions);
		}

		Date serverTime = HttpClientManager.getServerDate();//服务器当前时间
		Date noticeStart = ToastUtils.parseDate(event.getNotice_start_time());//开始-报名时间
		// Whole hours until the notice start time, cut toward zero. Example: 53.5 hours away gives
		// 53, shown as 53/24 = 2 days and 53%24 = 5 hours.
		long restHours = (noticeStart.getTime() - serverTime.getTime()) / 1000 / 60 / 60;

		StringBuilder info = new StringBuilder();
		// Cleared first so each refresh rebuilds the row instead of adding to it.
		bottomLayout.removeAllViews();
		int type = event.getType();
		// Type 300 hides the start/end time row; every other type shows it.
		timesLayout.setVisibility(
				type == 300 ? View.GONE : View.VISIBLE);
		int sign = event.getSign();
		int signState = event.getSign_state();
		int liveState = event.getLive_state();

		// For type 100, sign-up counts as open while server time is still before the notice start
		// time.
		if (type == 100) {
			boolean signing = serverTime.before(noticeStart);
			// With sign 0 the state label stays empty, and this branch adds no button.
			if (sign != 0)
				info.append(signing ?
						TextUtil.colorText(activity, R.color.green_g155_main, "报名中") :
						TextUtil.colorText(activity, R.color.grey_rgb170, "报名已结束"));
			// For sign 1, a sign_state of Integer.MIN_VALUE offers sign-up while it is open, and 1
			// shows success with a day/hour countdown; other values add no button.
			if (sign == 1) {
				if (signing) {
					if (signState == Integer.MIN_VALUE) {
						addBottomButton("立即报名", colorWhite, bgGreen, signClickListener);
					} else if (signState == 1) {
						htmlBuilder = new TextUtil.HtmlBuilder();
						htmlBuilder.appendColored(colorGreen, "报名成功")
								.appendColored(colorDark, "，活动将于")
								.appendColored(colorGreen, "" + restHours / 24).appendColored(colorDark, "天")
								.appendColored(colorGreen, "" + restHours % 24).appendColored(colorDark, "小时后开始");
						addBottomButton(htmlBuilder.toSpanned(), colorDark, null, null);
					}
				} else {
					if (signState == 1) {
						addBottomButton("报名成功", colorDark, null, null);
					} else if (signState == Integer.MIN_VALUE) {
						addBottomButton("报名已结束", colorDark, null, null);
					}
				}
			} else if (sign == 2) {
				// Sign 2 adds the review states: 0 shows waiting and 2 shows a failed review, each
				// with the countdown while sign-up is open.
				if (signing) {
					if (signState == Integer.MIN_VALUE) {
						addBottomButton("立即报名", colorWhite, bgGreen, signClickListener);
					} else if (signState == 0) {
						htmlBuilder = new TextUtil.HtmlBuilder();
						htmlBuilder.appendColored(colorDark, "等待审核，活动将于").appendColored(colorGreen, "" + restHours / 24)
								.appendColored(colorDark, "天").appendColored(colorGreen, "" + restHours % 24)
								.appendColored(colorDark, "小时后开始");
						addBottomButton(htmlBuilder.toSpanned(), colorDark, null, null);
					} else if (signState == 2) {
						htmlBuilder = new TextUtil.HtmlBuilder();
						htmlBuilder.appendColored(colorRed, "审核失败")
								.appendColored(colorDark, "，活动将于")
								.appendColored(colorGreen, "" + restHours / 24).appendColored(colorDark, "天")
								.appendColored(colorGreen, "" + restHours % 24).appendColored(colorDark, "小时后开始");
						addBottomButton(htmlBuilder.toSpanned(), colorDark, null, null);
					} else if (signState == 1) {
						htmlBuilder = new TextUtil.HtmlBuilder();
						htmlBuilder.appendColored(colorGreen, "报名成功").appendColored(colorDark, "，活动将于")
								.appendColored(colorGreen, "" + restHours / 24).appendColored(colorDark, "天")
								.appendColored(colorGreen, "" + restHours % 24).appendColored(colorDark, "小时后开始");
						addBottomButton(htmlBuilder.toSpanned(), colorDark, null, null);
					}
				} else {
					if (signState == Integer.MIN_VALUE) {
						addBottomButton("报名已结束", colorDark, null, null);
					} else if (signState == 0) {
						addBottomButton("等待审核", colorDark, null, null);
					} else if (signState == 2) {
						addBottomButton("审核失败", colorDark, null, null);
					} else if (signState == 1) {
						addBottomButton("报名成功", colorDark, null, null);
					}
				}
			} else if (sign == 3) {
				// Sign 3 is paid: only sign_state 11 counts as signed up, and any other value
				// shows the sign-up button with the price formatted from cents.
				if (signing) {
					if (signState == 11) {
						htmlBuilder = new TextUtil.HtmlBuilder();
						htmlBuilder.appendColored(colorGreen, "报名成功").appendColored(colorDark, "，活动将于")
								.appendColored(colorGreen, "" + restHours / 24).appendColored(colorDark, "天")
								.appendColored(colorGreen, "" + restHours % 24).appendColored(colorDark, "小时后开始");
						addBottomButton(htmlBuilder.toSpanned(), colorDark, null, null);
					} else {
						addBottomButton(TextUtil.formatSafe("立即报名 ￥%s", TextUtil.formatCents(event.getAmount())), colorWhite, bgGreen, signClickListener);
					}
				} else {
					if (signState == 11) {
						addBottomButton("报名成功", colorDark, null, null);
					} else {
						addBottomButton("报名已结束", colorDark, null, null);
					}
				}
			}
		} else if (type == 200) {
			// The type 200 label follows live_state: 0 shows sign-up open only when sign is not 0,
			// 1 and 2 both show live, and 3 shows ended.
			if (liveState == 0 && sign != 0) {
				info.append(TextUtil.colorText(activity, R.color.green_g155_main, "报名中"));
			} else if (liveState == 1 || liveState == 2) {
				info.append(TextUtil.colorText(activity, R.color.red_r230, "直播中"));
			} else if (liveState == 3) {
				info.append(TextUtil.colorText(activity, R.color.grey_rgb170, "已结束"));
			}
			// With sign 0 no sign-up is needed: a countdown before the stream, a watch button
			// while live_state is 1 or 2, and an ended notice at 3.
			if (sign == 0) {
				if (liveState == 0) {
					htmlBuilder = new TextUtil.HtmlBuilder();
					htmlBuilder.appendColored(colorDark, "活动将于").appendColored(colorGreen, "" + restHours / 24)
							.appendColored(colorDark, "天").appendColored(colorGreen, "" + restHours % 24)
							.appendColored(colorDark, "小时后开始");
					addBottomButton(htmlBuilder.toSpanned(), colorDark, null, null);
				} else if (liveState == 1 || liveState == 2) {
					addBottomButton("观看直播", colorWhite, bgGreen, watchClickListener);
				} else if (liveState == 3) {
					addBottomButton("直播已结束", colorDark, null, null);
				}
			} else if (sign == 1) {
				// Before the stream, the countdown text itself carries the sign-up listener for
				// users not yet signed up; during it, signed-up users get the watch button.
				if (liveState == 0) {
					if (signState == Integer.MIN_VALUE) {
						htmlBuilder = new TextUtil.HtmlBuilder();
						htmlBuilder.appendColored(colorDark, "立即报名,活动将于")
								.appendColored(colorGreen, "" + restHours / 24).appendColored(colorDark, "天")
								.appendColored(colorGreen, "" + restHours % 24).appendColored(colorDark, "小时后开始");
						addBottomButton(htmlBuilder.toSpanned(), colorDark, null, signClickListener);
					} else if (signState == 1) {
						htmlBuilder = new TextUtil.HtmlBuilder();
						htmlBuilder.appendColored(colorDark, "报名成功,活动将于")
								.appendColored(colorGreen, "" + restHours / 24).appendColored(colorDark, "天")
								.appendColored(colorGreen, "" + restHours % 24).appendColored(colorDark, "小时后开始");
						addBottomButton(htmlBuilder.toSpanned(), colorDark, null, null);
					}
				} else if (liveState == 1 || liveState == 2) {
					if (signState == Integer.MIN_VALUE) {
						addBottomButton("立即报名", colorWhite, bgGreen, signClickListener);
					} else if (signState == 1) {
						addBottomButton("观看直播", colorWhite, bgGreen, watchClickListener);
					}
				} else if (liveState == 3) {
					addBottomButton("直播已结束", colorDark, null, null);
				}
			} else if (sign == 2) {
				// Sign 2 follows sign 1 but adds review states 0 and 2; the watch button appears
				// only for sign_state 1.
				if (liveState == 0) {
					if (signState == Integer.MIN_VALUE) {
						htmlBuilder = new TextUtil.HtmlBuilder();
						htmlBuilder.appendColored(colorDark, "立即报名，活动将于").appendColored(colorGreen, "" + restHours / 24)
								.appendColored(colorDark, "天").appendColored(colorGreen, "" + restHours % 24)
								.appendColored(colorDark, "小时后开始");
						addBottomButton(htmlBuilder.toSpanned(), colorDark, null, signClickListener);
					} else if (signState == 0) {
						htmlBuilder = new TextUtil.HtmlBuilder();
						htmlBuilder.appendColored(colorDark, "等待审核，活动将于").appendColored(colorGreen, "" + restHours / 24)
								.appendColored(colorDark, "天").appendColored(colorGreen, "" + restHours % 24)
								.appendColored(colorDark, "小时后开始");
						addBottomButton(htmlBuilder.toSpanned(), colorDark, null, null);
					} else if (signState == 2) {
						htmlBuilder = new TextUtil.HtmlBuilder();
						htmlBuilder.appendColored(colorRed, "审核失败").appendColored(colorDark, "，活动将于")
								.appendColored(colorGreen, "" + restHours / 24).appendColored(colorDark, "天")
								.appendColored(colorGreen, "" + restHours % 24).appendColored(colorDark, "小时后开始");
						addBottomButton(htmlBuilder.toSpanned(), colorDark, null, null);
					} else if (signState == 1) {
						htmlBuilder = new TextUtil.HtmlBuilder();
						htmlBuilder.appendColored(colorGreen, "报名成功").appendColored(colorDark, "，活动将于")
								.appendColored(colorGreen, "" + restHours / 24).appendColored(colorDark, "天")
								.appendColored(colorGreen, "" + restHours % 24).appendColored(colorDark, "小时后开始");
						addBottomButton(htmlBuilder.toSpanned(), colorDark, null, null);
					}
				} else if (liveState == 1 || liveState == 2) {
					if (signState == Integer.MIN_VALUE) {
						addBottomButton("立即报名", colorWhite, bgGreen, signClickListener);
					} else if (signState == 0) {
						htmlBuilder = new TextUtil.HtmlBuilder();
						htmlBuilder.appendColored(colorDark, "等待审核，活动将于").appendColored(colorGreen, "" + restHours / 24)
								.appendColored(colorDark, "天").appendColored(colorGreen, "" + restHours % 24)
								.appendColored(colorDark, "小时后开始");
						addBottomButton(htmlBuilder.toSpanned(), colorDark, null, null);
					} else if (signState == 2) {
						htmlBuilder = new TextUtil.HtmlBuilder();
						htmlBuilder.appendColored(colorRed, "审核失败").appendColored(colorDark, "，活动将于")
								.appendColored(colorGreen, "" + restHours / 24).appendColored(colorDark, "天")
								.appendColored(colorGreen, "" + restHours % 24).appendColored(colorDark, "小时后开始");
						addBottomButton(htmlBuilder.toSpanned(), colorDark, null, null);
					} else if (signState == 1) {
						addBottomButton("观看直播", colorWhite, bgGreen, watchClickListener);
					}
				} else if (liveState == 3) {
					addBottomButton("直播已结束", colorDark, null, null);
				}
			} else if (sign == 3) {
				// Sign 3 treats sign_state 11 as paid; any other value keeps the priced sign-up
				// button until live_state reaches 3.
				if (liveState == 0) {
					if (signState == 11) {
						htmlBuilder = new TextUtil.HtmlBuilder();
						htmlBuilder.appendColored(colorGreen, "报名成功").appendColored(colorDark, "，活动将于")
								.appendColored(colorGreen, "" + restHours / 24).appendColored(colorDark, "天")
								.appendColored(colorGreen, "" + restHours % 24).appendColored(colorDark, "小时后开始");
						addBottomButton(htmlBuilder.toSpanned(), colorDark, null, null);
					} else {
						addBottomButton(TextUtil.formatSafe("立即报名 ￥%s", TextUtil.formatCents(event.getAmount())), colorWhite, bgGreen, signClickListener);
					}
				} else if (liveState == 1 || liveState == 2) {
					if (signState == 11) {
						addBottomButton("观看直播", colorWhite, bgGreen, watchClickListener);
					} else {
						addBottomButton(TextUtil.formatSafe("立即报名 ￥%s", TextUtil.formatCents(event.getAmount())), colorWhite, bgGreen, signClickListener);
					}
				} else if (liveState == 3) {
					addBottomButton("直播已结束", colorDark, null, null);
				}
			}
		} else if (type == 300) {
			// Type 300 offers recorded playback: live_state 1 gives playback only, and 3 adds the
			// review button beside it.
			if (sign == 0) {
				if (liveState == 1) {
					addBottomButton("视频播放", colorGreen, null, playClickListener);
				} else if (liveState == 3) {
					addBottomButton("视频播放", colorGreen, null, playClickListener);
					addBottomButton("活动回顾", colorGreen, null, replayClickListener);
				}
			} else if (sign == 1) {
				// With sign 1, playback and review need sign_state 1; Integer.MIN_VALUE shows
				// sign-up instead.
				if (liveState == 1) {
					if (signState == Integer.MIN_VALUE) {
						addBottomButton("立即报名", colorWhite, bgGreen, signClickListener);
					} else if (signState == 1) {
						addBottomButton("视频播放", colorGreen, null, playClickListener);
					}
				} else if (liveState == 3) {
					if (signState == Integer.MIN_VALUE) {
						addBottomButton("立即报名", colorWhite, bgGreen, signClickListener);
					} else if (signState == 1) {
						addBottomButton("视频播放", colorGreen, null, playClickListener);
						addBottomButton("活动回顾", colorGreen, null, replayClickListener);
					}
				}
			} else if (sign == 2) {
				// Sign 2 shows plain text for review states 0 and 2, with the failure in red, and
				// playback only for sign_state 1.
				if (liveState == 1) {
					if (signState == Integer.MIN_VALUE) {
						addBottomButton("立即报名", colorWhite, bgGreen, signClickListener);
					} else if (signState == 0) {
						addBottomButton("等待审核", colorDark, null, null);
					} else if (signState == 2) {
						addBottomButton("审核失败", colorRed, null, null);
					} else if (signState == 1) {
						addBottomButton("视频播放", colorGreen, null, playClickListener);
					}
				} else if (liveState == 3) {
					if (signState == Integer.MIN_VALUE) {
						addBottomButton("立即报名", colorWhite, bgGreen, signClickListener);
					} else if (signState == 0) {
						addBottomButton("等待审核", colorDark, null, null);
					} else if (signState == 2) {
						addBottomButton("审核失败", colorRed, null, null);
					} else if (signState == 1) {
						// The left and right backgrounds make the two half-width buttons look like
						// one split control.
						addBottomButton("视频播放", colorGreen, bgMainLeft, playClickListener);
						addBottomButton("活动回顾", colorDark, bgGreyRight, replayClickListener);
					}
				}
			} else if (sign == 3) {
				// Paid case: any sign_state other than 11 shows the priced sign-up button.
				if (liveState == 1) {
					if (signState != 11) {
						addBottomButton(TextUtil.formatSafe("立即报名 ￥%s", TextUtil.formatCents(event.getAmount())), colorWhite, bgGreen, signClickListener);
					} else if (signState == 11) {
						addBottomButton("视频播放", colorGreen, null, playClickListener);
					}
				} else if (liveState == 3) {
					if (signState != 11) {
						addBottomButton(TextUtil.formatSafe("立即报名 ￥%s", TextUtil.formatCents(event.getAmount())), colorWhite, bgGreen, signClickListener);
					} else if (signState == 11) {
						addBottomButton("视频播放", colorGreen, bgMainLeft, playClickListener);
						addBottomButton("现场回顾", colorDark, bgGreyRight, replayClickListener);
					}
				}
			}
		}
		// Sets the label built above; when nothing was added, as for type 300, the label is
		// cleared.
		stateView.setText(Html.fromHtml(info.toString()));
	}
}
