/*
 * Shows a discovery menu of six rows, each opening its own activity, and two dot indicators fed by
 * UserCountManager counts. initBasic sets the title, looks up the dots, wires the row clicks and
 * registers the fragment as a count listener, which onDestroy removes. Both onResume and onUpdated
 * refresh the dots through refreshRedDots, so they reflect the counts on return to the screen and
 * on every reported change.
 */
package com.weltario.miaomubao.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.gyf.immersionbar.ImmersionBar;
import com.weltario.components.DuPointer;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.AddConcernActivity;
import com.weltario.miaomubao.activity.FindNewsActivity;
import com.weltario.miaomubao.activity.FriendsStateActivity;
import com.weltario.miaomubao.activity.PlantAllianceActivity;
import com.weltario.miaomubao.activity.PlantPriceActivity;
import com.weltario.miaomubao.activity.QRCodeCaptureActivity;
import com.weltario.miaomubao.service.CountListener;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.BaseFragment;

public class FindFragment extends BaseFragment implements CountListener {
    private DuPointer inboxDot;
    private DuPointer newDot;

    public FindFragment() {
        // Required empty public constructor
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_find;
    }

    protected void initListener() {

    }

    protected void initData() {
    }

    protected void initBasic(Bundle savedInstanceState) {
        setTitleBar("发现");

        inboxDot = findViewById(R.id.dp_has_new_inbox);
        newDot = findViewById(R.id.dp_has_new);
        findViewById(R.id.ll_news).setOnClickListener(this);
        findViewById(R.id.ll_add_concern).setOnClickListener(this);
        findViewById(R.id.ll_friends_state).setOnClickListener(this);
        findViewById(R.id.ll_scan).setOnClickListener(this);
        findViewById(R.id.ll_plant_price).setOnClickListener(this);
        findViewById(R.id.ll_alliance).setOnClickListener(this);

        // The listener is added after both dot views are looked up, so an update arriving right
        // away finds them set.
        UserCountManager.getInstance().init(activity).addListener(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Hands the toolbar to ImmersionBar to fit under the status bar, in line with
        // isImmersionBarEnabled returning true.
        ImmersionBar.setTitleBar(getActivity(), toolbar);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_news:
                startActivity(new Intent(activity, FindNewsActivity.class));
                break;

            case R.id.ll_add_concern:
                startActivity(new Intent(activity, AddConcernActivity.class));
                break;

            case R.id.ll_friends_state:
                startActivity(new Intent(activity, FriendsStateActivity.class));
                break;

            case R.id.ll_scan:
                startActivity(new Intent(activity, QRCodeCaptureActivity.class));
                break;

            case R.id.ll_plant_price:
                startActivity(new Intent(activity, PlantPriceActivity.class));
                break;

            case R.id.ll_alliance:
                startActivity(new Intent(activity, PlantAllianceActivity.class));
                break;
        }
        // super.onClick runs after the switch for every click, including ids no case handles.
        super.onClick(view);
    }

    @Override
    protected boolean isImmersionBarEnabled() {
        return true;
    }

    public void onDestroy() {
        super.onDestroy();
        UserCountManager.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshRedDots();
    }

    @Override
    public void onUpdated() {
        refreshRedDots();
    }

    /**
     * The inbox dot shows its count as text, while the second dot only toggles visibility. A count
     * of 3 gives a visible "3", and 0 gives INVISIBLE, which keeps the dot's layout space.
     * init(activity) is called on each refresh before the counts are read.
     */
    private void refreshRedDots() {
        UserCountManager instance = UserCountManager.getInstance().init(activity);
        int dot1Num = instance.getCount(UserCountManager.countKeys[1]);
        int dot2Num = instance.getCount(UserCountManager.countKeys[5]);
        if (dot1Num > 0) {
            inboxDot.setVisibility(View.VISIBLE);
            inboxDot.setText("" + dot1Num);
        } else {
            inboxDot.setVisibility(View.INVISIBLE);
        }
        if (dot2Num > 0) {
            newDot.setVisibility(View.VISIBLE);
        } else {
            newDot.setVisibility(View.INVISIBLE);
        }
    }
}
