/*
 * Builds a community screen with four swipeable tabs, held in a ViewPager with a tab strip bound
 * to it, plus a search entry, an add menu and a floating send button. onViewCreated wires the
 * views, runs initAppBar and then initIndicator, and only after that sets the pager adapter. Three
 * sources drive the send button through the shared fields collapsingState, canHideSendButton and
 * canShowSendButton: page selection, app bar offset changes and the scroll direction reported by
 * the first tab's fragment. The fragment observes ObservableData to jump back to the first tab and
 * listens to UserCountManager to toggle a badge on that tab, and it removes both registrations in
 * onDestroy.
 */
package com.weltario.miaomubao.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.weltario.components.MeunPopup;
import com.weltario.components.magicindicator.ColorFlipPagerTitleView;
import com.weltario.components.magicindicator.MagicIndicator;
import com.weltario.components.magicindicator.ViewPagerHelper;
import com.weltario.components.magicindicator.buildins.commonnavigator.CommonNavigator;
import com.weltario.components.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import com.weltario.components.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import com.weltario.components.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import com.weltario.components.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import com.weltario.components.magicindicator.buildins.commonnavigator.titles.badge.BadgeAnchor;
import com.weltario.components.magicindicator.buildins.commonnavigator.titles.badge.BadgePagerTitleView;
import com.weltario.components.magicindicator.buildins.commonnavigator.titles.badge.BadgeRule;
import com.weltario.components.DensityUtils;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.AddConcernActivity;
import com.weltario.miaomubao.activity.CreateGroupActivity;
import com.weltario.miaomubao.activity.QRCodeCaptureActivity;
import com.weltario.miaomubao.activity.SearchGroupActivity;
import com.weltario.miaomubao.activity.SendMyStateActivity;
import com.weltario.miaomubao.interfaces.ScrollOffsetListener;
import com.weltario.miaomubao.service.ObservableData;
import com.weltario.miaomubao.service.CountListener;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.BaseFragment;
import com.weltario.miaomubao.utils.title.StatusBarHelper;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

