/*
 * Shows the entrust passed in the intent under two tabs. Both tab fragments receive the same
 * Bundle carrying the Authorize, and selecting a tab replaces the content frame with the fragment
 * at that index.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.weltario.components.DuMenuTab;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Authorize;
import com.weltario.miaomubao.fragment.BeAuthorizedUserFragment;
import com.weltario.miaomubao.fragment.MyAuthorizeDetailFragment;
import com.weltario.miaomubao.utils.BaseActivity;

public class BeAuthorizedUserActivity extends BaseActivity {

    private final String[] tabTitles = {"已接受委托", "委托详情"};
    /**
     * Created once with the activity and reused on every tab switch; the index order matches
     * tabTitles.
     */
    private final Fragment[] tabFragments = {new BeAuthorizedUserFragment(), new MyAuthorizeDetailFragment()};
    private Authorize authorize;
    private DuMenuTab tabMenu;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_be_authorized_user;
    }

    @Override
    protected void initBasic(Bundle state) {
        setTitle("委托");
        authorize = (Authorize) getIntent().getSerializableExtra("AUTHORIZE_INFO");
        Bundle bundle = new Bundle();
        bundle.putSerializable("AUTHORIZE_INFO", authorize);
        // The one Bundle goes to both fragments; arguments must be set before a fragment is
        // attached, and here they are only added later by the tab listener.
        for (Fragment tabFragment : tabFragments) {
            tabFragment.setArguments(bundle);
        }
        tabMenu = findViewById(R.id.dmt_menus);
        // Uses replace rather than add, so only the selected tab's fragment sits in fl_content.
        tabMenu.setTitlesWithListener(0, new DuMenuTab.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position, DuMenuTab.TabStyle tabStyle) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fl_content, tabFragments[position]);
                fragmentTransaction.commit();
            }
        }, tabTitles);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {

    }
}
