/*
 * Shows one price quote made against a purchase: who quoted, price, quantity, location, remark,
 * photos and the purchase's own specs. The quote and its unit arrive as intent extras, and the
 * screen is filled only when the fetch started in initListener succeeds, because bindQuote is
 * called only from that callback. A more menu offers opening the quoter's home page, toggling the
 * star through the server, and filing a report. The contact actions call or message the quoter and
 * are hidden when the quote belongs to the user stored in shared preferences.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltario.view.NoScrollGridView;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.SimpleImageAdapter;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.PQuote;
import com.weltario.miaomubao.beans.Purchase;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.widget.pub.PopupMore;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.PhoneUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReportPriceDetail2Activity extends BaseActivity {
    private PopupMore morePopup;
    /**
     * Item order matches the positions handled in onPopClick. Item 1 contains %s, which is filled
     * with the remove or add wording each time the popup opens.
     */
    private final String[] popupMenuItems = new String[]{"进入报价人主页"
            , "为此报价%s星标"
            , "举报"};

    private PQuote quote;
    /**
     * Filled from shared preferences in initBasic and compared by user id in bindQuote.
     */
    private XUser currentUser = new XUser();

    /**
     * Unit text, appended as-is to both the price and the quantity.
     */
    private String unit;

    // quote info
    private LinearLayout bottomLayout;
    private LinearLayout userInfoLayout;
    private RoundedImageView avatarView;
    private ImageView vipView;
    private TextView dateView;
    private TextView userNameView;
    private TextView enterpriseView;
    private ImageView starredView;

    private TextView plantNameView;
    private TextView priceView;
    private TextView quantityView;
    private TextView addressView;
    private TextView remarkView;

    private LinearLayout mediaContainer;
    private NoScrollGridView mediaGrid;
    /**
     * Backs mediaAdapter. bindQuote appends parsed media here and then notifies the adapter.
     */
    private List<Media_> mediaList = new ArrayList<>();
    private SimpleImageAdapter mediaAdapter;

    // buy info
    private TextView purchaseNameView;
    private TextView purchaseCountView;
    private TextView chestView;
    private TextView heightView;
    private TextView crownView;
    private TextView groundView;
    private TextView stateView;
    private TextView purchaseRemarkView;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_more_lay: {//查看更多功能
                // Relabels the star item from the current local state: star 1 shows the remove
                // wording, while any other value or a missing quote shows the add wording.
                morePopup.setItemText(1, TextUtil.formatSafe(popupMenuItems[1],
                        quote != null && quote.getStar() == 1 ? "去除" : "加"));
                morePopup.show(getWindow().getDecorView());
            }
            break;

            case R.id.rl_user_info:{
                // Each contact action needs both a quote and its creator; otherwise the tap does
                // nothing.
                if (quote != null && quote.getCreate_user() != null ) {
                    startActivity(new Intent(activity, OtherUserHomeActivity.class)
                            .putExtra("USER_INFO", quote.getCreate_user()));
                }
            }
            break;

            case R.id.tv_call_phone:{
                if (quote != null && quote.getCreate_user() != null) {
                    PhoneUtils.call(activity, quote.getCreate_user().getTelephone());
                }
            }
            break;

            case R.id.tv_send_message:{
                if (quote != null && quote.getCreate_user() != null) {
                    startActivity(new Intent(activity, SessionActivity.class)
                            .putExtra("CURRENT_TALKING_USER", quote.getCreate_user()));
                }
            }
            break;

            default:
                // Other ids fall through to the base class.
                super.onClick(view);
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_price_detail2;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("报价详情");

        // Loads the stored signed-in user into currentUser in place.
        SharedPrefsUtil.loadObject(activity, currentUser);

        Intent intent = getIntent();
        // quote must be present, because loadQuoteDetail reads its id without a null check.
        quote = (PQuote) intent.getSerializableExtra("QUOTE_INFO");
        unit = intent.getStringExtra("STRING_UNIT");

        mediaGrid = findViewById(R.id.ngv_media);
        mediaContainer = findViewById(R.id.ll_image_info);

        avatarView = findViewById(R.id.item_riv_avatar);
        vipView = findViewById(R.id.item_iv_vip);
        dateView = findViewById(R.id.item_tv_date);
        userNameView = findViewById(R.id.item_tv_user_name);
        enterpriseView = findViewById(R.id.item_tv_enterprise);
        starredView = findViewById(R.id.item_iv_stared);
        plantNameView = findViewById(R.id.tv_plant_got_name);
        priceView = findViewById(R.id.tv_plant_price);
        quantityView = findViewById(R.id.tv_plant_count);
        addressView = findViewById(R.id.tv_plant_address);
        remarkView = findViewById(R.id.tv_plant_remark);
        mediaContainer = findViewById(R.id.ll_image_info);

        bottomLayout = findViewById(R.id.ll_botom);
        mediaGrid = findViewById(R.id.ngv_media);
        purchaseNameView = findViewById(R.id.tv_name);
        purchaseCountView = findViewById(R.id.tv_count);
        chestView = findViewById(R.id.tv_chest);
        heightView = findViewById(R.id.tv_height);
        crownView = findViewById(R.id.tv_crown);
        groundView = findViewById(R.id.tv_ground);
        stateView = findViewById(R.id.tv_state);
        purchaseRemarkView = findViewById(R.id.tv_remark);

        userInfoLayout = findViewById(R.id.rl_user_info);

        // The adapter holds this same list instance, so appending to mediaList and notifying is
        // enough to refresh it.
        mediaAdapter = new SimpleImageAdapter<Media_>(activity, mediaList);

        morePopup = new PopupMore(activity, popupMenuItems);
    }

    /**
     * Fetches the full quote by id, passes the "purchase_quote" object to quote.update, then
     * binds. Failures are ignored, so the screen stays unfilled.
     */
    private void loadQuoteDetail(){
        presenter.get(activity, ApiRequestParams.apiUrl("/purchase/quote")
                , ApiRequestParams.idOnlyParams(quote.getId())
                , new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String responseJson) {
                        JSONObject json =  JsonUtils.parseObject(responseJson);
                        quote.update(JsonUtils.getObject(json, "purchase_quote"));
                        bindQuote();
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                    }
                });
    }

    /**
     * The request carries the quote, and only a success response flips the local flag. For
     * example, star 1 becomes 0, the star icon turns INVISIBLE and keeps its space, and the next
     * popup shows the add wording.
     */
    private void toggleStar(){
        if (quote == null) return;

        presenter.post(activity, ApiRequestParams.apiUrl("/purchase/quote/star")
                , ApiRequestParams.quoteStarToggleParams(quote), new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String responseJson) {
                        boolean result = JsonUtils.isSuccess(responseJson);
                        if (result) {
                            quote.setStar(quote.getStar() == 1 ? 0 : 1);
                            starredView.setVisibility(quote.getStar() == 1 ? View.VISIBLE
                                    : View.INVISIBLE);
                            ToastUtils.showToast(activity, "操作成功");
                        } else {
                            ToastUtils.showToast(activity, "操作失败");
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        ToastUtils.showToast(activity, "操作失败");
                    }
                });
    }

    @Override
    protected void initListener() {
        // The adapter is attached before the fetch so that the later notifyDataSetChanged reaches
        // the grid.
        mediaGrid.setAdapter(mediaAdapter);

        loadQuoteDetail();
    }

    @Override
    protected void initData() {
        // The adapter also serves as the grid's item click listener.
        mediaGrid.setOnItemClickListener(mediaAdapter);

        findViewById(R.id.tv_send_message).setOnClickListener(this);
        findViewById(R.id.tv_call_phone).setOnClickListener(this);
        findViewById(R.id.ll_more_lay).setOnClickListener(this);
        userInfoLayout.setOnClickListener(this);

        morePopup.setOnItemSelectedListener(new PopupMore.OnPopClick() {
            @Override
            public void onPopClick(int pos, PopupMore.PopMenu menuItem) {
                // Menu taps are ignored until a quote exists.
                if (quote == null) return;

                // Positions follow popupMenuItems: 0 opens the home page, 1 toggles the star, and
                // 2 opens a report with "SOURCE_TYPE" 8 and the quote id.
                switch (pos) {
                    case 0:{
                        Intent intent = new Intent(activity, OtherUserHomeActivity.class);
                        intent.putExtra("USER_INFO", quote.getCreate_user());
                        startActivity(intent);
                    }
                    break;
                    case 1:{
                        toggleStar();
                    }
                    break;
                    case 2:{
                        Intent intent = new Intent(activity, CreateIssueActivity.class);
                        intent.putExtra("SOURCE_TYPE", 8);
                        intent.putExtra("SOURCE_ID_WITH_TYPE", quote.getId());
                        startActivity(intent);
                    }
                    break;
                }
            }
        });
    }

    private void bindQuote() {
        if (quote != null) {
            // The creator-dependent parts (avatar, name, badge, contact visibility) are skipped
            // when the quote has no creator.
            XUser quoteUser = quote.getCreate_user();
            if (quoteUser != null) {
                ImageLoader.getInstance().displayImage(
                        ToastUtils.getImageUrl(quoteUser.getAvatar()), avatarView,
                        AppConstants.meHeadOptions);
                userNameView.setText(quoteUser.displayNickName());
                enterpriseView.setText(quoteUser.displayCertified());

                // The badge shows when either the enterprise or the ID certification flag equals
                // 1.
                if (1 == quoteUser.getCer_enterprise() || 1 == quoteUser.getCer_id()) {
                    vipView.setVisibility(View.VISIBLE);
                } else {
                    vipView.setVisibility(View.GONE);
                }

                // Compares user ids. Hiding the user row also stops the user from opening their
                // own home page from this screen.
                if (quoteUser.getUserid().equals(currentUser.getUserid())) {
                    //报价是自己的 隐藏发消息和拨打电话按钮
                    userInfoLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.GONE);
                } else {
                    userInfoLayout.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.VISIBLE);
                }
            }

            starredView.setVisibility(quote.getStar() == 1 ? View.VISIBLE : View.INVISIBLE);

            plantNameView.setText(quote.getPlant_name());
            dateView.setText(ToastUtils.formatTime(quote.getCreate_time()));

            // Joins the non-empty parts with spaces: province A, city B and no district give "A B
            // ". When all parts are empty, divider 0 and row 0 are hidden instead.
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(quote.getProvince())) {
                sb.append(quote.getProvince()).append(" ");
            }
            if (!TextUtils.isEmpty(quote.getCity())) {
                sb.append(quote.getCity()).append(" ");
            }
            if (!TextUtils.isEmpty(quote.getDistrict())) {
                sb.append(quote.getDistrict());
            }
            if (!TextUtils.isEmpty(sb)) {
                addressView.setText(sb);
            } else {
                findViewById(R.id.v_line_0).setVisibility(View.GONE);
                findViewById(R.id.v_layout_0).setVisibility(View.GONE);
            }

            // The stored price is divided by 100 before formatting, so 12345 becomes 123.45, shown
            // as a price per unit.
            priceView.setText(
                    AppConstants.priceFormat
                            .format(quote.getPrice() * 1.0f / 100f)
                            + "元/" + unit);

            quantityView.setText(quote.getQuantity() + unit);

            String remark = quote.getRemark();
            if (!TextUtils.isEmpty(remark)) {
                remarkView.setText(remark);
            } else {
                findViewById(R.id.v_line_1).setVisibility(View.GONE);
                findViewById(R.id.v_layout_1).setVisibility(View.GONE);
            }

            // Parsed media are appended to the list without replacing earlier entries. With no
            // media, the whole image section is hidden.
            List<Media_> medias = Media_.parseJsonArray(quote.getMedia());
            if (medias.size() > 0) {
                mediaContainer.setVisibility(View.VISIBLE);
                mediaList.addAll(medias);
                mediaAdapter.notifyDataSetChanged();
            } else {
                mediaContainer.setVisibility(View.GONE);
            }

            Purchase purchase = quote.getPurchase();
            if (purchase != null) {
                double crownRange = purchase.getCrown_range();
                double chestDiameter = purchase.getChest_diameter();
                double height = purchase.getHeight();
                double groundDiameter = purchase.getGround_diameter();
                purchase.getPrice();
                int plantState = purchase.getPlant_state();

                // Plant states 1 through plantTypes.length pick plantTypes[state - 1], so state 1
                // shows the first entry. Zero, negative or larger values leave the text empty.
                String sState = "";
                if (plantState > 0 && plantState <= AppConstants.plantTypes.length) {
                    sState = AppConstants.plantTypes[plantState - 1];
                }
                stateView.setText(sState);

                // Each size is divided by 10 and formatted with integerFormat plus the centimetre
                // suffix, so 155 becomes 15.5 before formatting. Zero or negative values leave the
                // view's text unchanged.
                if(chestDiameter > 0){
                    chestView.setText(AppConstants.integerFormat.format((chestDiameter / 10d)) + "厘米");
                }
                if(height > 0){
                    heightView.setText(AppConstants.integerFormat.format((height / 10d)) + "厘米");
                }
                if(crownRange > 0){
                    crownView.setText(AppConstants.integerFormat.format((crownRange / 10d)) + "厘米");
                }
                if(groundDiameter > 0){
                    groundView.setText(AppConstants.integerFormat.format((groundDiameter / 10d)) + "厘米");
                }
                purchaseNameView.setText(purchase.getPlant_name());
                // Count and unit are joined with a space, using the purchase's own unit rather
                // than the one from the intent.
                purchaseCountView.setText(purchase.getQuantity() + " " + purchase.getUnit());
                purchaseRemarkView.setText(purchase.getRemark());
            }
        }
    }




}
