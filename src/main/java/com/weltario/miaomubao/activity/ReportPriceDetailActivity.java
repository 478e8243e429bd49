/*
 * Shows one quote made against a purchase request: the quoter's profile, price, quantity, address,
 * remark and media, plus the plant specs of the purchase it answers. It also lets the user open
 * the quoter's page, call or message them, star or unstar the quote, or report it. The quote and
 * price unit come from the launching Intent, and views are looked up in initBasic. initListener
 * attaches the grid adapter, shows the Intent copy at once, then calls loadQuote, which updates
 * that same PQuote in place and binds again. Both onClick and the popup listener read the shared
 * quote field.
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
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.PQuote;
import com.weltario.miaomubao.beans.Purchase;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.widget.pub.PopupMore;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.PhoneUtils;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReportPriceDetailActivity extends BaseActivity {

    /**
     * Popup labels in order: open the quoter's home page, "%s" star for this quote, report. Index
     * 1 is a format string filled in by onClick, and the positions match the switch in the popup
     * listener.
     */
    private final String[] menuItems = {"进入报价人主页", "为此报价%s星标", "举报"};
    /* 顶部其他功能菜单 */
    private PopupMore morePopup;
    /* 多媒体信息内容 */
    private LinearLayout mediaLayout;
    private NoScrollGridView gridMedia;
    /* 文本内容信息 */
    private TextView tvName, tvCount, tvChest, tvHeight, tvCrown, tvGround, tvState, tvPurchaseRemark;
    /* 报价单信息 */
    private PQuote quote;
    private TextView tvDate, tvQuantity, tvAddress, tvPlantName, tvQuoteRemark, tvPrice, tvUserName, tvEnterprise;
    private ImageView ivVip, ivStar;
    private RoundedImageView ivAvatar;
    /**
     * The same list instance is handed to the adapter in initBasic, so bindQuoteData must change
     * it in place for the grid to see new items.
     */
    private List<Media_> mediaList = new ArrayList<>();
    private SimpleImageAdapter mediaAdapter;
    /**
     * Unit label from the Intent, appended to both the price and the quantity text.
     */
    private String unit;

    /**
     * Requests the quote by its id, merges the response's "purchase_quote" object into the
     * existing quote and rebinds; it needs quote to be non-null. On failure nothing changes, so
     * the data from the Intent stays on screen.
     */
    private void loadQuote() {
        presenter.get(activity, ApiRequestParams.apiUrl("/purchase/quote"), ApiRequestParams.idOnlyParams(quote.getId()),
                new EmptyCallback() {
                    @Override
                    public void onSuccess(int id, String content) {
                        JSONObject json = JsonUtils.parseObject(content);
                        quote.update(JsonUtils.getJSONObject(json, "purchase_quote"));
                        bindQuoteData();
                    }

                    @Override
                    public void onFailure(int id, String content) {
                    }
                });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_price_detail;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_more_lay:
                // Fills the second label before showing the menu: "去除" (remove) when star is 1,
                // otherwise "加" (add), so a null quote reads as add.
                morePopup.setItemText(1, TextUtil.formatSafe(menuItems[1], quote != null && quote.getStar() == 1 ? "去除" : "加"));
                morePopup.show(getWindow().getDecorView());
                break;
            case R.id.rl_user_info:
                // Each user action needs both the quote and its creator, since it passes on or
                // dials the creator's data.
                if (quote != null && quote.getCreate_user() != null) {
                    startActivity(new Intent(activity, OtherUserHomeActivity.class)
                            .putExtra("USER_INFO", quote.getCreate_user()));
                }
                break;
            case R.id.tv_call_phone:
                if (quote != null && quote.getCreate_user() != null) {
                    PhoneUtils.call(activity, quote.getCreate_user().getTelephone());
                }
                break;
            case R.id.tv_send_message:
                if (quote != null && quote.getCreate_user() != null) {
                    startActivity(new Intent(activity, SessionActivity.class)
                            .putExtra("CURRENT_TALKING_USER", quote.getCreate_user()));
                }
                break;
            default:
                super.onClick(view);
        }
    }

    /**
     * Copies quote fields into views and does nothing when quote is null. It runs once with the
     * Intent copy and again after loadQuote succeeds, so each branch overwrites what the first
     * pass set.
     */
    private void bindQuoteData() {
        if (quote != null) {
            XUser xUser = quote.getCreate_user();
            if (xUser != null) {
                ImageLoader.getInstance().displayImage(
                        ToastUtils.getImageUrl(xUser.getAvatar()), ivAvatar, AppConstants.meHeadOptions);
                tvUserName.setText(xUser.displayNickName());
                tvEnterprise.setText(xUser.displayCertified());
                // The VIP badge shows when either enterprise or ID certification equals 1, and is
                // hidden otherwise.
                if (1 == xUser.getCer_enterprise() || 1 == xUser.getCer_id()) {
                    ivVip.setVisibility(View.VISIBLE);
                } else {
                    ivVip.setVisibility(View.GONE);
                }
            }

            // INVISIBLE rather than GONE keeps the star's space, so the layout doesn't shift when
            // it is toggled.
            ivStar.setVisibility(quote.getStar() == 1 ? View.VISIBLE : View.INVISIBLE);
            tvPlantName.setText(quote.getPlant_name());
            tvDate.setText(ToastUtils.formatTime(quote.getCreate_time()));
            // Joins the non-empty parts of province, city and district with spaces, e.g. "A", "",
            // "C" gives "A C". When all three are empty, the address row and its divider are
            // hidden instead.
            StringBuilder ss = new StringBuilder();
            if (!TextUtils.isEmpty(quote.getProvince())) {
                ss.append(quote.getProvince()).append(" ");
            }
            if (!TextUtils.isEmpty(quote.getCity())) {
                ss.append(quote.getCity()).append(" ");
            }
            if (!TextUtils.isEmpty(quote.getDistrict())) {
                ss.append(quote.getDistrict());
            }
            if (!TextUtils.isEmpty(ss)) {
                tvAddress.setText(ss);
            } else {
                findViewById(R.id.v_line_0).setVisibility(View.GONE);
                findViewById(R.id.v_layout_0).setVisibility(View.GONE);
            }
            // Price is held in hundredths: 12345 / 100F gives 123.45 before priceFormat, and the
            // result is followed by "元/" and the unit.
            tvPrice.setText(AppConstants.priceFormat.format(quote.getPrice() / 100F) + "元/" + unit);
            tvQuantity.setText(quote.getQuantity() + unit);

            // An empty remark hides its row and divider, just as the address does.
            String quoteRemark = quote.getRemark();
            if (!TextUtils.isEmpty(quoteRemark)) {
                tvQuoteRemark.setText(quoteRemark);
            } else {
                findViewById(R.id.v_line_1).setVisibility(View.GONE);
                findViewById(R.id.v_layout_1).setVisibility(View.GONE);
            }

            // The list is cleared before new media is added, so each bind replaces the items
            // instead of appending them again.
            List<Media_> temp = Media_.parseJsonArray(quote.getMedia());
            // When there is no media the section is hidden, but mediaList keeps whatever it held
            // before.
            if (temp.size() > 0) {
                mediaLayout.setVisibility(View.VISIBLE);
                mediaList.clear();
                mediaList.addAll(temp);
                mediaAdapter.notifyDataSetChanged();
            } else {
                mediaLayout.setVisibility(View.GONE);
            }

            Purchase mPurchase = quote.getPurchase();
            if (mPurchase != null) {
                double crown = mPurchase.getCrown_range();
                double chest = mPurchase.getChest_diameter();
                double height = mPurchase.getHeight();
                double ground = mPurchase.getGround_diameter();
                mPurchase.getPrice();
                int state = mPurchase.getPlant_state();

                String plantType = "";
                // plant_state is 1-based, so state 2 reads plantTypes[1]. Zero, negative values or
                // values past the array's length leave the text empty.
                if (state > 0 && state <= AppConstants.plantTypes.length) {
                    plantType = AppConstants.plantTypes[state - 1];
                }
                tvState.setText(plantType);
                // Sizes are held in tenths of a centimetre: 155 / 10F gives 15.5, which
                // integerFormat formats and "厘米" follows. Values of zero or less leave the view's
                // text unchanged.
                if (chest > 0) {
                    tvChest.setText(AppConstants.integerFormat.format(chest / 10F) + "厘米");
                }
                if (height > 0) {
                    tvHeight.setText(AppConstants.integerFormat.format(height / 10F) + "厘米");
                }
                if (crown > 0) {
                    tvCrown.setText(AppConstants.integerFormat.format(crown / 10F) + "厘米");
                }
                if (ground > 0) {
                    tvGround.setText(AppConstants.integerFormat.format(ground / 10F) + "厘米");
                }

                tvName.setText(mPurchase.getPlant_name());
                tvCount.setText(mPurchase.getQuantity() + " " + mPurchase.getUnit());
                tvPurchaseRemark.setText(mPurchase.getRemark());
            }
        }
    }

    /**
     * Posts the toggle request and flips the local star only after JsonUtils.isSuccess accepts the
     * reply. A star of 1 becomes 0 and any other value becomes 1, and the icon follows.
     */
    private void toggleStar() {
        if (quote == null) return;
        presenter.post(activity, ApiRequestParams.apiUrl("/purchase/quote/star"),
                ApiRequestParams.quoteStarToggleParams(quote), new EmptyCallback() {
                    @Override
                    public void onSuccess(int id, String content) {
                        if (JsonUtils.isSuccess(content)) {
                            quote.setStar(quote.getStar() == 1 ? 0 : 1);
                            ivStar.setVisibility(quote.getStar() == 1 ? View.VISIBLE : View.INVISIBLE);
                            ToastUtils.showToast(activity, "操作成功");
                        } else {
                            ToastUtils.showToast(activity, "操作失败");
                        }
                    }

                    @Override
                    public void onFailure(int id, String content) {
                        ToastUtils.showToast(activity, "操作失败");
                    }
                });
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("报价详情");
        Intent mIntent = getIntent();
        // quote stays null if the extra is missing, which is why the click handlers and
        // bindQuoteData check it.
        quote = (PQuote) mIntent.getSerializableExtra("QUOTE_INFO");
        unit = mIntent.getStringExtra("STRING_UNIT");

        gridMedia = (NoScrollGridView) findViewById(R.id.ngv_media);
        mediaLayout = (LinearLayout) findViewById(R.id.ll_image_info);
        ivAvatar = (RoundedImageView) findViewById(R.id.item_riv_avatar);
        ivVip = (ImageView) findViewById(R.id.item_iv_vip);
        tvDate = (TextView) findViewById(R.id.item_tv_date);
        tvUserName = (TextView) findViewById(R.id.item_tv_user_name);
        tvEnterprise = (TextView) findViewById(R.id.item_tv_enterprise);
        ivStar = (ImageView) findViewById(R.id.item_iv_stared);
        tvPlantName = (TextView) findViewById(R.id.tv_plant_got_name);
        tvPrice = (TextView) findViewById(R.id.tv_plant_price);
        tvQuantity = (TextView) findViewById(R.id.tv_plant_count);
        tvAddress = (TextView) findViewById(R.id.tv_plant_address);
        tvQuoteRemark = (TextView) findViewById(R.id.tv_plant_remark);
        mediaLayout = (LinearLayout) findViewById(R.id.ll_image_info);
        gridMedia = (NoScrollGridView) findViewById(R.id.ngv_media);

        tvName = (TextView) findViewById(R.id.tv_name);
        tvCount = (TextView) findViewById(R.id.tv_count);
        tvChest = (TextView) findViewById(R.id.tv_chest);
        tvHeight = (TextView) findViewById(R.id.tv_height);
        tvCrown = (TextView) findViewById(R.id.tv_crown);
        tvGround = (TextView) findViewById(R.id.tv_ground);
        tvState = (TextView) findViewById(R.id.tv_state);
        tvPurchaseRemark = (TextView) findViewById(R.id.tv_remark);

        // The adapter shares mediaList, so later clear and addAll calls plus notifyDataSetChanged
        // refresh the grid.
        mediaAdapter = new SimpleImageAdapter<>(activity, mediaList);

        // Built from the raw labels, so item 1 still holds its "%s" until onClick sets the text.
        morePopup = new PopupMore(activity, menuItems);
    }

    @Override
    protected void initListener() {
        // The adapter is attached before the first bind, so the media set there reaches the grid.
        // It relies on initBasic having created both gridMedia and mediaAdapter.
        gridMedia.setAdapter(mediaAdapter);
        bindQuoteData();
        loadQuote();
    }

    @Override
    protected void initData() {
        // The adapter also serves as the grid's item click listener.
        gridMedia.setOnItemClickListener(mediaAdapter);
        findViewById(R.id.tv_send_message).setOnClickListener(this);
        findViewById(R.id.tv_call_phone).setOnClickListener(this);
        findViewById(R.id.ll_more_lay).setOnClickListener(this);
        findViewById(R.id.rl_user_info).setOnClickListener(this);

        morePopup.setOnItemSelectedListener(new PopupMore.OnPopClick() {
            @Override
            public void onPopClick(int position, PopupMore.PopMenu item) {
                // Menu picks are ignored without a quote, since each one reads from it.
                if (quote == null) return;
                switch (position) {
                    case 0:
                        Intent intent0 = new Intent(activity, OtherUserHomeActivity.class);
                        intent0.putExtra("USER_INFO", quote.getCreate_user());
                        startActivity(intent0);
                        break;
                    case 1:
                        toggleStar();
                        break;
                    case 2:
                        Intent issueIntent = new Intent(activity, CreateIssueActivity.class);
                        // The report screen receives source type 8 and this quote's id to identify
                        // what is being reported.
                        issueIntent.putExtra("SOURCE_TYPE", 8);
                        issueIntent.putExtra("SOURCE_ID_WITH_TYPE", quote.getId());
                        startActivity(issueIntent);
                        break;
                }
            }
        });
    }
}
