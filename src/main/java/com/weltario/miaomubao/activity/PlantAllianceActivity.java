/*
 * Shows one of two fragments in fl_content based on the user's intermediary flag read from
 * SharedPrefsUtil. A transaction begun in initBasic is committed exactly once in showRoleFragment,
 * which initListener calls.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.fragment.children.AllianceTransportFragment;
import com.weltario.miaomubao.fragment.children.JoinAllianceFragment;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.SharedPrefsUtil;

public class PlantAllianceActivity extends BaseActivity {
    private FragmentTransaction fragmentTransaction;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_plant_alliance;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("申请加入经纪人联盟");

        fragmentTransaction = getSupportFragmentManager().beginTransaction();
    }

    @Override
    protected void initListener() {
        XUser userInfo = new XUser();
        // The XUser is filled in by SharedPrefsUtil.loadObject rather than returned.
        SharedPrefsUtil.loadObject(activity, userInfo);
        showRoleFragment(userInfo);
    }

    @Override
    protected void initData() {

    }

    private void showRoleFragment(XUser userInfo) {
        // A flag of 1 shows AllianceTransportFragment; any other value shows JoinAllianceFragment,
        // which receives the user under "USER_INFO".
        if (userInfo.getCer_intermediary() == 1) {
            // 已经是经纪人
            AllianceTransportFragment fragment = new AllianceTransportFragment();
            fragmentTransaction.replace(R.id.fl_content, fragment);
            fragmentTransaction.commit();
        } else {
            // 还不是经纪人
            JoinAllianceFragment fragment = new JoinAllianceFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("USER_INFO", userInfo);
            fragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.fl_content, fragment);
            fragmentTransaction.commit();
        }
    }
}
