/*
 * Runs the enrollment form for one event: a company name, contact and phone, plus a list of
 * product entries, each with a chosen supply, a remark and two image lists (intellectual property
 * and awards). onCreate reads the event id and page mode, then the form loads event details and,
 * in edit mode, the saved entry with its status, which decides whether rows are editable. The two
 * lists items and plantNames run in parallel by row index, and a trailing "" in an image list
 * draws the add tile. selectedItemIndex and pickKind record which row and which list the next
 * camera or gallery result fills. On submit the fields are checked, local images are uploaded and
 * replaced by returned URLs, and the items are sent as JSON to the create or update endpoint.
 */
package com.weltario.miaomubao.activity.otheractivity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltario.view.NoScrollGridView;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.PickMultiPictureActivity;
import com.weltario.miaomubao.beans.ApplyActBean;
import com.weltario.miaomubao.beans.ApplyItemBean;
import com.weltario.miaomubao.beans.EventMessage;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.Supply;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.CollectingCallback;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils;
import com.weltario.miaomubao.utils.GlideUtil;
import com.weltario.miaomubao.utils.GsonUtil;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtil2;
import com.weltario.miaomubao.utils.ToastUtils;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * presenter and activity are not declared here and come from BaseActivity. This class registers
 * itself as the click listener for the form buttons and for the image-source popup.
 */
public class ApplyComiteActivity extends BaseActivity {

    /**
     * Header cover image, filled by loadApplyInfo from the event guide's cover.
     */
    private ImageView coverView; //顶部图片
    /**
     * Header title, set from the guide name once loadApplyInfo succeeds.
     */
    private TextView topTitleView; //顶部标题
    /**
     * Header deadline line, built by prefixing a fixed label to the guide time.
     */
    private TextView endTimeView; //顶部截止时间

    /**
     * Company name input. Submission is refused while it is empty, and it becomes read-only for
     * statuses 1, 2 and 3.
     */
    private EditText reporterInput; //申报单位
    private EditText contactsInput; //联系人
    /**
     * Phone input. onClick accepts it only when it is non-empty and exactly 11 characters long; it
     * checks length, not digits.
     */
    private EditText telephoneInput; //联系电话

    /**
     * Hint views, shown while the entry is editable and hidden for statuses 1, 2 and 3.
     */
    private TextView hintView1;
    private TextView hintView2;
    private TextView hintView3;

    /**
     * Block shown only for status 2, holding the review text that reviewText displays.
     */
    private LinearLayout statusTwoLayout; //驳回显示的内容
    private TextView statusOneView; //状态为待审核
    private TextView statusThreeView; //状态为已取消
    private TextView statusThreeButtonView; //等待状态为已取消时显示得按钮
    private TextView statusTwoView; //状态为已驳回时显示的按钮
    private TextView submitButton; //提交按钮
    /**
     * Filled from the saved entry's review text when status is 2. It is looked up in initBasic.
     */
    TextView reviewText; //显示的驳回原因

    /**
     * Appends an empty product row. It is looked up in initBasic, hidden for read-only statuses
     * and shown for status 0.
     */
    private TextView addButton; //添加产品按钮
    private RecyclerView itemRecyclerView; //申报产品列表


    /**
     * Backing list of productAdapter, aligned index for index with plantNames. While editable,
     * each item's image lists end with a "" placeholder that renders as the add tile.
     */
    List<ApplyItemBean> items = new ArrayList<>(); //全部申报内容

    /**
     * Image-source popup built in initBasic with this activity as its click handler. It is
     * anchored at bgLayout and dismissed after every choice.
     */
    PopupWindow pickPopup;
    /**
     * Decoded once in setupProductList and reused for every add tile in both grids.
     */
    private Bitmap addIconBitmap; //添加图片的图片
    CommonAdapter productAdapter;

    /**
     * Five capture target paths, one per image slot. A capture writes to the slot whose index
     * equals the number of non-empty images already in the chosen list, so with two images it uses
     * imagePaths[2].
     */
    private String[] imagePaths = new String[5];
    /**
     * Recycled and cleared in onDestroy.
     */
    private List<Bitmap> loadedBitmaps = new ArrayList<>();

    /**
     * Event id from the "applyId" extra. It is sent when loading event details and when creating a
     * new entry.
     */
    private String applyId;
    /**
     * Root layout the pick popup is shown against, at the bottom edge.
     */
    LinearLayout bgLayout;

    /**
     * Passed to launchCameraCapture when the camera permission is not yet granted.
     */
    protected String[] cameraPermissions = {"android.permission.CAMERA"};

    /**
     * 1 routes the next image into intellectual_property and 2 routes it into awards. It is set by
     * the add tile of the matching grid. With 0, counts stay 0 and results are ignored.
     */
    int pickKind = 0;  //判断知识产权 还是奖章
    /**
     * Row index that image results and the SELECT_PLANT event write into. It is set by an add tile
     * or by a plant-selector tap.
     */
    int selectedItemIndex = 0; //拿到要选择图片得index

    /**
     * Read from the "state" extra, defaulting to 0. 1 seeds a blank row and shows the submit
     * button. 2 loads the saved entry into the form.
     */
    private int pageMode = 0;  //1为新增  2为修改
    /**
     * Plant name shown on each row. It must stay the same length as items, because the adapter
     * reads plantNames.get(position) for every row.
     */
    List<String> plantNames = new ArrayList<>();
    /**
     * Status of the loaded entry. It stays -1 until fillApplyForm runs, and -1 and 0 leave rows
     * editable while 1, 2 and 3 make them read-only.
     */
    int applyStatus = -1;
    /**
     * Id of the loaded entry, copied in fillApplyForm. submitApplyUpdate and checkEditable send
     * it.
     */
    private String editingId = "";

