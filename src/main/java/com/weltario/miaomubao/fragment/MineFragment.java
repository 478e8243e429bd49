/*
 * Shows the signed-in user's profile tab and routes each tapped row to its screen. initBasic fills
 * the shared user and userInfo objects from the SharedPrefsUtil cache. After that, each onResume
 * and each pull-to-refresh requests /user, merges the reply into the same user object, saves it
 * back and redraws the views. A failed request redraws from the cached data instead. initData
 * registers the fragment with the UserCountManager singleton so onUpdated can re-check the
 * purchase and entrust red dots, and onDestroy removes that registration. A prompt to complete the
 * account is shown or hidden from flags kept in a preferences file named after the user id, and
 * the prompt's delete icon sets one of those flags.
 */
package com.weltario.miaomubao.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.gyf.immersionbar.ImmersionBar;
import com.weltario.components.DuPointer;
import com.weltario.components.MyScrollView;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.CompleteAccountActivity;
import com.weltario.miaomubao.activity.CompleteContactMessageActivity;
import com.weltario.miaomubao.activity.EnterprisePhoto2Activity;
import com.weltario.miaomubao.activity.HistoryTradeActivity;
import com.weltario.miaomubao.activity.MyAuthorizeActivity;
import com.weltario.miaomubao.activity.MyCollectionActivity;
import com.weltario.miaomubao.activity.MyCreatedEventActivity;
import com.weltario.miaomubao.activity.MyIdentificationActivity;
import com.weltario.miaomubao.activity.MyJoinedEventActivity;
import com.weltario.miaomubao.activity.MyNurseryActivity;
import com.weltario.miaomubao.activity.MyPurchaseProjectActivity;
import com.weltario.miaomubao.activity.MyQRCodeActivity;
import com.weltario.miaomubao.activity.MyScoreActivity;
import com.weltario.miaomubao.activity.MySupplyActivity;
import com.weltario.miaomubao.activity.OtherUserHomeActivity;
import com.weltario.miaomubao.activity.SettingActivity;
import com.weltario.miaomubao.activity.UserInfosActivity;
import com.weltario.miaomubao.activity.UserStateActivity;
import com.weltario.miaomubao.activity.WatchMeUsersActivity;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.BitmapCache;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.models.XUserInfo;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.widget.pub.ShareTools;
import com.weltario.miaomubao.service.CountListener;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.BaseFragment;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener;

import org.json.JSONObject;

public class MineFragment extends BaseFragment implements CountListener {
    /**
     * Shared by the settings row and the edit-profile row. onActivityResult matches it to redraw
     * the views only when the returned result code is 351.
     */
    private final int requestCode = 33;
    /**
     * A single instance that is changed in place: loadObject fills it from the cache,
     * updateFromJson merges server data into it, and click handlers pass it as an extra.
     */
    private final XUser user = new XUser();
    private XUserInfo userInfo = new XUserInfo();
    private TextView nameText;
    private TextView signText, stateText, watchMeText, watchText, scoreText;
    private RoundedImageView headImage;
    private ShareTools shareTools;
    private RelativeLayout completeDataLayout;
    private ImageView completeDataDeleteIcon;
    private RelativeLayout eventApplyLayout;
    /**
     * Copied from the cache once in initBasic and not refreshed by loadUserFromServer. The
     * complete-data click therefore routes on the nickname the fragment started with.
     */
    private String nickname, familyName, telephone;
    /**
     * Red dots shown when UserCountManager reports a positive count for their key; see
     * refreshRedDots.
     */
    private DuPointer purchaseDot, entrustDot;
    private SmartRefreshLayout refreshLayout;
    private Toolbar titleToolbar;
    private Toolbar toolbar;
    private MyScrollView scrollView;

