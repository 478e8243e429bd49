/*
 * Shows the logged-in user's phone number and account number, read from the local user DAO, and
 * sends taps to the password reset and account setup screens. showAccountInfo sets
 * hasAccountNumber, and onClick uses it to decide whether the account row opens SetAccountActivity
 * or only shows a toast. Both child screens start with the same request code. A returned result
 * code of 112 reloads the user record and redraws the views.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.weltario.miaomubao.MyApp;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.models.XUserInfo;

import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.ToastUtils;
import db.DbManager;
import db.UserDao;

public class AccountSafeActivity extends BaseActivity {
    /**
     * Both child activities share this code, so onActivityResult cannot tell which one returned.
     */
    private final int REQUEST_CODE = 310;
    private TextView telephoneView, accountNumberView;
    private UserDao userService;
    /**
     * True only when the stored account is non-empty and differs from the login user id; onClick
     * uses it to gate the account row.
     */
    private boolean hasAccountNumber = false;
    private XUserInfo userInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_safe);
        setTitle("帐号信息");

        telephoneView = (TextView) this.findViewById(R.id.tv_phone);
        accountNumberView = (TextView) this.findViewById(R.id.tv_account_number);
        this.findViewById(R.id.ll_login_password).setOnClickListener(this);
        this.findViewById(R.id.ll_account_number).setOnClickListener(this);

        userService = DbManager.getUserDao();
        // Needs the login user id to be set, because showAccountInfo reads userInfo straight away.
        userInfo = userService.getUserInfo(MyApp.getLogin_user_id());

        showAccountInfo();
    }

    private void showAccountInfo() {
        telephoneView.setText(userInfo.getTelephone());
        String accountNumber = userInfo.getAccount();
        // An account equal to the login user id counts as unset. For example, user id "u1" with
        // account "u1" leaves the row editable, and in that branch the account view keeps whatever
        // text it already had.
        if (TextUtils.isEmpty(accountNumber) || accountNumber.equals(MyApp.getLogin_user_id())) {
            hasAccountNumber = false;
        } else {
            accountNumberView.setText(accountNumber);
            hasAccountNumber = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 112 alone triggers a redraw, and it reloads userInfo from the database first.
        if (REQUEST_CODE == requestCode) {
            switch (resultCode) {
                case 112:
                    userInfo = userService.getUserInfo(MyApp.getLogin_user_id());
                    showAccountInfo();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_login_password:
                startActivityForResult(new Intent(mContext, ResetPasswordActivity.class), REQUEST_CODE);
                break;
            case R.id.ll_account_number:
                // Once an account is set it cannot be changed from this screen; the row only shows
                // a toast.
                if (hasAccountNumber) {
                    ToastUtils.showTextToast(mContext, "苗客号已设置，不能更改");
                } else {
                    startActivityForResult(new Intent(mContext, SetAccountActivity.class), REQUEST_CODE);
                }

                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