    /**
     * Asks for any missing permissions with request code 0 and stops; onRequestPermissionsResult
     * then resumes the capture. When nothing needs asking, it launches the camera straight away.
     */
    private void launchCameraCapture(String... requiredPermissions) {
        List<String> needRequest = filterUngrantedPermissions(requiredPermissions);
        if (needRequest != null && needRequest.size() > 0) {
            ActivityCompat.requestPermissions(this, needRequest.toArray(new String[needRequest.size()]), 0);
            return;
        }
        // Counts the non-empty images in the target list so the trailing "" placeholder is
        // skipped. For example, ["a","b",""] gives 2 and selects imagePaths[2].
        int effectiveCount = 0;
        if (pickKind == 1) {
            for (int i = 0; i < items.get(selectedItemIndex).getIntellectual_property().size(); i++) {
                if (!TextUtil.isEmpty(items.get(selectedItemIndex).getIntellectual_property().get(i)))
                    effectiveCount++;
            }
        } else if (pickKind == 2) {
            for (int i = 0; i < items.get(selectedItemIndex).getAwards().size(); i++) {
                if (!TextUtil.isEmpty(items.get(selectedItemIndex).getAwards().get(i))) effectiveCount++;
            }
        }
        // Request code 17 sends the captured file to the camera branch of onActivityResult, which
        // recomputes the same count to find this path.
        startActivityForResult(ToastUtils.getCaptureIntent(imagePaths[effectiveCount]), 17);
    }

