/*
 * Shows a purchase project under two tabs, received quotes and purchase details, each held in its
 * own fragment. Both fragments get the project from the intent as their PURCHASE_PROJECT_INFO
 * argument, and selecting a tab swaps the chosen fragment into the content frame.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.weltario.components.DuMenuTab;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.PProject;
import com.weltario.miaomubao.fragment.PurchaseProjectDetailFragment;
import com.weltario.miaomubao.fragment.PurchaseProjectQuotesFragment;
import com.weltario.miaomubao.utils.BaseActivity;

public class PurchaseProjectDetailActivity extends BaseActivity {

    /**
     * Index order must match titles: tab 0 shows the quotes fragment and tab 1 the detail
     * fragment. The same two instances are reused on every tab switch.
     */
    private final Fragment[] fragments = {new PurchaseProjectQuotesFragment(), new PurchaseProjectDetailFragment()};
    private final String[] titles = new String[]{"收到的报价", "采购详情"};
    private PProject project;

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("采购");
        project = (PProject) getIntent().getSerializableExtra("PURCHASE_PROJECT_INFO");
        for (Fragment fragment : fragments) {
            // Each fragment gets its own Bundle, set here before any transaction adds the
            // fragment, since arguments can only be set before a fragment is attached.
            Bundle bundle = new Bundle();
            bundle.putSerializable("PURCHASE_PROJECT_INFO", project);
            fragment.setArguments(bundle);
        }
        DuMenuTab duMenuTab = (DuMenuTab) findViewById(R.id.dmt_menus);
        duMenuTab.setTitlesWithListener(0, new DuMenuTab.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int index, DuMenuTab.TabStyle style) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // replace removes whatever fragment is in fl_content before adding the selected
                // one, so only one tab's fragment is attached at a time.
                fragmentTransaction.replace(R.id.fl_content, fragments[index]);
                fragmentTransaction.commit();
            }
        }, titles);
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_project_detail;
    }
}
