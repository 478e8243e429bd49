/*
 * Shows the points exchange center screen; on creation it only sets the layout and the title.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;

import api.RequestHelper;
import com.weltario.miaomubao.utils.BaseActivity;

import com.weltario.miaomubao.R;

public class ScoreActivity extends BaseActivity {
    private RequestHelper requestHelper = RequestHelper.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score);
        setTitle("积分兑换中心");
    }
}
