/*
 * Shows the user's coupons in an XListView with pull-to-refresh and load-more both switched off.
 * loadCoupons appends five Coupon objects built with the default constructor to the list it shares
 * with CouponAdapter and makes no request. The refresh and load-more callbacks only stop the
 * header and footer and stamp the refresh time, and item clicks do nothing.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.CouponAdapter;
import com.weltario.miaomubao.beans.Coupon;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

public class MyCouponActiviy extends BaseActivity implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_my_coupon;
	}

	private XListView listView;
	private final int startPage = 1;
	private CouponAdapter adapter;
	private List<Coupon> coupons = new ArrayList<Coupon>();

	// 加载代金券列表
	private void loadCoupons(int page) {
		// Each call adds five more entries to the existing list; nothing clears the list first.
		coupons.add(new Coupon());
		coupons.add(new Coupon());
		coupons.add(new Coupon());
		coupons.add(new Coupon());
		coupons.add(new Coupon());
		adapter.notifyDataSetChanged();
	}

	// 初始化基本视图
	@Override
	protected void initBasic(Bundle savedInstanceState) {
		setTitle("我的代金券");
		listView = (XListView) findViewById(R.id.xlv_my_coupon);
		adapter = new CouponAdapter(activity, coupons);
	}

	// 进入页面时候进行的操作
	@Override
	protected void initListener() {
		// 设置listView适配器
		listView.setAdapter(adapter);
		loadCoupons(-1);
	}

	// 停止刷新
	private void stopRefreshing() {
		// Both header and footer are stopped because either callback may be the caller. The
		// displayed time comes from ToastUtils.getCurrentTime.
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(ToastUtils.getCurrentTime());
	}

	// 初始化页面中用到的数据，对listView设置滑动监听
	@Override
	protected void initData() {
		// 设置不可以底部刷新
		listView.setPullLoadEnable(false);
		// 设置不可以顶部刷新
		listView.setPullRefreshEnable(false);

		listView.setXListViewListener(this);
		listView.setOnItemClickListener(this);
		// PauseOnScrollListener pauses imageLoader while the list scrolls or flings, then resumes
		// it.
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader,
				true, true));
	}

	@Override
	public void onLoadMore() {
		stopRefreshing();
	}

	@Override
	public void onRefresh() {
		stopRefreshing();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
}