    @Override
    protected boolean isImmersionBarEnabled() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine;
    }

    /**
     * Counts are turned into text by concatenating with an empty string, and the score gets a 积分
     * suffix. Share content is built only while getShareContent() is null, so the first call fixes
     * the profile URL, title and thumbnail for this ShareTools instance. The event-apply row is
     * only ever made visible here when cer_recommend is 1; nothing in this class hides it again.
     */
    private void fillUserViews() {
        if (null != user) {
            imageLoader.displayImage(user.getAvatar(), headImage, AppConstants.meHeadOptions);
            signText.setText(user.getSignature());
            nameText.setText(user.getNickname());
            stateText.setText(user.getDiscovers_count() + "");
            watchText.setText(user.getFolloweds_count() + "");
            watchMeText.setText(user.getBeingfolloweds_count() + "");
            scoreText.setText(user.getScore()+"积分");
            // The thumbnail comes from BitmapCache, keyed by the URL that ToastUtils.getImageUrl
            // derives from the avatar.
            Bitmap icon = BitmapCache.getBitmap(ToastUtils.getImageUrl(user.getAvatar()));
            if (shareTools.getShareContent() == null) {
                shareTools.initShareContent(ApiRequestParams.userProfileUrl(user.getUserid()), user.getNickname(), "苗木宝-打造永不落幕的苗交会", null);
                shareTools.setWXThumbImage(icon);
            }
            if (user.getCer_recommend() == 1) {
                eventApplyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The toolbar's settings button starts SettingActivity without a request code, so
     * onActivityResult does not redraw after it, unlike the Rl_set row.
     */
    @Override
    protected void onSettingClick(View view) {
        startActivity(new Intent(activity, SettingActivity.class));
    }

    /**
     * 填充补充用户信息提示
     */
    private void updateCompleteDataPrompt() {
        // Prompt state is kept in a preferences file named after the user id, so each account on
        // the device has its own dismissal flag and the version code MainActivity last checked.
        SharedPreferences sp = activity.getSharedPreferences(user.getUserid() + "", Context.MODE_PRIVATE);
        // The current user's phone and nickname, as last saved.
        String phone = user.getTelephone();
        String nickName = user.getNickname();
        // A missing key reads as 0, so a user with no stored code counts as older than any build
        // with a positive versionCode.
        int code = sp.getInt("USER_CHECK_INFO_CODE", 0);
        boolean notThisTime = sp.getBoolean("USER_CHECK_NOT_THIS_TIME", false);
        // Example with no phone and a non-masked nickname: stored code 12, build 12, dismissed
        // gives (false || false), so the prompt stays hidden. Stored code 0, build 12 gives true,
        // so it shows even after dismissal.
        int appVersionCode = ToastUtils.getPackageInfo(activity).versionCode;

        // The prompt shows if the nickname is still the masked default, or if the user has no phone
        // and either the stored code is older than this build or the user has not dismissed it.
        // Since && binds tighter than ||, a masked nickname shows it even after dismissal or with
        // a phone bound.
        if (TextUtil.isMaskedPhone(nickName)                                        //是否默认昵称，如果是默认昵称，则提示补充用户信息
                || TextUtils.isEmpty(phone) && (code < appVersionCode || !notThisTime)) { //是否绑定手机，如果没绑定则提示补充
            // The method only ever makes the prompt visible; the delete icon in onClick is what
            // hides it.
            completeDataLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up pull-to-refresh to reload the profile and the red dots. Loading more is enabled and
     * then disabled at once, so it ends up off, and onLoadMore only closes the footer.
     */
    private void initRefreshLayout() {
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setHeaderTriggerRate(0.5f);
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setEnableLoadMore(false);
        // While a refresh or load runs, the content beneath does not take touches.
        refreshLayout.setDisableContentWhenLoading(true);
        refreshLayout.setDisableContentWhenRefresh(true);
        refreshLayout.setOnMultiPurposeListener(new SimpleMultiPurposeListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // The request is started here, but finishRefresh below is called without waiting
                // for its callback, so the header closes while the views still show older data.
                loadUserFromServer();
                refreshRedDots();
                MineFragment.this.refreshLayout.finishRefresh();
            }

            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                MineFragment.this.refreshLayout.finishLoadMore();
            }
        });
    }

    /**
     * Looks up the views, loads the cached user before anything reads it, and sets up the title
     * bars. initListener and updateCompleteDataPrompt use the views and the user id set here, so
     * this must run before them.
     */
    @Override
    protected void initBasic(Bundle savedInstanceState) {
        stateText = findViewById(R.id.tv_my_state);
        watchText = findViewById(R.id.tv_my_watch);
        watchMeText = findViewById(R.id.tv_watch_me);
        scoreText = findViewById(R.id.tv_my_score);

        purchaseDot = findViewById(R.id.dp_has_purchase);
        entrustDot = findViewById(R.id.dp_has_entrust);
        eventApplyLayout = findViewById(R.id.ll_event_apply);
        nameText = findViewById(R.id.tv_user_name);
        signText = findViewById(R.id.tv_sign);
        headImage = findViewById(R.id.siv_user_head);
        completeDataLayout = findViewById(R.id.ll_mine_complete_data);
        completeDataDeleteIcon = findViewById(R.id.iv_mine_complete_data_delete);

        //获取用户信息
        SharedPrefsUtil.loadObject(activity, user);
        nickname = user.getNickname();
        //获取用户扩展信息
        SharedPrefsUtil.loadObject(activity, userInfo);
        familyName = userInfo.getFamily_name();
        telephone = userInfo.getTelephone();
        scrollView = findViewById(R.id.sv_lay);
        View view = findViewById(R.id.iv_qrcode);
        View view1 = findViewById(R.id.iv_arrow_right);
        // The QR icon is hidden but still gets the click listener; the visible right arrow opens
        // the same QR screen.
        view.setVisibility(View.GONE);
        view.setOnClickListener(this);
        view1.setVisibility(View.VISIBLE);
        view1.setOnClickListener(this);
        shareTools = new ShareTools(activity);
        titleToolbar = findViewById(R.id.rl_title);
        toolbar = findViewById(R.id.toolbar);
        setSetting1("设置", 0);
        setTitleBar("我的");
        TextView setting = findViewById(R.id.tv_setting1);
        setting.setTextColor(activity.getResources().getColor(R.color.color_ffffff));
        setting.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.x28));
        ((TextView) findViewById(R.id.tv_title)).setTextColor(getResources().getColor(R.color.color_ffffff));
        // Lets ImmersionBar adjust the collapsed toolbar for the status bar, since the fragment
        // draws beneath it.
        ImmersionBar.setTitleBar(getActivity(), toolbar);
        // Fades the large title bar as the content scrolls and swaps in the compact toolbar
        // halfway. Example with height 100: at scrollY 30 alpha is 0.3, so the title bar shows at
        // 0.7 and the toolbar stays gone. At scrollY 60 alpha is 0.6, the title bar drops to 0.4
        // and the toolbar appears.
        scrollView.setOnScrollListener(new MyScrollView.ScrollListener() {
            @Override
            public void onScrolled(int scrollY) {
                int height = titleToolbar.getHeight();
                float alpha = scrollY*1.0f/height;
                Log.e("scroll","height="+height);
                Log.e("scroll","alpha="+alpha);
                titleToolbar.setAlpha(1 - alpha);
                if (alpha>=0.5) {
                    toolbar.setVisibility(View.VISIBLE);
                } else {
                    toolbar.setVisibility(View.GONE);
                }
            }
        });
        initRefreshLayout();
    }

    /**
     * init(activity) returns the manager, and the fragment registers for count changes here. The
     * prompt check relies on the user id that was loaded from the cache in initBasic.
     */
    @Override
    protected void initData() {
        UserCountManager manager = UserCountManager.getInstance();
        manager.init(activity).addListener(this);
        updateCompleteDataPrompt();
    }

    /**
     * Every row uses this fragment as its click handler. completeDataLayout and
     * completeDataDeleteIcon must already be set by initBasic.
     */
    @Override
    protected void initListener() {
        findViewById(R.id.ll_users).setOnClickListener(this);
        findViewById(R.id.ll_edit_profile).setOnClickListener(this);
        findViewById(R.id.ll_my_identification).setOnClickListener(this);
        findViewById(R.id.ll_my_fields).setOnClickListener(this);
        findViewById(R.id.ll_my_state).setOnClickListener(this);
        findViewById(R.id.ll_my_watch).setOnClickListener(this);
        findViewById(R.id.ll_watch_me).setOnClickListener(this);
        findViewById(R.id.ll_my_supply).setOnClickListener(this);
        findViewById(R.id.ll_my_collection).setOnClickListener(this);
        findViewById(R.id.ll_my_events).setOnClickListener(this);
        findViewById(R.id.ll_event_apply).setOnClickListener(this);
        findViewById(R.id.ll_my_integration).setOnClickListener(this);
        findViewById(R.id.ll_historical_trade).setOnClickListener(this);
        findViewById(R.id.ll_my_procurement).setOnClickListener(this);
        findViewById(R.id.ll_my_delegation).setOnClickListener(this);
        findViewById(R.id.ll_my_qr_code).setOnClickListener(this);
        findViewById(R.id.ll_mine_photo).setOnClickListener(this);
        findViewById(R.id.Rl_set).setOnClickListener(this);
        completeDataLayout.setOnClickListener(this);
        completeDataDeleteIcon.setOnClickListener(this);
    }

    /**
     * UserCountManager callback: re-reads both counts and updates the dots.
     */
    @Override
    public void onUpdated() {
        refreshRedDots();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode && resultCode == 351) {
            fillUserViews();
        }
    }

    /**
     * The settings and edit-profile rows use startActivityForResult so that a 351 result redraws
     * the profile. super.onClick runs after the switch for every view, handled or not.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.Rl_set:
                startActivityForResult(new Intent(activity, SettingActivity.class), requestCode);
                break;
            case R.id.iv_qrcode:
            case R.id.iv_arrow_right:
                Intent intent = new Intent(activity, MyQRCodeActivity.class);
                // Passes the whole current user object, as last loaded, to the QR screen.
                intent.putExtra("myUser", user);
                startActivity(intent);
                break;
            case R.id.ll_edit_profile:                                                  //编辑信息
                startActivityForResult(new Intent(activity, UserInfosActivity.class), requestCode);
                break;
            case R.id.ll_historical_trade:                                              //交易记录
                startActivity(new Intent(activity, HistoryTradeActivity.class));
                break;
            case R.id.ll_my_supply:                                                     //我的供应
                startActivity(new Intent(activity, MySupplyActivity.class));
                break;
            case R.id.ll_my_procurement:                                                //我的采购
                startActivity(new Intent(activity, MyPurchaseProjectActivity.class));
                break;
            case R.id.ll_my_delegation:                                                 //我的委托
                startActivity(new Intent(activity, MyAuthorizeActivity.class));
                break;
            case R.id.ll_my_integration:                                                //我的积分
                startActivity(new Intent(activity, MyScoreActivity.class));
                break;
            case R.id.ll_my_identification:                                             //我的认证
                startActivity(new Intent(activity, MyIdentificationActivity.class));
                break;
            case R.id.ll_users:                                                         //个人中心
                startActivity(new Intent(activity, OtherUserHomeActivity.class).putExtra("USER_INFO", user));
                break;
            case R.id.ll_my_fields:                                                     //我的苗圃
                startActivity(new Intent(activity, MyNurseryActivity.class));
                break;
            case R.id.ll_my_state:                                                      //我的动态
                startActivity(new Intent(activity, UserStateActivity.class));
                break;
            case R.id.ll_my_watch:                                                      //我的关注
                // The same list screen is reused: 1 opens the users this user follows and 0 opens
                // the users following them.
                startActivity(new Intent(activity, WatchMeUsersActivity.class).putExtra("what_list_zero_or_one", 1));
                break;
            case R.id.ll_watch_me:                                                      //关注我的
                startActivity(new Intent(activity, WatchMeUsersActivity.class).putExtra("what_list_zero_or_one", 0));
                break;
            case R.id.ll_my_collection:                                                 //我的收藏
                startActivity(new Intent(activity, MyCollectionActivity.class));
                break;
            case R.id.ll_my_events:                                                     //参与的活动
                startActivity(new Intent(activity, MyJoinedEventActivity.class));
                break;
            case R.id.ll_event_apply:                                                   //发起的活动
                startActivity(new Intent(activity, MyCreatedEventActivity.class));
                break;
            case R.id.ll_mine_complete_data:
                // Uses the nickname field captured in initBasic, not the value loaded from the
                // server.
                if (TextUtil.isMaskedPhone(nickname)) {                                 //是否默认姓名
                    //手机号码验证
                    startActivity(new Intent(activity, CompleteAccountActivity.class));
                } else {
                    //跳转到基础信息（补充用户信息）
                    startActivity(new Intent(activity, CompleteContactMessageActivity.class));
                }
                break;
            case R.id.iv_mine_complete_data_delete:
                // Writes to the same per-user preferences file that updateCompleteDataPrompt
                // reads. apply() saves in the background, and the prompt is hidden at once.
                SharedPreferences sp = activity.getSharedPreferences(user.getUserid() + "", Context.MODE_PRIVATE);
                sp.edit().putBoolean("USER_CHECK_NOT_THIS_TIME", true).apply();
                completeDataLayout.setVisibility(View.GONE);
                break;
            case R.id.ll_my_qr_code:
                startActivity(new Intent(activity, MyQRCodeActivity.class)
                        .putExtra("myUser", user)
                );
                break;
            case R.id.ll_mine_photo:
                startActivity(new Intent(activity, EnterprisePhoto2Activity.class));
                break;
            default:
                break;
        }
        super.onClick(v);
    }

    /**
     * Undoes the addListener from initData, so the singleton manager no longer calls back into a
     * destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        UserCountManager manager = UserCountManager.getInstance();
        manager.removeListener(this);
    }

    /**
     * Reloads on every return to this tab, including after the edit and settings screens close.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadUserFromServer();                               //网络获取用户信息
        refreshRedDots();
    }

    /**
     * 从服务器加载用户信息
     */
    public void loadUserFromServer() {
        String url = ApiRequestParams.apiUrl("/user");
        presenter.get(activity, url, null, new EmptyCallback() {

            @Override
            public void onFailure(int statusCode, String error) {
                if (activity == null) {               //activity引用为空证明fragment与Activity取消依附
                    return;
                }
                fillUserViews();
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                if (activity == null) {               //activity引用为空证明fragment与Activity取消依附
                    return;
                }
                // If the body does not parse as JSON, the method returns without merging, saving
                // or redrawing.
                JSONObject jsonObject = JsonUtils.parseJSONObject(content);
                if (jsonObject == null) {
                    return;
                }
                JSONObject userJson = JsonUtils.getJsonObject(jsonObject, "user");
                // Merges into the shared instance and then persists it, so the next initBasic
                // starts from this copy. The completion prompt is not re-checked here.
                user.updateFromJson(userJson);
                SharedPrefsUtil.saveObject(activity, user);
                fillUserViews();
            }
        });
    }

    /**
     * 刷新小红点数据
     */
    public void refreshRedDots() {
        int historyCount = UserCountManager.getInstance().init(activity).getCount(UserCountManager.countKeys[3]);
        int purchasingCount = UserCountManager.getInstance().getCount(UserCountManager.countKeys[2]);
        if (historyCount > 0) {
            entrustDot.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the dot's space in the layout, so the row does not shift when it
            // toggles.
            entrustDot.setVisibility(View.INVISIBLE);
        }
        if (purchasingCount > 0) {
            purchaseDot.setVisibility(View.VISIBLE);
        } else {
            purchaseDot.setVisibility(View.INVISIBLE);
        }
    }
}
