/*
 * Shows a fixed screen titled 详情 from its layout, with no data to load and no listeners.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.utils.BaseActivity;

/**
 * 内容已被删除：详情页请求的供应、动态或帖子已不存在时显示
 */
public class DataIsDeletedActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_data_is_deleted;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("详情");
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListener() {
    }
}