    /**
     * Collects permissions that are not granted. It also adds granted ones for which the platform
     * says a rationale should be shown. The list is never null and is empty when nothing
     * qualifies.
     */
    private List<String> filterUngrantedPermissions(String[] permissions) {
        List<String> needRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                needRequest.add(permission);
                continue;
            }
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                needRequest.add(permission);
        }
        return needRequest;
    }

    /**
     * Fetches event and entry data for applyId. It is called from initBasic and again after
     * checkEditable succeeds. Failure and message callbacks do nothing, so the header stays blank
     * on error.
     */
    private void loadApplyInfo() {
        HttpRequest.RequestParams params = ApiRequestParams.idStringOnlyParams(applyId);

        presenter.post(activity, ApiRequestParams.apiUrl("/user/enroll/business"), params, new CollectingCallback<ApplyActBean>() {
            @Override
            public void onMessage(String msg) {
            }

            @Override
            public void onFailure(int responseCode, String msg) {
            }

            @Override
            public void onSuccess(int code, String msg) {
                // The response body is parsed into ApplyActBean and the header is read through
                // enroll, then guide.
                ApplyActBean result = GsonUtil.fromJson(msg, ApplyActBean.class);

                GlideUtil.loadImage(activity, result.getEnroll().getGuide().getCover(), coverView);
                topTitleView.setText(result.getEnroll().getGuide().getName());
                endTimeView.setText("截止报名时间:" + result.getEnroll().getGuide().getTime());
                // Only new entries show submit here. In edit mode fillApplyForm sets submit
                // visibility from the loaded status.
                if (pageMode == 1)  //如果是新申报  显示提交按钮
                    submitButton.setVisibility(View.VISIBLE);

                // Fills inputs, rows and status views from the saved entry, then refreshes the
                // adapter.
                if (pageMode == 2) { //2为修改  1为新增
                    fillApplyForm(result.getEnroll_business());
                }
            }
        });
    }

    /**
     * Sends applyId, the three inputs and all items as JSON to the create endpoint. Callers run it
     * either with no images left or after uploadAllImages has swapped local paths for uploaded
     * URLs.
     */
    private void submitNewApply() {  //新增
        HttpRequest.RequestParams params = ApiRequestParams.reportParams(applyId,
                reporterInput.getText().toString(), contactsInput.getText().toString(),
                telephoneInput.getText().toString(),
                GsonUtil.toJson(items)
        );
        // Logs the exact JSON that is sent as the items payload.
        Log.e("upjson", "===" + GsonUtil.toJson(items));
        presenter.put(activity, ApiRequestParams.apiUrl("/user/enroll/business/create"),
                params, new EmptyCallback() {
                    @Override
                    public void onFailure(int responseCode, String msg) {
                        // A failed request only dismisses the loading indicator and leaves the
                        // form open for another try.
                        ToastUtils.dismissLoading(activity);
                    }

                    @Override
                    public void onSuccess(int code, String msg) {
                        // Skips all work when the activity reference is gone or the body is not a
                        // JSON object.
                        if (activity == null)
                            return;
                        JSONObject resObj = JsonUtils.parseObject(msg);
                        if (resObj == null)
                            return;
                        JsonUtils.getString(resObj,
                                "id");
                        ToastUtil2.show2(activity, "报名成功");
                        // Broadcasts a "CANCEL_PLANT" EventMessage over EventBus for other
                        // subscribers before the screen closes.
                        EventMessage eventMessage = new EventMessage<>("CANCEL_PLANT");
                        EventBus.getDefault().post(eventMessage);
                        finish();
                    }
                });
    }

    /**
     * Asks the server whether the entry with editingId can be edited again. It is wired to the
     * rejected and cancelled buttons. On success it reloads through loadApplyInfo, which in edit
     * mode refills the form with the fresh status.
     */
    private void checkEditable() {
        String path = ApiRequestParams.apiUrl("/user/enroll/business/editable");
        HttpRequest.RequestParams params = ApiRequestParams.idStringOnlyParams(editingId);
        presenter.put(activity, path, params, new EmptyCallback() {
            @Override
            public void onFailure(int responseCode, String msg) {
            }

            @Override
            public void onSuccess(int code, String msg) {
                // The body is parsed before the activity check. A non-object body skips the
                // reload.
                JSONObject resObj = JsonUtils.parseObject(msg);
                if (activity == null)
                    return;
                if (resObj == null) {
                    return;
                }
                JsonUtils.getString(resObj, "message");
                loadApplyInfo();
            }
        });
    }

    /**
     * Same flow as submitNewApply, but it sends editingId to the update endpoint. It only runs
     * when pageMode is not 1 and applyStatus is 0.
     */
    private void submitApplyUpdate()  //进行中报名修改
    {
        HttpRequest.RequestParams params = ApiRequestParams.reportParams(editingId,
                reporterInput.getText().toString().toString(),
                contactsInput.getText().toString().toString(),
                telephoneInput.getText().toString().toString(), GsonUtil.toJson(items)
        );
        Log.e("upjson", "===" + GsonUtil.toJson(items));
        presenter.put(activity, ApiRequestParams.apiUrl("/user/enroll/business/update"),
                params, new EmptyCallback() {
                    @Override
                    public void onFailure(int responseCode, String msg) {
                        // A failed request only dismisses the loading indicator.
                        ToastUtils.dismissLoading(activity);
                    }

                    @Override
                    public void onSuccess(int code, String msg) {
                        if (activity == null)
                            return;
                        JSONObject resObj = JsonUtils.parseObject(msg);
                        if (resObj == null)
                            return;
                        JsonUtils.getString(resObj,
                                "id");
                        ToastUtil2.show2(activity, "报名成功");
                        // Posts the same "CANCEL_PLANT" event as a new submission, then finishes.
                        EventMessage eventMessage = new EventMessage<>("CANCEL_PLANT");
                        EventBus.getDefault().post(eventMessage);
                        finish();
                    }
                });
    }

    /**
     * Builds the row adapter over items. Each row shows the chosen supply, a remark field and two
     * image grids. Editability comes from applyStatus at bind time, so the adapter must be
     * refreshed after that status changes.
     */
    private void setupProductList() {
        addIconBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_addcer);
        itemRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Nested scrolling is off so the list scrolls along with its parent instead of on its own.
        itemRecyclerView.setNestedScrollingEnabled(false);
        itemRecyclerView.setFocusable(false);
        productAdapter = new CommonAdapter<ApplyItemBean>(activity, R.layout.item_add_act_product, items) {
            @Override
            protected void convert(ViewHolder holder, ApplyItemBean bean, final int position) {
                // Marks the holder non-recyclable, so a holder is not handed to another position
                // after it leaves the screen. The click listeners and text watcher attached below
                // capture this row's position.
                holder.setIsRecyclable(false);
                TextView indexTextView = holder.getView(R.id.tv_index);
                // Row 0 gets the plain label. Later rows append position+1, so row index 2 shows
                // 3.
                if (position != 0)
                    indexTextView.setText("申报产品" + String.valueOf(position + 1));
                else
                    indexTextView.setText("申报产品");
                LinearLayout ll1 = (LinearLayout) holder.getView(R.id.ll_1);
                LinearLayout ll2 = (LinearLayout) holder.getView(R.id.ll_2);
                // A section is hidden only when its list is completely empty. While editable, the
                // "" placeholder keeps it visible, so in practice only read-only entries without
                // images hide it.
                if (bean.getIntellectual_property().size() == 0) {
                    ll1.setVisibility(View.GONE);
                } else {
                    ll1.setVisibility(View.VISIBLE);
                }
                if (bean.getAwards().size() == 0) {
                    ll2.setVisibility(View.GONE);
                } else {
                    ll2.setVisibility(View.VISIBLE);
                }
                EditText remarkEditText = (EditText) holder.getView(R.id.et_remark);

                TextView deleteTextView = (TextView) holder.getView(R.id.tv_delete);
                LinearLayout plantLayout = holder.getView(R.id.ll_plant);

                // Statuses 1, 2 and 3 hide the hint labels and the delete button and stop the
                // remark from taking focus by touch. Status 0 and the unset -1 allow editing.
                if (applyStatus == 1 || applyStatus == 2 || applyStatus == 3) {
                    holder.setVisible(R.id.tv_4, false);
                    holder.setVisible(R.id.tv_5, false);
                    holder.setVisible(R.id.tv_6, false);
                    deleteTextView.setVisibility(View.GONE);
                    remarkEditText.setFocusableInTouchMode(false);
                } else {  //否则显示
                    holder.setVisible(R.id.tv_4, true);
                    holder.setVisible(R.id.tv_5, true);
                    holder.setVisible(R.id.tv_6, true);
                    deleteTextView.setVisibility(View.VISIBLE);
                    remarkEditText.setFocusableInTouchMode(true);
                }
                // The supply block appears only after a plant has been chosen for this row.
                if (bean.getSupply() != null) {
                    plantLayout.setVisibility(View.VISIBLE);
                } else {
                    plantLayout.setVisibility(View.GONE);
                }
                ImageView imgView = (ImageView) holder.getView(R.id.iv_img);
                TextView titleTextView = (TextView) holder.getView(R.id.tv_title);
                TextView unitTextView = (TextView) holder.getView(R.id.tv_unit);
                TextView priceTextView = (TextView) holder.getView(R.id.tv_price);
                TextView stateTextView = (TextView) holder.getView(R.id.tv_state);
                if (bean.getSupply() != null) {
                    // Uses only the first media entry as the thumbnail and leaves the image unset
                    // when the media list is empty.
                    List<Media_> data = Media_.parseJsonArray(bean.getSupply().getMedia());

                    if (data.size() != 0)
                        GlideUtil.loadImage(mContext, data.get(0).getUrl(), imgView);

                    titleTextView.setText(bean.getSupply().getPlant_name());
                    unitTextView.setText("元/" + bean.getSupply().getUnit());
                    // Price is divided by 100 before formatting, so a stored 12345 displays as
                    // 123.45, subject to priceFormat.
                    priceTextView.setText(AppConstants.priceFormat.format(bean.getSupply().getPrice() / 100f));

                    StringBuilder state = new StringBuilder();

                    // Each size is divided by 10 and appended only when positive, with a space
                    // between parts. For example, crown 150 and height 2000 give the crown label
                    // followed by 15 and the height label followed by 200.
                    double crownRange = bean.getSupply().getCrown_range();
                    double chestDiameter = bean.getSupply().getChest_diameter();
                    double height = bean.getSupply().getHeight();
                    double groundDiameter = bean.getSupply().getGround_diameter();
                    if (crownRange > 0) {
                        state.append("冠幅");
                        state.append(AppConstants.integerFormat.format(crownRange / 10));
                        state.append(" ");
                    }
                    if (chestDiameter > 0) {
                        state.append("胸径");
                        state.append(AppConstants.integerFormat.format(chestDiameter / 10));
                        state.append(" ");
                    }
                    if (height > 0) {
                        state.append("高度");
                        state.append(AppConstants.integerFormat.format(height / 10));
                        state.append(" ");
                    }
                    if (groundDiameter > 0) {
                        state.append("地径");
                        state.append(AppConstants.integerFormat.format(groundDiameter / 10));
                    }
                    stateTextView.setText(state.toString());
                }

                // Removes the row from both items and plantNames at the same index so the two
                // lists stay aligned. The full refresh then rebinds the later rows with their new
                // positions.
                deleteTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        items.remove(position);
                        plantNames.remove(position);
                        productAdapter.notifyDataSetChanged();
                    }
                });
                final NoScrollGridView imageGridView1 = (NoScrollGridView) holder.getView(R.id.ngv_media1);
                final NoScrollGridView imageGridView2 = (NoScrollGridView) holder.getView(R.id.ngv_media2);
                // Shows the plant name kept in plantNames rather than the one in the supply. The
                // two only differ before a plant is chosen, when the name is "".
                holder.setText(R.id.tv_plant, plantNames.get(position));
                // Opens the plant picker only when the row is editable. The picked Supply comes
                // back as a "SELECT_PLANT" event handled by onReceiveEvent, which uses the
                // selectedItemIndex stored here.
                holder.setOnClickListener(R.id.ll_getPlant, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!(applyStatus == 1 || applyStatus == 2 || applyStatus == 3)) {
                            selectedItemIndex = position;
                            startActivity(new Intent(mContext, SelectApplyActivity.class));
                        }
                    }
                });
                // The text is set before the watcher is added, so filling the field does not write
                // back into the bean.
                remarkEditText.setText(bean.getRemark());
                remarkEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every keystroke is stored on the item at this row's position, and submit
                        // validation reads it from there.
                        items.get(position).setRemark(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                // The grid adapter wraps the bean's own list, so adding or removing entries there
                // shows up after a refresh. Count is capped at 5, so with five images plus the
                // placeholder (6 entries) only the images show and the add tile disappears.
                imageGridView1.setAdapter(new com.zhy.adapter.abslistview.CommonAdapter<String>(mContext, R.layout.item_apply_image, bean.getIntellectual_property()) {
                    @Override
                    public int getCount() {
                        if (bean.getIntellectual_property().size() > 5)
                            return 5;
                        return bean.getIntellectual_property().size();
                    }

                    @Override
                    protected void convert(com.zhy.adapter.abslistview.ViewHolder holder, String s, final int imageIndex) {
                        ImageView imageView = (RoundedImageView) holder.getView(R.id.item_rec_riv_image);
                        RelativeLayout deleteLayout = holder.getView(R.id.rl_delete);
                        ImageView addImgView = (RoundedImageView) holder.getView(R.id.item_add);

                        // The "" entry draws the add tile and hides the delete overlay. Any other
                        // entry is loaded as an image.
                        if (s.equals("")) {
                            deleteLayout.setVisibility(View.GONE);
                            addImgView.setVisibility(View.VISIBLE);
                            addImgView.setImageBitmap(addIconBitmap);

                            imageView.setVisibility(View.GONE);
                        } else {
                            GlideUtil.loadImage(mContext, s, imageView);
                            addImgView.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);

                            // The delete overlay on a real image is shown only when the entry is
                            // editable.
                            if (applyStatus == 1 || applyStatus == 2 || applyStatus == 3)
                                deleteLayout.setVisibility(View.GONE);
                            else
                                deleteLayout.setVisibility(View.VISIBLE);

                        }

                        // Records the row and list kind before showing the popup, because the
                        // camera and gallery handlers in onClick read both.
                        holder.setOnClickListener(R.id.item_add, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectedItemIndex = position;
                                pickKind = 1;
                                pickPopup.showAtLocation(bgLayout, Gravity.BOTTOM, 0, 0);
                            }
                        });

                        // After confirmation, removes this image from the bean's list by its grid
                        // index, then refreshes the whole adapter.
                        holder.setOnClickListener(R.id.rl_delete, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                com.weltario.components.DialogUtils.createConfirmDialog(mContext, "删除图片", "确定删除这张图片吗？", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        bean.getIntellectual_property().remove(imageIndex);
                                        productAdapter.notifyDataSetChanged();
                                    }
                                }).show();
                            }
                        });
                    }
                });

                // Same grid logic as the intellectual-property grid, but over the awards list and
                // with pickKind 2.
                imageGridView2.setAdapter(new com.zhy.adapter.abslistview.CommonAdapter<String>(mContext, R.layout.item_apply_image, bean.getAwards()) {
                    @Override
                    public int getCount() {
                        if (bean.getAwards().size() > 5)
                            return 5;
                        else
                            return bean.getAwards().size();
                    }

                    @Override
                    protected void convert(com.zhy.adapter.abslistview.ViewHolder holder, String s, final int imageIndex) {
                        ImageView imageView = (RoundedImageView) holder.getView(R.id.item_rec_riv_image);
                        RelativeLayout deleteLayout = holder.getView(R.id.rl_delete);
                        ImageView addImgView = (RoundedImageView) holder.getView(R.id.item_add);
                        if (s.equals("")) {
                            deleteLayout.setVisibility(View.GONE);
                            addImgView.setVisibility(View.VISIBLE);
                            addImgView.setImageBitmap(addIconBitmap);
                            imageView.setVisibility(View.GONE);
                        } else {
                            GlideUtil.loadImage(mContext, s, imageView);
                            addImgView.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);
                            if (applyStatus == 1 || applyStatus == 2 || applyStatus == 3)
                                deleteLayout.setVisibility(View.GONE);
                            else
                                deleteLayout.setVisibility(View.VISIBLE);
                        }

                        holder.setOnClickListener(R.id.item_add, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Records the row and sets pickKind to 2 so results go into
                                // awards.
                                selectedItemIndex = position;
                                pickKind = 2;
                                pickPopup.showAtLocation(bgLayout, Gravity.BOTTOM, 0, 0);
                            }
                        });

                        holder.setOnClickListener(R.id.rl_delete, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                com.weltario.components.DialogUtils.createConfirmDialog(mContext, "删除图片", "确定删除这张图片吗？", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removes the award image at this grid index, then redraws
                                        // all rows.
                                        bean.getAwards().remove(imageIndex);
                                        productAdapter.notifyDataSetChanged();
                                    }
                                }).show();
                            }
                        });
                    }
                });
            }
        };
        itemRecyclerView.setAdapter(productAdapter);
        // Draws the initial rows, such as the blank row seeded in initBasic for new entries.
        productAdapter.notifyDataSetChanged();
    }

    /**
     * Runs from onCreate after super.onCreate. It looks up the inputs, header and status views and
     * registers this activity as the click handler. addButton and submitButton are looked up in
     * initBasic, not here.
     */
    private void bindViews() {
        reporterInput = findViewById(R.id.et_reporter);
        contactsInput = findViewById(R.id.et_contacts);
        telephoneInput = findViewById(R.id.et_telephone);

        coverView = findViewById(R.id.iv_top);
        topTitleView = findViewById(R.id.tv_top_title);
        endTimeView = findViewById(R.id.tv_end_time);

        hintView1 = findViewById(R.id.tv_1);
        hintView2 = findViewById(R.id.tv_2);
        hintView3 = findViewById(R.id.tv_3);

        statusOneView = findViewById(R.id.tv_status1);
        statusThreeView = findViewById(R.id.tv_status3);
        statusTwoLayout = findViewById(R.id.ll_status2);
        statusTwoView = findViewById(R.id.tv_state2);
        statusThreeButtonView = findViewById(R.id.tv_state3);
        addButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        statusTwoView.setOnClickListener(this);
        statusThreeButtonView.setOnClickListener(this);
    }

    /**
     * Loads a saved entry into the form and sets applyStatus, which controls editability of the
     * inputs and rows and which status block and buttons are shown. A null entry leaves the form
     * untouched.
     */
    private void fillApplyForm(ApplyActBean.EnrollBusinessBean data) {
        if (data == null)
            return;

        // Both parallel lists are cleared together so the indices rebuilt below line up again.
        items.clear();
        plantNames.clear();
        reporterInput.setText(data.getReporter());
        contactsInput.setText(data.getContacts());
        // Concatenating with "" turns the stored phone value into text.
        telephoneInput.setText(data.getTelephone() + "");
        items.addAll(data.getItems());

        // Only status 0 gets a trailing "" in each image list, which gives editable rows their add
        // tile.
        if (data.getStatus() == 0) { //只有可编辑时 才需要显示上传图片框
            for (int i = 0; i < items.size(); i++) {
                items.get(i).getIntellectual_property().add("");
                items.get(i).getAwards().add("");
            }
        }

        // Copies each supply's plant name and sid onto the matching row. This lets submit
        // validation pass without picking the plant again.
        for (int i = 0; i < data.getItems().size(); i++) {
            plantNames.add(data.getItems().get(i).getSupply().getPlant_name());
            items.get(i).setSupply_sid(data.getItems().get(i).getSupply().getSid());
        }
        editingId = data.getId() + "";
        applyStatus = data.getStatus();
        // The refresh comes after applyStatus is set so rows bind with the right read-only state.
        productAdapter.notifyDataSetChanged();  //填充完成item 进行刷新

        // Statuses 1, 2 and 3 lock the three inputs and hide the add-row button. Any other status
        // unlocks them.
        if (data.getStatus() == 3 || data.getStatus() == 1 || data.getStatus() == 2) {  //3取消  ，1待审核，2不通过
            hintView1.setVisibility(View.GONE);
            hintView2.setVisibility(View.GONE);
            hintView3.setVisibility(View.GONE);
            reporterInput.setFocusableInTouchMode(false);
            contactsInput.setFocusableInTouchMode(false);
            telephoneInput.setFocusableInTouchMode(false);
            addButton.setVisibility(View.GONE);
        } else {
            hintView1.setVisibility(View.VISIBLE);
            hintView2.setVisibility(View.VISIBLE);
            hintView3.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
            reporterInput.setFocusableInTouchMode(true);
            contactsInput.setFocusableInTouchMode(true);
            telephoneInput.setFocusableInTouchMode(true);  //编辑状态
        }

        // Exactly one status block is shown per known status. Status 0 is the only one that shows
        // submit. Other values leave the status views as they were.
        if (applyStatus == 1) {  //待审核状态
            statusOneView.setVisibility(View.VISIBLE);
            statusTwoLayout.setVisibility(View.GONE);
            statusThreeView.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);  //可操作状态都设置为不显示
            statusTwoView.setVisibility(View.GONE);
            statusThreeButtonView.setVisibility(View.GONE);
        } else if (applyStatus == 2) {  //不通过状态
            statusOneView.setVisibility(View.GONE);
            statusTwoLayout.setVisibility(View.VISIBLE);
            statusThreeView.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
            statusTwoView.setVisibility(View.VISIBLE);
            statusThreeButtonView.setVisibility(View.GONE);
            // Rejection shows the reviewer's text from the loaded entry.
            reviewText.setText(data.getReview());
        } else if (applyStatus == 3) {  //取消状态
            statusOneView.setVisibility(View.GONE);
            statusTwoLayout.setVisibility(View.GONE);
            statusThreeView.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.GONE);
            statusTwoView.setVisibility(View.GONE);
            statusThreeButtonView.setVisibility(View.VISIBLE);
        } else if (applyStatus == 0) {  //可进行的报名
            statusOneView.setVisibility(View.GONE);
            statusTwoLayout.setVisibility(View.GONE);
            statusThreeView.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);
            statusTwoView.setVisibility(View.GONE);
            statusThreeButtonView.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_apply_comite;
    }

    /**
     * Builds the screen before any data arrives. It creates the five capture paths and the popup,
     * seeds a blank row for new entries, then builds the adapter before loadApplyInfo, because
     * fillApplyForm refreshes that adapter.
     */
    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("参选报名");
        // Event delivery is enabled so "SELECT_PLANT" events from the plant picker reach
        // onReceiveEvent.
        setEventBusEnabled(true);
        addButton = findViewById(R.id.tv_add);
        submitButton = findViewById(R.id.tv_state);
        bgLayout = findViewById(R.id.ll_bg);
        itemRecyclerView = findViewById(R.id.rlv);
        reviewText = findViewById(R.id.tv_review);

        // Creates one capture path for each of the five possible image slots.
        for (int i = 0; i < 5; i++) {
            imagePaths[i] = ToastUtils.createImagePath(activity, i);
        }
        pickPopup = ToastUtils.createPickImagePopup(activity, this);

        // A new entry starts with one row whose image lists each hold only the placeholder, plus a
        // matching "" plant name.
        if (pageMode == 1) {   //新增的话 显示一个上传图片框
            ApplyItemBean itemBean = new ApplyItemBean(); //初始申报产品列表只出现一次
            List<String> supply1 = new ArrayList<>();
            supply1.add("");
            List<String> supply2 = new ArrayList<>();
            supply2.add("");
            itemBean.setIntellectual_property(supply1);
            itemBean.setAwards(supply2);
            items.add(itemBean);
            plantNames.add("");
        }
        setupProductList();
        loadApplyInfo();
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {

    }

    /**
     * The extras are read before super.onCreate so applyId and pageMode are already set for any
     * setup that runs inside it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        applyId = getIntent().getStringExtra("applyId");
        // A missing "state" extra leaves pageMode at 0, which neither seeds a row nor loads the
        // saved entry.
        pageMode = getIntent().getIntExtra("state", 0);
        super.onCreate(savedInstanceState);
        bindViews();
    }

    /**
     * Continues a capture that launchCameraCapture paused with request code 0. If the permission
     * is denied, a dialog offers a choice: answer 0 closes the popup and answer 1 opens the app
     * settings. If it is granted, the same slot count picks the capture path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 0) {
            if (!allGranted(grantResults)) {
                DialogUtils.ShowMissingPermission.show(this, "温馨提示", "苗木宝请求相机权限!", "取消", "确定");
                DialogUtils.ShowMissingPermission.setCallBack(new DialogUtils.ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int which) {
                        switch (which) {
                            case 0:
                                if (pickPopup != null && pickPopup.isShowing())
                                    pickPopup.dismiss();
                                break;
                            case 1:
                                openAppSettings();
                                break;
                        }
                    }
                });
            } else {
                int effectiveCount = 0;
                if (pickKind == 1) {
                    for (int i = 0; i < items.get(selectedItemIndex).getIntellectual_property().size(); i++) {
                        if (!TextUtil.isEmpty(items.get(selectedItemIndex).getIntellectual_property().get(i)))
                            effectiveCount++;
                    }
                } else if (pickKind == 2) {
                    for (int i = 0; i < items.get(selectedItemIndex).getAwards().size(); i++) {
                        if (!TextUtil.isEmpty(items.get(selectedItemIndex).getAwards().get(i)))
                            effectiveCount++;
                    }
                }
                // Launches the camera with request code 17, exactly as launchCameraCapture would
                // have after a grant.
                startActivityForResult(ToastUtils.getCaptureIntent(imagePaths[effectiveCount]), 17);
            }
        }
    }

    /**
     * An empty result array, which occurs when the request is interrupted, counts as not granted.
     */
    private boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0) return false;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    @Override
    protected void openAppSettings() {
        //Jump PermissionSetting
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI opens this app's own details page in system settings.
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Handles results only when resultCode is RESULT_OK. 7101 carries gallery picks and 17 marks a
     * finished camera capture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
            switch (requestCode) {
                case 7101:
                    // Each picked path is handled in turn. Empty entries are dropped, the
                    // thumbnail path is appended, and a fresh "" is put back. For example,
                    // ["u1",""] and two picks give ["u1","t1",""], then ["u1","t1","t2",""].
                    List<String> result = data.getStringArrayListExtra("RESULT_MULTI_PICTURES");
                    if (result != null) {
                        for (String s : result) {
                            // The bitmap is decoded from the picked file and handed with that path
                            // to saveThumbnail, whose returned path is what gets stored.
                            Bitmap ori = ToastUtils.decodeBitmap(s);
                            if (pickKind == 1) { //知识产权
                                for (int i = 0; i < items.get(selectedItemIndex).getIntellectual_property().size(); i++) {
                                    if (TextUtil.isEmpty(items.get(selectedItemIndex).getIntellectual_property().get(i)))
                                        items.get(selectedItemIndex).getIntellectual_property().remove(i);
                                }
                                items.get(selectedItemIndex).getIntellectual_property().add(ToastUtils.saveThumbnail(activity, ori, s, 87));  //小图
                                items.get(selectedItemIndex).getIntellectual_property().add("");
                                productAdapter.notifyDataSetChanged();
                            } else if (pickKind == 2) {  //奖章
                                for (int i = 0; i < items.get(selectedItemIndex).getAwards().size(); i++) {
                                    if (TextUtil.isEmpty(items.get(selectedItemIndex).getAwards().get(i)))
                                        items.get(selectedItemIndex).getAwards().remove(i);
                                }
                                items.get(selectedItemIndex).getAwards().add(ToastUtils.saveThumbnail(activity, ori, s, 87));  //小图
                                items.get(selectedItemIndex).getAwards().add("");
                                productAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // The count of non-empty entries taken here matches the one used at launch, so the
                // same imagePaths slot is read back. For example, ["a",""] gives 1 and reads
                // imagePaths[1].
                case 17:
                    try {
                        if (pickKind == 1) {
                            int effectiveCount = 0;
                            for (int i = 0; i < items.get(selectedItemIndex).getIntellectual_property().size(); i++) {
                                if (TextUtil.isEmpty(items.get(selectedItemIndex).getIntellectual_property().get(i)))
                                    items.get(selectedItemIndex).getIntellectual_property().remove(i);
                                else
                                    effectiveCount++;
                            }
                            // Decodes the captured file and stores its thumbnail path in place of
                            // the removed placeholder, then adds a new "" so the add tile stays
                            // last.
                            Bitmap image = ToastUtils.decodeBitmap(imagePaths[effectiveCount]);
                            items.get(selectedItemIndex).getIntellectual_property().add(ToastUtils.saveThumbnail(activity, image, imagePaths[effectiveCount], 87));  //小图
                            items.get(selectedItemIndex).getIntellectual_property().add("");
                            productAdapter.notifyDataSetChanged();
                        } else if (pickKind == 2) {
                            int effectiveCount = 0;
                            for (int i = 0; i < items.get(selectedItemIndex).getAwards().size(); i++) {
                                if (TextUtil.isEmpty(items.get(selectedItemIndex).getAwards().get(i)))
                                    items.get(selectedItemIndex).getAwards().remove(i);
                                else
                                    effectiveCount++;
                            }
                            Bitmap image = ToastUtils.decodeBitmap(imagePaths[effectiveCount]);
                            items.get(selectedItemIndex).getAwards().add(ToastUtils.saveThumbnail(activity, image, imagePaths[effectiveCount], 87));//小图
                            items.get(selectedItemIndex).getAwards().add("");   //把新增按钮修改到尾部
                            productAdapter.notifyDataSetChanged();
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    break;
            }
    }

    /**
     * Dispatches the form buttons and the three popup actions. Popup actions rely on
     * selectedItemIndex and pickKind set by the add tile that opened the popup.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_add) { //新增条目
            // A new row gets its own placeholder lists plus a "" plant name, keeping items and
            // plantNames the same length.
            ApplyItemBean itemBean = new ApplyItemBean();
            List<String> supply1 = new ArrayList<>();
            supply1.add("");
            List<String> supply2 = new ArrayList<>();
            supply2.add("");
            itemBean.setIntellectual_property(supply1);
            itemBean.setAwards(supply2);
            items.add(itemBean);
            plantNames.add("");
            productAdapter.notifyDataSetChanged();
        } else if (id == R.id.tv_state) {
            //判断申报单位是否为空
            if (TextUtil.isEmpty(reporterInput.getText().toString())) {
                ToastUtil2.show2(activity, "申报单位不能为空");
                return;
            }
            //判断联系人是否为空
            if (TextUtil.isEmpty(contactsInput.getText().toString())) {
                ToastUtil2.show2(activity, "请填写联系人");
                return;
            }
            //判断手机号是否为空
            if (TextUtil.isEmpty(telephoneInput.getText().toString())) {
                ToastUtil2.show2(activity, "请填写手机");
                return;
            }
            if (telephoneInput.getText().toString().length() != 11) {
                ToastUtil2.show2(activity, "填写正确的手机号");
                return;
            }
            //判断申报信息是否为空
            int count = 0;
            for (int i = 0; i < items.size(); i++) {
                if (TextUtil.isEmpty(items.get(i).getSupply_sid())) {  //苗木的id
                    count++;
                }
                if (TextUtil.isEmpty(items.get(i).getRemark())) {  //评价
                    count++;
                }
            }
            if (count != 0) {
                ToastUtil2.show2(activity, "请将申报产品补充完整");
                return;
            }
            // An empty product list is refused separately, since the loop above finds nothing to
            // count.
            if (items.size() == 0) {
                ToastUtil2.show2(activity, "请将申报产品补充完整");
                return;
            }
            // Counts non-empty images across all rows and removes the "" placeholders, so only
            // real images are sent or uploaded.
            int count4 = 0;
            for (int i = 0; i < items.size(); i++) {  //计算一共有多少图片
                for (int j = 0; j < items.get(i).getIntellectual_property().size(); j++) {
                    if (!TextUtil.isEmpty(items.get(i).getIntellectual_property().get(j)))
                        count4++;
                    else
                        items.get(i).getIntellectual_property().remove(j);
                }
                for (int y = 0; y < items.get(i).getAwards().size(); y++) {
                    if (!TextUtil.isEmpty(items.get(i).getAwards().get(y)))
                        count4++;
                    else
                        items.get(i).getAwards().remove(y);
                }
            }
            // With no images the request is sent at once. Otherwise uploadAllImages sends it after
            // the uploads finish. In edit mode it is sent only while the status is 0.
            if (count4 == 0) {
                if (pageMode == 1)
                    submitNewApply();
                else {
                    if (applyStatus == 0)
                        submitApplyUpdate();
                }
            } else {
                uploadAllImages();  //判断所有图片是否全部上传成功;
            }
        } else if (id == R.id.tv_state2) { //状态2  驳回
            // Rejected and cancelled entries both ask the server whether they may be edited again
            // before reloading.
            checkEditable();

        } else if (id == R.id.tv_state3) { //状态3  取消
            checkEditable();

        } else if (id == R.id.tv_takeImage) {
            // Without camera permission the request goes through launchCameraCapture, which may
            // first ask for it. With permission the camera opens straight away.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                launchCameraCapture(cameraPermissions);
            } else { //有相机权限
                int effectiveCount = 0;
                if (pickKind == 1) { //知识产权
                    for (int i = 0; i < items.get(selectedItemIndex).getIntellectual_property().size(); i++) {
                        if (!TextUtil.isEmpty(items.get(selectedItemIndex).getIntellectual_property().get(i)))
                            effectiveCount++;
                    }
                } else if (pickKind == 2) {  //奖章
                    for (int i = 0; i < items.get(selectedItemIndex).getAwards().size(); i++) {
                        if (!TextUtil.isEmpty(items.get(selectedItemIndex).getAwards().get(i)))
                            effectiveCount++;
                    }
                }
                startActivityForResult(ToastUtils.getCaptureIntent(imagePaths[effectiveCount]), 17);
            }
            // The popup closes whether or not the camera was started.
            if (pickPopup != null && pickPopup.isShowing())
                pickPopup.dismiss();
        } else if (id == R.id.tv_pickImage) {
            int effectiveCount = 0;
            if (pickKind == 1) {
                for (int i = 0; i < items.get(selectedItemIndex).getIntellectual_property().size(); i++) {
                    if (!TextUtil.isEmpty(items.get(selectedItemIndex).getIntellectual_property().get(i)))
                        effectiveCount++;
                }
            } else if (pickKind == 2) {
                for (int i = 0; i < items.get(selectedItemIndex).getAwards().size(); i++) {
                    if (!TextUtil.isEmpty(items.get(selectedItemIndex).getAwards().get(i)))
                        effectiveCount++;
                }
            }
            // Limits the picker to the free slots, 5 minus the images already there; for example,
            // three images leave two to pick. Results return under code 7101.
            startActivityForResult(new Intent(activity, PickMultiPictureActivity.class).putExtra("PICK_PICTURE_COUNTS", 5 - effectiveCount
            ), 7101);
            if (pickPopup != null && pickPopup.isShowing())
                pickPopup.dismiss();
        } else if (id == R.id.v_pick_img_pop_blank || id == R.id.tv_cancel)
            if (pickPopup != null && pickPopup.isShowing())
                pickPopup.dismiss();
    }

    @Override
    public void onReceiveEvent(EventMessage event) {
        super.onReceiveEvent(event);
        // The selected Supply is stored on the row chosen by the last plant-selector tap. Its sid
        // is what submit validation checks, and its name goes into the parallel plantNames list.
        if ("SELECT_PLANT".equals(event.code)) {
            Supply supply = (Supply) event.getData();
            items.get(selectedItemIndex).setSupply(supply);
            items.get(selectedItemIndex).setSupply_sid(supply.getSid());
            plantNames.set(selectedItemIndex, supply.getPlant_name());
            productAdapter.notifyDataSetChanged();
        }
    }

    public void uploadImageList(final List<String> list, final int key, final ListResultCallback callback) {
        final int[] currentCount = {0};
        for (int i = 0; i < list.size(); i++) {
            final int position = i;
            // Entries already holding an http URL are counted without a request. A list made only
            // of such entries calls back synchronously inside this loop.
            if (list.get(i).contains("http://")) {  //如果是http开头
                currentCount[0]++;
                if (currentCount[0] == list.size()) {  //最后一个  直接调用回调函数
                    callback.onResult(list, key);
                }
            } else {
                HttpRequest.RequestParams params = ApiRequestParams.uploadFilePathParams(list.get(i));
                presenter.put(activity, ApiRequestParams.apiUrl("/user/image/upload"), params, new EmptyCallback() {
                    @Override
                    public void onFailure(int responseCode, String msg) {
                        // A failed upload shows a toast and does not advance the counter, so the
                        // callback for this list never fires and nothing is submitted.
                        ToastUtils.showMessage(activity, "图片上传失败！请稍后再试");
                        ToastUtils.dismissLoading(activity);
                    }

                    @Override
                    public void onSuccess(int code, String msg) {
                        if (activity == null)
                            return;
                        JSONObject resObj = JsonUtils.parseObject(msg);
                        if (resObj == null)
                            return;
                        String massage = JsonUtils.getString(resObj, "image");
                        // Writes the uploaded URL at the same index the local path had, so image
                        // order is kept.
                        list.set(position, massage);  //上传成功  用返回的url替换原来本地的url
                        ToastUtils.dismissLoading(activity);
                        currentCount[0]++;
                        if (currentCount[0] == list.size()) {
                            callback.onResult(list, key);  //走回调函数
                        }
                    }
                });
            }
        }
    }

    /**
     * Uploads every row's two image lists and submits once all of them are done. Each list is
     * copied into a map keyed by row index, and per-list counters track completions. The
     * completion check is repeated in all four branches because any one of them can finish last.
     */
    private void uploadAllImages()  //判断所有图片是否全部上传成功;
    {
        final Map<Integer, List<String>> image1Url = new HashMap<>();  //每个条目的知识产权图片
        final Map<Integer, List<String>> image2Url = new HashMap<>();  //每个条目的奖章图片
        for (int i = 0; i < items.size(); i++) {
            List<String> list1 = new ArrayList<>();
            List<String> list2 = new ArrayList<>();
            list1.addAll(items.get(i).getIntellectual_property());
            list2.addAll(items.get(i).getAwards());
            image1Url.put(i, list1);
            image2Url.put(i, list2);
        }
        // Both totals equal the number of rows, since every row puts one entry into each map.
        final int image1Count = image1Url.size();
        final int image2Count = image2Url.size();
        final int[] image1Index = {0};
        final int[] image2Index = {0};
        for (Map.Entry<Integer, List<String>> entry : image1Url.entrySet()) {
            final int position = entry.getKey();   //条目的index
            List<String> eachItem = new ArrayList<>();
            eachItem.addAll(entry.getValue());
            // An empty list counts as done at once. A non-empty one first drops a trailing "" and
            // is then uploaded.
            if (eachItem.size() != 0) {
                if (TextUtil.isEmpty(eachItem.get(eachItem.size() - 1)))  //获取最后一个  是空的   先删除最后一个   再去上传
                {
                    eachItem.remove(eachItem.size() - 1);
                }
                uploadImageList(eachItem, position, new ListResultCallback() {
                    @Override
                    public void onResult(List<String> imageList, int position) {
                        // Replaces this row's snapshot with the uploaded list before counting it
                        // as done.
                        image1Url.put(position, imageList);  //图片1的第一维数组
                        image1Index[0]++;
                        Log.e("img", "=111===" + GsonUtil.toJsonTree(imageList));
                        // Example: two rows, only row 0 holding one intellectual-property image.
                        // Row 1 counts at once, so image1Index becomes 1. Both award lists count
                        // in the second loop, so image2Index becomes 2. When the upload returns,
                        // image1Index reaches 2 and the submit runs.
                        if (image1Index[0] == image1Count && image2Index[0] == image2Count)  //图片都上传完
                        {
                            // Copies every row's final lists back onto items so the submit
                            // serializes URLs instead of local paths.
                            for (int i = 0; i < items.size(); i++) {
                                items.get(i).setIntellectual_property(image1Url.get(i));
                                items.get(i).setAwards(image2Url.get(i));
                            }
                            if (pageMode == 1) {  //如果是报名
                                submitNewApply();
                            } else { //修改报名
                                if (applyStatus == 0)
                                    submitApplyUpdate();
                            }
                        }
                    }
                });
            } else { //如果该项没有数据
                image1Index[0]++;

                if (image1Index[0] == image1Count && image2Index[0] == image2Count) {
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).setIntellectual_property(image1Url.get(i));
                        items.get(i).setAwards(image2Url.get(i));
                    }
                    if (pageMode == 1) {  //如果是报名
                        submitNewApply();
                    } else { //修改报名
                        if (applyStatus == 0)
                            submitApplyUpdate();
                    }
                }
            }
        }

        // Same pass over the award lists. Lists that finished synchronously in the first loop
        // could not submit yet because image2Index was still 0, so the submit happens here.
        for (Map.Entry<Integer, List<String>> entry : image2Url.entrySet()) {
            final int position = entry.getKey();   //条目的index
            List<String> eachItem = new ArrayList<>();
            eachItem.addAll(entry.getValue());
            if (eachItem.size() != 0) {
                if (TextUtil.isEmpty(eachItem.get(eachItem.size() - 1)))  //获取最后一个  是空的   先删除最后一个   再去上传
                {
                    eachItem.remove(eachItem.size() - 1);
                }
                uploadImageList(eachItem, position, new ListResultCallback() {
                    @Override
                    public void onResult(List<String> imageList, int position) {
                        // Stores the uploaded award list for this row before counting it.
                        image2Url.put(position, imageList);  //图片2的第一维数组
                        image2Index[0]++;
                        if (image1Index[0] == image1Count && image2Index[0] == image2Count) {  //图片都上传完
                            for (int i = 0; i < items.size(); i++) {
                                items.get(i).setIntellectual_property(image1Url.get(i));
                                items.get(i).setAwards(image2Url.get(i));
                            }
                            if (pageMode == 1) {  //如果是报名
                                submitNewApply();
                            } else { //修改报名
                                if (applyStatus == 0)
                                    submitApplyUpdate();
                            }
                        }
                    }
                });
            } else {
                // An empty award list counts as done without any upload.
                image2Index[0]++;  //如果该项没有数据
                if (image1Index[0] == image1Count && image2Index[0] == image2Count) {  //图片都上传完
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).setIntellectual_property(image1Url.get(i));
                        items.get(i).setAwards(image2Url.get(i));
                    }
                    if (pageMode == 1) {  //如果是报名
                        submitNewApply();
                    } else { //修改报名
                        if (applyStatus == 0)
                            submitApplyUpdate();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Recycles each non-null bitmap in loadedBitmaps before clearing the list and handing off
        // to the base teardown.
        for (Bitmap bmp : loadedBitmaps) {
            if (bmp != null)
                bmp.recycle();
        }
        loadedBitmaps.clear();
        super.onDestroy();
    }

}