public class CommunityFragment extends BaseFragment implements CountListener, Observer {
	private ViewPager viewPager;
	/**
	 * Time in milliseconds of the last accepted jump-to-first-tab message; starting at 0 means the
	 * first message passes the one-second check.
	 */
	private Long lastUpdateTime = 0L;
	/**
	 * Both paths that open SendMyStateActivity, the send button and the popup menu item, use this
	 * same request code.
	 */
	private final int REQUEST_CODE = 0x13D;
	private CommonNavigator navigator = null;
	private ObservableData observableData = null;
	private ImageView sendButton;
	private MeunPopup menuPopup = null;
	private Boolean canShowSendButton;
	/**
	 * The chained assignment starts both flags as true. They gate the animations so only one hide
	 * or one show runs at a time: a hide clears canHideSendButton and sets canShowSendButton when
	 * it ends, and a show does the reverse.
	 */
	private Boolean canHideSendButton = canShowSendButton = true;
	private enum CollapsingToolbarLayoutState {EXPANDED, COLLAPSED, INTERNEDIATE}
	/**
	 * Stays null until the app bar reports its first offset, so onPageSelected treats that case as
	 * not collapsed and shows the button.
	 */
	private CollapsingToolbarLayoutState collapsingState = null;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_community;
	}

	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The shared instance keeps a reference to this observer until onDestroy deletes it.
		observableData = ObservableData.getInstance();
		observableData.addObserver(this);
		int state = StatusBarHelper.getStatusBarHeight(activity);
		// On API 21 and above the toolbar's height is set to the status bar height read just
		// above.
		if (Build.VERSION.SDK_INT >= 21) {
			Toolbar toolbar = findViewById(R.id.mToolbar);
			ViewGroup.LayoutParams params = toolbar.getLayoutParams();
			params.height = state;
			toolbar.setLayoutParams(params);
		}
		RelativeLayout rlSearch = findViewById(R.id.rl_search);
		RelativeLayout rlAdd = findViewById(R.id.Rl_add);
		rlSearch.setOnClickListener(this);
		rlAdd.setOnClickListener(this);

		sendButton = findViewById(R.id.iv_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivityForResult(new Intent(activity, SendMyStateActivity.class),REQUEST_CODE);
				activity.overridePendingTransition(R.anim.activity_int,R.anim.activity_out);
			}
		});

		viewPager = findViewById(R.id.viewPager);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// The button belongs to the first page only. When the bar is collapsed, the button
				// reappears only if canHideSendButton is still true, meaning no hide animation has
				// started since the last show. Every other page hides it.
				if (position == 0) {
					if (collapsingState == CollapsingToolbarLayoutState.COLLAPSED) {
						if (canHideSendButton) {
							sendButton.setVisibility(View.VISIBLE);
						}
						else {
							sendButton.setVisibility(View.GONE);
						}
					}
					else {
						sendButton.setVisibility(View.VISIBLE);
					}
				}
				else {
					sendButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// initIndicator binds the tab strip to viewPager, so viewPager must be looked up before
		// this runs.
		initAppBar();
		initIndicator();
		CommunityFragmentPagerAdapter adapter = new CommunityFragmentPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(adapter);
		// A limit of 4 is more than the 3 neighbours four pages need, so every tab stays attached
		// once created.
		viewPager.setOffscreenPageLimit(4);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Each page is cached in a field, so repeated getItem calls for one position return the same
	 * instance.
	 */
	public class CommunityFragmentPagerAdapter extends FragmentPagerAdapter {
		private FriendsCircleFragment friendsCircleFragment = null;
		private NewGroundFragment hotFragment = null;
		private NewGroundFragment rankFragment = null;
		private NewGroundFragment myGroupFragment = null;

		public CommunityFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					if (friendsCircleFragment == null) {
						friendsCircleFragment = new FriendsCircleFragment();
					}
					// The callback is set again on every getItem call, so the first tab's scroll
					// direction always drives toggleSendButton.
					friendsCircleFragment.setScrollCallback(new ScrollOffsetListener() {
						@Override
						public void onScrollDirection(int dy) {
							toggleSendButton(dy);
						}
					});
					return friendsCircleFragment;
				case 1:
				// default shares the case 1 branch, so any position outside 0 to 3 gets the hot
				// page.
				default:
					if (hotFragment == null) {
						// Positions 1 to 3 reuse NewGroundFragment, each built with a different
						// argument: 100, 200 or 300.
						hotFragment = new NewGroundFragment().newInstance(100);
					}
					return hotFragment;
				case 2:
					if (rankFragment == null) {
						rankFragment = new NewGroundFragment().newInstance(200);
					}
					return rankFragment;
				case 3:
					if (myGroupFragment == null) {
						myGroupFragment = new NewGroundFragment().newInstance(300);
					}
					return myGroupFragment;
			}
		}

		@Override
		public int getCount() {
			// This must match the navigator's getCount and the four titles in initIndicator.
			return 4;
		}
	}

	/**
	 * A positive dy hides the button with translate_up, and a negative dy shows it with
	 * translate_down. A dy of 0 does nothing. Take two quick calls with dy = 5. The first clears
	 * canHideSendButton and starts the animation. The second still sees VISIBLE, because
	 * visibility only changes when the animation ends, but the cleared flag stops a second
	 * animation.
	 */
	private void toggleSendButton(int dy) {
		if (dy > 0) {
			if (sendButton.getVisibility() == View.VISIBLE) {
				if (canHideSendButton) {
					canHideSendButton = false;
					final Animation a = AnimationUtils.loadAnimation(activity, R.anim.translate_up);
					sendButton.startAnimation(a);
					a.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The view is hidden only once the slide finishes, so it stays visible
							// while it moves.
							sendButton.setVisibility(View.GONE);
							canShowSendButton = true;
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});
				}
			}
		}
		else if (dy < 0) {
			// A show starts only from GONE and while canShowSendButton is true, and that flag is
			// set when a hide finishes or the bar becomes expanded.
			if (sendButton.getVisibility() == View.GONE) {
				if (canShowSendButton) {
					canShowSendButton = false;
					final Animation a = AnimationUtils.loadAnimation(activity, R.anim.translate_down);
					sendButton.startAnimation(a);
					a.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							sendButton.setVisibility(View.VISIBLE);
							canHideSendButton = true;
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});
				}
			}
		}
	}

	protected void initListener() {

	}

	protected void initData() {
		// init(activity) returns the manager so the listener can be added in the same chain, and
		// onDestroy removes it.
		UserCountManager.getInstance().init(activity).addListener(this);
	}

	protected void initBasic(Bundle savedInstanceState) {

	}

	private void initAppBar() {
		AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
		final RelativeLayout titleLayout = findViewById(R.id.Rl_title);
		appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
				// An offset of 0 means fully expanded. Each branch acts only when the state
				// changes, so repeated offsets within one state do nothing.
				if (i == 0) {
					if (collapsingState != CollapsingToolbarLayoutState.EXPANDED) {
						collapsingState = CollapsingToolbarLayoutState.EXPANDED;
						if (viewPager.getCurrentItem() == 0) {
							sendButton.setVisibility(View.VISIBLE);
						}
						// Expanding lets the next downward scroll hide the button but blocks a
						// show until a hide has finished.
						canHideSendButton = true;
						canShowSendButton = false;
						titleLayout.setVisibility(View.VISIBLE);
					}
				}
				else if (Math.abs(i) >= appBarLayout.getTotalScrollRange()) {
					if (collapsingState != CollapsingToolbarLayoutState.COLLAPSED) {
						collapsingState = CollapsingToolbarLayoutState.COLLAPSED;
						titleLayout.setVisibility(View.INVISIBLE);
					}
				}
				else {
					if (collapsingState != CollapsingToolbarLayoutState.INTERNEDIATE) {
						// The title comes back only when leaving the collapsed state. Moving from
						// expanded to intermediate leaves it as it was.
						if (collapsingState == CollapsingToolbarLayoutState.COLLAPSED) {
							titleLayout.setVisibility(View.VISIBLE);
						}
						collapsingState = CollapsingToolbarLayoutState.INTERNEDIATE;
					}
				}
			}
		});
	}

	private void initIndicator() {
		navigator = new CommonNavigator(activity);
		// Adjust mode spreads the four titles across the strip's width.
		navigator.setAdjustMode(true);
		navigator.setAdapter(new CommonNavigatorAdapter() {
			@Override
			public int getCount() {
				return 4;
			}

			@Override
			public IPagerIndicator getIndicator(Context context) {
				LinePagerIndicator indicator = new LinePagerIndicator(context);
				indicator.setMode(2);
				indicator.setLineHeight(activity.getResources().getDimension(R.dimen.x4));
				indicator.setLineWidth(activity.getResources().getDimension(R.dimen.x44));
				indicator.setRoundRadius(activity.getResources().getDimension(R.dimen.x2));
				indicator.setColors(activity.getResources().getColor(R.color.color_ffffff));
				indicator.setYOffset(activity.getResources().getDimension(R.dimen.x16));
				return indicator;
			}

			@Override
			public IPagerTitleView getTitleView(Context context, final int position) {
				ColorFlipPagerTitleView title = new ColorFlipPagerTitleView(context);
				switch (position) {
					case 0:
						title.setText("苗友圈");
						break;
					case 1:
						title.setText("热帖");
						break;
					case 2:
						title.setText("小组排行");
						break;
					case 3:
						title.setText("我的小组");
						break;
				}

				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.x32));
				title.setNormalColor(activity.getResources().getColor(R.color.color_ffffff));
				// Normal and selected colours are the same, so a title's colour does not change
				// when its tab is selected.
				title.setSelectedColor(activity.getResources().getColor(R.color.color_ffffff));
				title.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// position is final, so each title's click handler keeps its own tab
						// index.
						viewPager.setCurrentItem(position);
					}
				});

				BadgePagerTitleView badgePagerTitleView = new BadgePagerTitleView(context);
				badgePagerTitleView.setInnerPagerTitleView(title);
				// Only the first tab gets a badge. It starts hidden with empty text, and onUpdated
				// later decides whether it shows.
				if (position == 0) {
					TextView badgeTextView = (TextView) LayoutInflater.from(context).inflate(R.layout.badge_layout, null);
					badgeTextView.setText("");
					badgePagerTitleView.setBadgeView(badgeTextView);
					badgePagerTitleView.setXBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_RIGHT, -DensityUtils.dip2px(context, 0.0)));
					badgePagerTitleView.setYBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_TOP, -1));
					// With auto-cancel off, selecting the tab does not clear the badge; only
					// onUpdated changes it.
					badgePagerTitleView.setAutoCancelBadge(false);
					badgeTextView.setVisibility(View.GONE);
				}
				return badgePagerTitleView;
			}
		});
		MagicIndicator circleTab = findViewById(R.id.tab_title);
		circleTab.setNavigator(navigator);
		ViewPagerHelper.bind(circleTab, viewPager);
		viewPager.setCurrentItem(0);
	}

	@Override
	protected boolean isImmersionBarEnabled() {
		return true;
	}

	/**
	 * The argument is cast to Message, so any other argument type throws ClassCastException. Only
	 * what == 1 is handled.
	 */
	public void update(Observable o, Object arg) {
		Message msg = (Message) arg;
		Long currentTime;
		switch (msg.what) {
			case 1:
				currentTime = Calendar.getInstance().getTimeInMillis();
				// Messages closer than one second are ignored. For example, accepted at 10000 ms,
				// a message at 10800 gives 800, which is not over 1000, so it is dropped; one at
				// 11200 gives 1200 and is accepted.
				if (currentTime - lastUpdateTime > 1000l) {
					lastUpdateTime = currentTime;
					if (viewPager.getCurrentItem() != 0) {
						viewPager.setCurrentItem(0);
					}
				}
				break;

		}
	}

	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
			case R.id.rl_search:
				startActivity(new Intent(activity, SearchGroupActivity.class));
				break;

			case R.id.Rl_add:
				// A new popup is built on each click. The field lets the item listener reach it
				// and dismiss it after any item, including ids outside the four cases.
				menuPopup = new MeunPopup(activity, new MeunPopup.MenuItemClickListener() {
					public void onClick(View view) {
						switch (view.getId()) {
							case R.id.Rl_add_friend:
								startActivity(new Intent(activity, AddConcernActivity.class));
								break;
							case R.id.Rl_scan:
								startActivity(new Intent(activity, QRCodeCaptureActivity.class));
								break;
							case R.id.Rl_send_dynamic:
								startActivityForResult(new Intent(activity, SendMyStateActivity.class),REQUEST_CODE);
								activity.overridePendingTransition(R.anim.activity_int,R.anim.activity_out);
								break;
							case R.id.Rl_create_group:
								startActivity(new Intent(activity, CreateGroupActivity.class));
								break;
						}
						menuPopup.dismiss();
					}
				});
				menuPopup.showPopupWindow(view);
				break;
		}
	}

	@Override
	public void onUpdated() {
		// Count updates can arrive before initIndicator has built the navigator, so the method
		// returns early instead of dereferencing null.
		if (navigator == null) {
			return;
		}
		// The cast relies on getTitleView wrapping every title, including position 0, in a
		// BadgePagerTitleView.
		BadgePagerTitleView title = (BadgePagerTitleView) navigator.getPagerTitleView(0);
		View badge = title.getBadgeView();
		if (badge != null) {
			// The badge shows while the count under countKeys[5] is positive. INVISIBLE hides it
			// but keeps its layout space.
			if (UserCountManager.getInstance().getCount(UserCountManager.countKeys[5]) > 0) {
				badge.setVisibility(View.VISIBLE);
			} else {
				badge.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// observableData is only set in onViewCreated, so this line depends on that having run.
		observableData.deleteObserver(this);
		UserCountManager.getInstance().removeListener(this);
	}

}
