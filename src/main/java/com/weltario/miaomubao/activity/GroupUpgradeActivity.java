/*
 * Form for asking that the group in the static group field be certified as an organization. It
 * fetches any existing record from /group/cer/enterprise, and refreshView fills the form from it;
 * it locks the form when the group's certification status is 1 or 3. A PopupPicker supplies the
 * licence image URL, stored in licensePic, and a SinglePicker supplies the organization type,
 * whose list position is stored in organizeType. Submit checks that every field is filled, posts
 * everything to /group/cer/enterprise/update, marks the group as 3 and closes. refreshView runs
 * once with only the group's data and again when the record arrives.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.components.SinglePicker;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.ImageOptions;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.beans.Group;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.widget.pub.PopupPicker;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroupUpgradeActivity extends BaseActivity {
    public static Group group;
    
    private View scrollView;
    private TextView nameText;
    private RoundedImageView avatarView;
    private EditText nameEdit;
    private EditText licenseNoEdit;
    private TextView organizeTypeText;
    private EditText contactEdit;
    private EditText contactNumberEdit;
    private ImageView licensePicView;
    private Button submitButton;
    
    /**
     * Null until loadCerEnterprise's response arrives.
     */
    private Group.CerEnterprise cerEnterprise = null;
    /**
     * Holds the URL of the licence image, taken either from the picker or from the loaded record;
     * submitting is refused while it is empty.
     */
    private String licensePic = null;
    /**
     * Matches the position in the type list built in initListener, and refreshView maps stored
     * values with the same order: picking "企业" at position 3 sends 3.
     */
    private int organizeType = 0;
    
    private PopupPicker popupPicker;
    private SinglePicker organizeTypePicker;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (null != popupPicker) {
            popupPicker.dealWithResult(requestCode, resultCode, data, true, false);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_upgrade;
    }

    @Override
    public void onClick(View v) {
        if (v == licensePicView) {
            if (null != popupPicker) {
                popupPicker.showDefault(scrollView);
            }
        } else if (v == submitButton) {
            String name = nameEdit.getText().toString();
            if (TextUtils.isEmpty(name)) {
                ToastUtils.show(activity, "名称不能为空");
                return;
            }
            String licenseNo = licenseNoEdit.getText().toString();
            if (TextUtils.isEmpty(licenseNo)) {
                ToastUtils.show(activity, "证书编号不能为空");
                return;
            }
            // The label is checked rather than organizeType, because 0 is itself a valid choice.
            if (TextUtils.isEmpty(organizeTypeText.getText().toString())) {
                ToastUtils.show(activity, "组织类型不能为空");
                return;
            }
            String contact = contactEdit.getText().toString();
            if (TextUtils.isEmpty(contact)) {
                ToastUtils.show(activity, "联系人不能为空");
                return;
            }
            String contactNumber = contactNumberEdit.getText().toString();
            if (TextUtils.isEmpty(contactNumber)) {
                ToastUtils.show(activity, "联系电话不能为空");
                return;
            }
            // The check that a licence image is present happens inside submitCerEnterprise.
            submitCerEnterprise(name, licenseNo, contact, contactNumber);
        } else if (v == organizeTypeText) {
            organizeTypePicker.show(scrollView);
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) group = null;
    }

    @Override
    protected void initBasic(Bundle bundle) {
        DuTitleNormal titleBar = DuTitleNormal.create(this, null).applyDefaultBackground();
        titleBar.setTitleText("升级为组织");
        scrollView = findViewById(R.id.sv_lay);
        nameText = (TextView) findViewById(R.id.tv_name);
        avatarView = (RoundedImageView) findViewById(R.id.riv_avatar);
        nameEdit = (EditText) findViewById(R.id.et_name);
        licenseNoEdit = (EditText) findViewById(R.id.et_license_no);
        organizeTypeText = (TextView) findViewById(R.id.tv_organize_type);
        contactEdit = (EditText) findViewById(R.id.et_contact);
        contactNumberEdit = (EditText) findViewById(R.id.et_contact_number);
        licensePicView = (ImageView) findViewById(R.id.iv_image);
        submitButton = (Button) findViewById(R.id.btn_submit);
        popupPicker = new PopupPicker(this);
        
        organizeTypePicker = new SinglePicker(this, new SinglePicker.PickListener() {
            
            @Override
            public void onPicked(Object picked, int position) {
                try {
                    // If the picked item is not a String, the exception is printed and
                    // organizeType is still updated.
                    organizeTypeText.setText((String) picked);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                organizeType = position;
            }
        });
    }

    @Override
    protected void initListener() {
        refreshView();
        loadCerEnterprise();
        
        List<String> candidates = new ArrayList<String>();
        candidates.add("其他");
        candidates.add("社会团体");
        candidates.add("农民专业合作社");
        candidates.add("企业");
        // This order must stay in line with the value-to-label mapping in refreshView.
        organizeTypePicker.setData(candidates);
    }

    @Override
    protected void initData() {
        licensePicView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        
        popupPicker.setOnPickerCallback(new PopupPicker.PickerCallback() {
            
            @Override
            public void onPickerCallback(String imagePath, Bitmap imageBitmap, String imageURL) {
                licensePicView.setImageBitmap(imageBitmap);
                licensePic = imageURL;
            }
        });
        organizeTypeText.setOnClickListener(this);
    }
    
    private void refreshView() {
        if (null != group) {
            nameText.setText(group.getName());
            imageLoader.displayImage(group.getAvatar(), avatarView, AppConstants.groupHeadOptions);
            // certification approved or still being checked: the form is read-only
            if (group.getCer_enterprise() == 1 || 
                    group.getCer_enterprise() == 3) {
                // For any other status the form stays editable and submittable.
                submitButton.setVisibility(View.GONE);
                contactEdit.setEnabled(false);
                contactNumberEdit.setEnabled(false);
                licenseNoEdit.setEnabled(false);
                nameEdit.setEnabled(false);
                organizeTypeText.setEnabled(false);
                nameText.setEnabled(false);
                licensePicView.setEnabled(false);
            }
        }
        if (null != cerEnterprise) {
            // The loaded record overwrites whatever is in the fields.
            nameEdit.setText(cerEnterprise.getEnterprise());
            licenseNoEdit.setText(cerEnterprise.getLicence_no());
            contactEdit.setText(cerEnterprise.getContact());
            contactNumberEdit.setText(cerEnterprise.getTelephone());
            // Values other than 1 to 3 show "其他" but keep their raw number, so a stored 5 is
            // displayed as "其他" and sent back as 5.
            organizeType = cerEnterprise.getProperty();
            if (organizeType == 3) {
                organizeTypeText.setText("企业");
            } else if (organizeType == 2) {
                organizeTypeText.setText("农民专业合作社");
            } else if (organizeType == 1) {
                organizeTypeText.setText("社会团体");
            } else {
                organizeTypeText.setText("其他");
            }
            licensePic = cerEnterprise.getLicence_pic();
            // The icon_addphoto drawable is passed in the image options used for this view.
            imageLoader.displayImage(ToastUtils.getImageUrl(licensePic), 
                    licensePicView, ImageOptions.getOptions(R.drawable.icon_addphoto));
        }
    }
    
    private void loadCerEnterprise() {
        if (null == group) {
            return;
        }
        String url = ApiRequestParams.apiUrl("/group/cer/enterprise");
        HttpRequest.RequestParams params = ApiRequestParams.gidValueParams(group.getId());
        
        presenter.get(activity, url, params, new EmptyCallback() {
            
            @Override
            public void onSuccess(int statusCode, String message) {
                JSONObject jsonObject = JsonUtils.parseObject(message);
                // The record is read from the response's cer_enterprise object and handed to the
                // CerEnterprise constructor, then the form is filled again.
                jsonObject = JsonUtils.getObject(jsonObject, "cer_enterprise");
                cerEnterprise = new Group.CerEnterprise(jsonObject);
                
                refreshView();
            }
            
            @Override
            public void onFailure(int statusCode, String message) {
            }
        });
    }
    
    private void submitCerEnterprise(final String name, final String licenseNo, final String contact, 
            final String contactNumber) {
        if (null == group) {
            return;
        }
        // The image URL is checked here, after the text fields have passed their checks in
        // onClick.
        if (TextUtils.isEmpty(licensePic)) {
            ToastUtils.show(activity, "图片不能为空");
            return;
        }
        String url = ApiRequestParams.apiUrl("/group/cer/enterprise/update");
        HttpRequest.RequestParams params = ApiRequestParams.enterpriseUpdateParams(group.getId(), 
                name, licenseNo, licensePic, null, null, null, contact, contactNumber, organizeType);
        presenter.post(activity, url, params, new EmptyCallback() {
            
            @Override
            public void onSuccess(int statusCode, String message) {
                // Success is judged by JsonUtils.isResultOk rather than by comparing the message
                // with "OK" as the other screens do.
                if (JsonUtils.isResultOk(message)) {
                    ToastUtils.show(activity, "提交认证信息成功！");
                } else {
                    ToastUtils.show(activity, "提交认证信息失败！");
                }
                // After any success callback, whichever toast was shown, the group is marked 3
                // (one of the statuses refreshView shows as read-only) and the screen closes.
                group.setCer_enterprise(3);
                finish();
            }
            
            @Override
            public void onFailure(int statusCode, String message) {
                // A failure keeps the screen open with the form intact, so the user can submit
                // again.
                ToastUtils.show(activity, "提交认证信息失败！");
            }
        });
    }
}
