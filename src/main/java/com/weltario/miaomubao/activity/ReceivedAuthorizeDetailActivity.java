/*
 * Shows one received entrust record and lets the user accept it, message or phone its creator,
 * view its images or report it. initBasic takes the Authorize passed in the intent, keeps its sid,
 * finds the views and wires the image banner and the scroll-driven title bar; initListener then
 * runs loadAuthorize, which replaces that copy with the server's version. refreshViews is the
 * single routine that pushes the current authorize into every view, and it runs after each load
 * and after a successful accept. The first action button is shared: it sends the accept request
 * while the record is unaccepted and opens a chat once it is accepted.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gyf.immersionbar.ImmersionBar;
import com.weltario.components.MyScrollView;
import com.weltario.components.banner.BannerAdapter;
import com.weltario.components.banner.DUBanner;
import com.weltario.miaomubao.MyApp;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Authorize;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans._Province;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.widget.pub.MorePopTools;
import com.weltario.miaomubao.widget.pub.UserInfoLayout;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.PhoneUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReceivedAuthorizeDetailActivity extends BaseActivity implements MorePopTools.OnPopClick{

    private ImageView backButton,moreButton;
    private TextView acceptButton,phoneButton,percentText,dateText,priceUnitText;
    private RelativeLayout titleLayout;
    private TextView plantName,plantAddress,plantCount,plantPrice,plantRemark,plantState;

    //胸径
    private View chestLayout;
    private TextView chestText;
    //高度
    private View heightLayout;
    private TextView heightText;
    //冠幅
    private View crownLayout;
    private TextView crownText;
    //地径
    private View groundLayout;
    private TextView groundText;
    //苗木状况
    private View stateLayout;
    //备注
    private View remarkLayout;
    //分割线
    private View chestLine,heightLine,crownLine,groundLine,stateLine,lineStart,lineStop;

    private SwipeRefreshLayout refreshLayout;
    private LinearLayout createUserLayout;
    private UserInfoLayout userInfoLayout;
    private MyScrollView scrollView;

    private MorePopTools morePopTools;

    private DUBanner banner;
    private BannerAdapter<Media_> mediaAdapter;
    private List<Media_> mediaList = new ArrayList<>();
    private Authorize authorize;
    /**
     * Filled from the intent's Authorize in initBasic and reused for every reload, so
     * pull-to-refresh always asks for the same record even after authorize has been replaced.
     */
    private String authorizeSid = "";

    /** 立即接受*/
    private void acceptEntrust() {
        if(authorize == null) return;
        // A countdown of zero or less means the record has expired, so no request is sent and
        // nothing is shown. refreshViews greys the button in that case, but the click still
        // reaches here, so this check is what actually blocks the accept.
        int countdown = authorize.calculateValid();
        if(countdown <= 0){
            return;
        }
        String url = ApiRequestParams.apiUrl("/entrust/accept/create");
        HttpRequest.RequestParams params = ApiRequestParams.sidOnlyParams(authorize.getSid());
        // The request carries only the record sid; the reply is judged by its message field, not
        // by the status code.
        presenter.put(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String response) {
                JSONObject object = JsonUtils.parse(response);
                String message = JsonUtils.getString(object, "message");
                // Only an exact "OK" counts as accepted; any other message, or a missing one,
                // shows the failure toast and leaves the local state unchanged.
                if("OK".equals(message)) {
                    // Setting the local accept state lets refreshViews switch to the chat and
                    // phone buttons and show the creator without another round trip.
                    authorize.setAccept_state(1);
                    setResult(1637);
                    ToastUtils.show(activity, "接受成功！可以开始询价");
                    refreshViews();
                } else {
                    ToastUtils.show(activity, "接受失败！");
                }
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
            }
        });
    }

    /**
     * Fetches the record by authorizeSid and binds it. On failure only the spinner is stopped, and
     * whatever authorize already holds stays on screen.
     */
    private void loadAuthorize() {
        String url = ApiRequestParams.apiUrl("/user/entrust");
        HttpRequest.RequestParams params = ApiRequestParams.sidParams(authorizeSid);
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String response) {
                JSONObject o = JsonUtils.parse(response);
                JSONObject object = JsonUtils.getJSONObject(o, "entrust");
                // This replaces the intent copy completely, timed against the server's "time" as the
                // lists do. The spinner is stopped before refreshViews, so an exception while
                // binding views still leaves the refresh indicator off.
                authorize = new Authorize(object, JsonUtils.getString(o, "time"));
                refreshLayout.setRefreshing(false);
                refreshViews();
            }
            @Override
            public void onFailure(int statusCode, String responseString) {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Maps a scroll ratio to the title bar look. Icon alpha is |0.5 - ratio| * 2, so the icons
     * fade out towards the middle and back in: ratio 0 gives 1 with grey icons, 0.25 gives 0.5
     * grey, 0.5 gives 0 (green, because the switch happens above 0.49), and 0.75 gives 0.5 green.
     */
    private void updateTitleAlpha(float ratio){
        if(ratio > 0.99f){
            backButton.setAlpha(1.0f);
            moreButton.setAlpha(1.0f);
            int color = Color.rgb(255,255,255);
            titleLayout.setBackgroundColor(color);
        }else{
            // The absolute value is what makes the fade symmetric around 0.5, hiding the icon swap
            // at the point where they are invisible.
            float alpha = (float)(Math.abs(0.5 - ratio) * 2);
            backButton.setAlpha(alpha);
            moreButton.setAlpha(alpha);
            if(ratio > 0.49f){
                backButton.setImageResource(R.drawable.icon_back_green);
                moreButton.setImageResource(R.drawable.icon_more_green);
            }else{
                backButton.setImageResource(R.drawable.icon_back_gray);
                moreButton.setImageResource(R.drawable.icon_more_gray);
            }
            // The background alpha grows linearly with the ratio, for example 0.6 gives (int)(255
            // * 0.6) = 153.
            int color2 = Color.argb((int)(255 * ratio),255,255,255);
            titleLayout.setBackgroundColor(color2);
        }
    }

    /**
     * Does nothing while authorize is null. Each optional row is shown together with its divider
     * only when it has a value, so rows hidden by an earlier bind come back when a reload fills
     * them.
     */
    private void refreshViews() {
        if(authorize == null) return;
        // Any nonzero accept state counts as accepted and shows the creator section.
        if(authorize.getAccept_state() == 0){
            createUserLayout.setVisibility(View.GONE);
        }else{
            createUserLayout.setVisibility(View.VISIBLE);
            userInfoLayout.updateView(authorize.getCreate_user());
        }
        //未接受
        if(authorize.getAccept_state() == 0){
            // Only the colour changes here; the button stays clickable, and acceptEntrust repeats
            // the validity check.
            if(!authorize.isValid()){
                acceptButton.setBackground(getResources().getDrawable(R.drawable.gray_r4));
            }else{
                acceptButton.setBackground(getResources().getDrawable(R.drawable.green_r4));
            }
            acceptButton.setText("立即接受");
            phoneButton.setVisibility(View.GONE);
        }else{
            acceptButton.setText("私信询价");
            phoneButton.setVisibility(View.VISIBLE);
            phoneButton.setText("电话询价");
            acceptButton.setBackground(getResources().getDrawable(R.drawable.main_left_r4));
            phoneButton.setBackground(getResources().getDrawable(R.drawable.ffa21c_right_r4));
        }

        // The adapter holds this same list instance, so it is refilled in place and then the
        // adapter is notified.
        mediaList.clear();
        mediaList.addAll(authorize.getMediaList());
        mediaAdapter.notifyDataChanged();

        plantName.setText(authorize.getPlant_name());
        plantAddress.setText(_Province.getAbsCity2(authorize.getProvince(), authorize.getCity()));
        plantCount.setText(authorize.getQuantity() + authorize.getUnit());
        percentText.setText(authorize.getCommission() + "%");

        double price = authorize.getPrice();
        // The price is divided by 100 before formatting, so 12345 goes to priceFormat as 123.45. A
        // price of zero or less leaves the text as it was.
        if(price > 0){
            plantPrice.setText(AppConstants.priceFormat.format(price / 100.0));
        }
        dateText.setText(ToastUtils.formatDate(authorize.getDeliver_time()));
        priceUnitText.setText("元/"+authorize.getUnit());

        // Each size is divided by 10 before formatting with a centimetre suffix, for example a
        // crown value of 125 goes to integerFormat as 12.5.
        double crown = authorize.getCrown_range();
        double chest = authorize.getChest_diameter();
        double height = authorize.getHeight();
        double ground = authorize.getGround_diameter();
        // Becomes false as soon as any optional row (size, plant state or remark) is shown, and
        // decides whether the outer divider lines appear.
        boolean isEmpty = true;
        if(crown > 0){
            crownText.setText(AppConstants.integerFormat.format(crown / 10.0) + "厘米");
            crownLayout.setVisibility(View.VISIBLE);
            crownLine.setVisibility(View.VISIBLE);
            isEmpty = false;
        }else{
            crownLayout.setVisibility(View.GONE);
            crownLine.setVisibility(View.GONE);
        }
        if(chest > 0){
            chestText.setText(AppConstants.integerFormat.format(chest / 10.0) + "厘米");
            chestLayout.setVisibility(View.VISIBLE);
            chestLine.setVisibility(View.VISIBLE);
            isEmpty = false;
        }else{
            chestLayout.setVisibility(View.GONE);
            chestLine.setVisibility(View.GONE);
        }
        if(height > 0){
            heightText.setText(AppConstants.integerFormat.format(height / 10.0) + "厘米");
            heightLayout.setVisibility(View.VISIBLE);
            heightLine.setVisibility(View.VISIBLE);
            isEmpty = false;
        }else{
            heightLayout.setVisibility(View.GONE);
            heightLine.setVisibility(View.GONE);
        }
        if(ground > 0){
            groundText.setText(AppConstants.integerFormat.format(ground / 10.0) + "厘米");
            groundLayout.setVisibility(View.VISIBLE);
            groundLine.setVisibility(View.VISIBLE);
            isEmpty = false;
        }else{
            groundLayout.setVisibility(View.GONE);
            groundLine.setVisibility(View.GONE);
        }

        int state = authorize.getPlant_state();
        // The plant state is a 1-based index into plantTypes, so state 2 shows plantTypes[1].
        // Zero, negatives and values past the array length hide the row.
        if(state > 0 && state <= AppConstants.plantTypes.length){
            String stateStr = AppConstants.plantTypes[state - 1];
            plantState.setText(stateStr);
            stateLayout.setVisibility(View.VISIBLE);
            stateLine.setVisibility(View.VISIBLE);
            isEmpty = false;
        }else{
            stateLayout.setVisibility(View.GONE);
            stateLine.setVisibility(View.GONE);
        }

        String remark = authorize.getRemark();
        // The remark row has no divider of its own, unlike the rows above.
        if(!TextUtils.isEmpty(remark)){
            plantRemark.setText(remark);
            remarkLayout.setVisibility(View.VISIBLE);
            isEmpty = false;
        }else{
            remarkLayout.setVisibility(View.GONE);
        }
        //处理分割线显示
        if(isEmpty){
            lineStart.setVisibility(View.GONE);
            lineStop.setVisibility(View.GONE);
        }else{
            lineStart.setVisibility(View.VISIBLE);
            lineStop.setVisibility(View.VISIBLE);
        }
    }

    /**
     * While the banner reports a touch in progress, every event goes straight to the banner and
     * its result is returned, so the scroll view and refresh layout beneath it do not receive
     * those events.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        if(banner.isTouching()) {
            return banner.handleTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override protected void initBasic(Bundle state) {
        // The intent must carry an Authorize here, because its sid is read at once; it is shown
        // only until loadAuthorize replaces it.
        authorize = (Authorize) getIntent().getSerializableExtra("AUTHORIZE_INFO");
        authorizeSid = authorize.getSid();
        //更多弹窗
        morePopTools = new MorePopTools(activity, R.layout.pop_more_view, MorePopTools.DEFAULT_CHILD, MorePopTools.V0_REPORT);
        morePopTools.setOnPopClickListener(this);

        titleLayout = findViewById(R.id.title_layout);
        createUserLayout = findViewById(R.id.ll_create_user);
        backButton = findViewById(R.id.iv_back);
        moreButton = findViewById(R.id.iv_more);
        percentText = findViewById(R.id.tv_percent);
        acceptButton = findViewById(R.id.btn_opera0);
        phoneButton = findViewById(R.id.btn_opera1);
        
        ImmersionBar.setTitleBar(activity,titleLayout);
        //控制标题背景透明度
        updateTitleAlpha(0f);
        scrollView = findViewById(R.id.sv_scroller);
        scrollView.setOnScrollListener(new MyScrollView.ScrollListener() {
            @Override public void onScrolled(int scrollY) {
                // The ratio reaches 1 when the banner has scrolled fully under the title bar. With
                // a 600 px banner and a 150 px title the range is 450, so scrollY 225 gives 0.5.
                int scrollRange = banner.getHeight() - titleLayout.getHeight();
                // Overscroll can report negative offsets, so they are clamped to 0.
                if(scrollY < 0){
                    scrollY = 0;
                }
                // A range of 1 avoids dividing by zero when the banner is not laid out yet or is
                // no taller than the title. Ratios above 1 are possible and are treated as fully
                // opaque.
                if(scrollRange <= 0){
                    scrollRange = 1;
                }
                //占比
                float ratio = (scrollY * 1.0f / scrollRange);
                updateTitleAlpha(ratio);
            }
        });
        backButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        phoneButton.setOnClickListener(this);
        
        plantName = findViewById(R.id.tv_plant_name);
        plantAddress = findViewById(R.id.tv_plant_address);
        plantCount = findViewById(R.id.tv_plant_count);
        crownText = findViewById(R.id.tv_plant_crown);
        chestText = findViewById(R.id.tv_plant_chest);
        heightText = findViewById(R.id.tv_plant_height);
        groundText = findViewById(R.id.tv_plant_ground);
        plantPrice = findViewById(R.id.tv_plant_price);
        plantState = findViewById(R.id.tv_plant_state);
        chestLayout = findViewById(R.id.ll_plant_chest);
        heightLayout = findViewById(R.id.ll_plant_height);
        crownLayout = findViewById(R.id.ll_plant_crown);
        groundLayout = findViewById(R.id.ll_plant_ground);
        stateLayout = findViewById(R.id.ll_plant_state);
        remarkLayout = findViewById(R.id.ll_plant_remark);
        chestLine = findViewById(R.id.v_plant_chest);
        heightLine = findViewById(R.id.v_plant_height);
        crownLine = findViewById(R.id.v_plant_crown);
        groundLine = findViewById(R.id.v_plant_ground);
        stateLine = findViewById(R.id.v_plant_state);
        lineStart = findViewById(R.id.v_fuck_line_start);
        lineStop = findViewById(R.id.v_fuck_line_stop);
        plantRemark = findViewById(R.id.tv_plant_remark);
        dateText = findViewById(R.id.tv_date);
        priceUnitText = findViewById(R.id.tv_price_unity);
        
        banner = findViewById(R.id.dbv_authorize_images);
        banner.setFlipInterval(4100);
        // Images come from mediaList, which refreshViews refills. Each media item's toString is
        // used as the image address.
        mediaAdapter = new BannerAdapter<Media_>(mediaList) {
            @Override protected View getView(int position, View convertView) {
                // A recycled view is reused as is; only a new ImageView gets its center-crop
                // setup.
                if(convertView == null) {
                    convertView = new ImageView(activity);
                    ImageView imageView = (ImageView) convertView;
                    imageView.setAdjustViewBounds(false);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                imageLoader.displayImage(mediaList.get(position).toString(), (ImageView) convertView);
                return convertView;
            }

            @Override protected void bindView(View view, int position) {
                // On a tap, the full media list is handed to the viewer through the static
                // MyApp.tokenStore field, and only the tapped position goes in the intent.
                MyApp.tokenStore = authorize.getMediaList();
                Intent intent = new Intent(activity, ShowImageActivity.class);
                intent.putExtra(ShowImageActivity.EXTRA_POSITION, position);
                startActivity(intent);
            }
        };
        banner.setAutoStart(true);
        banner.setIndicatorDefault(ColorUtils.getTintedDrawable(activity, R.drawable.ad_pagecircle_normal));
        banner.setIndicatorSelected(ColorUtils.getTintedDrawable(activity, R.drawable.ad_pagecircle_pressed));
        banner.setFlipInterval(4100);
        banner.setAdapter(mediaAdapter);

        userInfoLayout = new UserInfoLayout(activity);
    }

    /**
     * Starts the first server load; until it returns, the views have not been bound by
     * refreshViews.
     */
    @Override protected void initListener() {
        loadAuthorize();
    }

    @Override public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_more:
                morePopTools.showDefault(scrollView);
                break;
            case R.id.btn_opera0:
                if(authorize == null)return;
                // The same button accepts while the state is 0 and otherwise opens a chat with the
                // record's creator.
                if(authorize.getAccept_state() == 0){
                    acceptEntrust();
                }else{
                    startActivity(new Intent(activity, SessionActivity.class).putExtra("CURRENT_TALKING_USER",authorize.getCreate_user()));
                }
                break;
            case R.id.btn_opera1:
                if(authorize == null)return;
                // Calling needs the creator's data; without it the tap does nothing.
                if(authorize.getCreate_user() == null)return;
                String phone = authorize.getCreate_user().getTelephone();
                PhoneUtils.call(activity, phone);
                break;
        }
    }

    /**
     * The report entry opens the issue form with the record sid as a string and source type 3.
     */
    @Override
    public void onPopClick(View view) {
        switch (view.getId()){
            //举报
            case R.id.ll_more_pop_report:
                if(authorize == null) return;
                startActivity(new Intent(activity, CreateIssueActivity.class)
                        .putExtra("SOURCE_ID_WITH_TYPE", authorize.getSid() + "")
                        .putExtra("SOURCE_TYPE", 3)
                );
                break;
        }
    }

    /**
     * Pull-to-refresh reruns the same load, which also stops the spinner on success or failure.
     */
    @Override protected void initData() {
        refreshLayout = findViewById(R.id.swipe_ly);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                loadAuthorize();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_received_authorize_detail;
    }

    @Override
    protected boolean isImmersionBarEnabled() {
        return true;
    }
}
