/*
 * Builds a home screen: a pull-to-refresh list whose header holds an auto-scrolling image banner,
 * three badge dots and a grid of shortcut tiles, with ad entries as the list rows below. initBasic
 * wires views, initListener attaches scroll and refresh callbacks, and initData sets the adapter
 * and starts two requests to the same endpoint, one filling mADList for the rows and one filling
 * mBannerList for the header banner. Both lists are shared between the loaders and their adapters,
 * so every change is followed by notifyDataSetChanged. The toolbar background darkens as the
 * banner scrolls under it, and the badge dots follow counts read from Informer on resume and on
 * numberHasChanged.
 */
package com.weltario.miaomubao.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.gyf.immersionbar.ImmersionBar;
import com.weltario.components.DuPointer;
import com.weltario.components.banner.DUBanner;
import com.weltario.components.banner.DUBannerAdapter;
import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.FindNewsActivity;
import com.weltario.miaomubao.activity.MyAuthorizeActivity;
import com.weltario.miaomubao.activity.MyNurseryActivity;
import com.weltario.miaomubao.activity.MyPurchaseProjectActivity;
import com.weltario.miaomubao.activity.MySupplyActivity;
import com.weltario.miaomubao.activity.PlantAllianceActivity;
import com.weltario.miaomubao.activity.PlantMapActivity;
import com.weltario.miaomubao.activity.PlantTypeActivity;
import com.weltario.miaomubao.activity.QRCodeCaptureActivity;
import com.weltario.miaomubao.activity.ReceivedAllQuoteActivity;
import com.weltario.miaomubao.activity.ReceivedPurchaseActivity;
import com.weltario.miaomubao.activity.SearchAtIndexActivity;
import com.weltario.miaomubao.activity.SearchPlantUtilityActivity;
import com.weltario.miaomubao.activity.WebActivity;
import com.weltario.miaomubao.adapter.Index2Adapter;
import com.weltario.miaomubao.beans.Banner2;
import com.weltario.miaomubao.net.ServerApi;
import com.weltario.miaomubao.net.core.CacheableCallback;
import com.weltario.miaomubao.service.Informer;
import com.weltario.miaomubao.service.Spymaster;
import com.weltario.miaomubao.utils.BaseFragment;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Index2Fragment extends BaseFragment implements Spymaster, XListView.IXListViewListener, AbsListView.OnScrollListener
{
    //定义
    private final int requestCode = 6517;
    //控件
    private XListView xlv_index2;
    /**
     * Kept as a field because onScroll reads its window position and background, and the header
     * callback toggles its visibility.
     */
    private Toolbar rl_actionbar_index2_layout;//标题栏rl_actionbar_index2_layout
    /**
     * Public, so code outside the fragment can reach the banner; onScroll uses its height and
     * window position to compute the toolbar fade.
     */
    public DUBanner dub_header_index2;
    /**
     * Badge dots inside headerView; updateDot shows or hides each one from an Informer count.
     */
    private DuPointer dp_has_quote;
    private DuPointer dp_has_entrust;
    private DuPointer dp_has_purchase;
    //控件---
    private Index2Adapter mADAdapter;
    /**
     * Row data for mADAdapter; loadADData owns it, and the adapter is handed this same instance,
     * so it must be changed in place and never reassigned.
     */
    private List<Banner2> mADList = new ArrayList<>();
    private View headerView;
    /**
     * Backing list for mBannerAdapter, passed in at construction; loadBannerData clears and
     * refills this same instance.
     */
    private List<Banner2.KeyEntity> mBannerList = new ArrayList<>();
    /**
     * Banner adapter built at field initialisation, before any view exists; its views only use
     * activity when getView runs, after attachment.
     */
    private DUBannerAdapter<Banner2.KeyEntity> mBannerAdapter = new DUBannerAdapter<Banner2.KeyEntity>(mBannerList)
    {
        @Override
        protected View getView(int position, View convertView)
        {
            //处理控件复用问题
            ImageView image;
            // A recycled ImageView is reused as is; with a null item the recycled view keeps
            // whatever picture it last showed.
            if(convertView == null)
            {
                // Size and scaling are set only on new views, since recycled ones already carry
                // them.
                image = new ImageView(activity);
                image.setAdjustViewBounds(false);//设置边界对齐
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);//下方不显示黑色边（上方也没有）
            }else
            {
                image = (ImageView) convertView;
            }
            //获取数据
            Banner2.KeyEntity data = getItem(position);
            //设置数据
            if(data != null)
            {
                // Loading is handed to imageLoader, so the picture appears later and the view is
                // returned at once.
                imageLoader.displayImage(data.getMedia(), image);
            }
            return image;
        }

        @Override
        protected void onBannerClicked(View view, int position)
        {
            // A click on a position with no item does nothing.
            Banner2.KeyEntity keyEntity = getItem(position);
            if(keyEntity != null)
            {
                // The target page gets both the link and the banner picture; the picture is read
                // from mBannerList directly, the same list that backs getItem.
                startActivity(new Intent(activity, WebActivity.class)
                        .putExtra("URL_",keyEntity.getUrl())
                        .putExtra("IMAGE_URL_INTENT", mBannerList.get(position).getMedia()));
            }
        }
    };

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_index2;
    }

    @Override
    protected boolean isImmersionBarEnabled()
    {
        return true;
    }

    /**
     * Binds toolbar and header views; must run before initListener and initData, which use the
     * fields set here.
     */
    @Override
    protected void initBasic(Bundle savedInstanceState) {
        //绑定
        xlv_index2 = (XListView) findViewById(R.id.xlv_index2);
        rl_actionbar_index2_layout = (Toolbar) findViewById(R.id.rl_actionbar_index2_layout);
        findViewById(R.id.tv_actionbar_index2_search).setOnClickListener(this);
        findViewById(R.id.iv_actionbar_index2_scan).setOnClickListener(this);
        //初始化---------------------------------
        mADAdapter = new Index2Adapter(activity,mADList);
        // The header is inflated with no parent, so its root layout params are not applied from a
        // container.
        headerView = getLayoutInflater().inflate(R.layout.header_index2_listview,null);
        dub_header_index2 = (DUBanner) headerView.findViewById(R.id.dub_header_index2);
        dub_header_index2.setIndicatorDefault(ColorUtils.getDrawable(activity, R.drawable.ad_pagecircle_normal));
        dub_header_index2.setIndicatorSelected(ColorUtils.getDrawable(activity, R.drawable.ad_pagecircle_pressed));
        // The page indicator dots sit at the right and the banner pages by itself once it has
        // data.
        dub_header_index2.setIndicatorGravity(Gravity.RIGHT);
        dub_header_index2.setAutoStart(true);
        dub_header_index2.setAdapter(mBannerAdapter);
        dp_has_quote = (DuPointer) headerView.findViewById(R.id.dp_has_quote);
        dp_has_entrust = (DuPointer) headerView.findViewById(R.id.dp_has_entrust);
        dp_has_purchase = (DuPointer) headerView.findViewById(R.id.dp_has_purchase);
        headerView.findViewById(R.id.ll_send_purchase).setOnClickListener(this);
        headerView.findViewById(R.id.ll_received_quote).setOnClickListener(this);
        headerView.findViewById(R.id.ll_brand_show).setOnClickListener(this);
        headerView.findViewById(R.id.ll_plant_map).setOnClickListener(this);
        headerView.findViewById(R.id.ll_send_supply).setOnClickListener(this);
        headerView.findViewById(R.id.ll_received_purchase).setOnClickListener(this);
        headerView.findViewById(R.id.ll_send_entrust).setOnClickListener(this);
        headerView.findViewById(R.id.ll_add_nursery).setOnClickListener(this);
        headerView.findViewById(R.id.ll_search_plant).setOnClickListener(this);
        headerView.findViewById(R.id.ll_plant_type).setOnClickListener(this);
        headerView.findViewById(R.id.ll_alliance).setOnClickListener(this);
        headerView.findViewById(R.id.ll_news).setOnClickListener(this);
        // Header added here, before initData calls setAdapter; older ListView versions reject
        // addHeaderView after an adapter is set.
        xlv_index2.addHeaderView(headerView);
        //---------------------------------

        //沉浸式
        ImmersionBar.setTitleBar(getActivity(), rl_actionbar_index2_layout);
        //沉浸式---
    }

    @Override
    protected void initListener() {
        //innerView===========================================================================
        XListUtils.defaultSetCannotLoad(xlv_index2, this);
        xlv_index2.setOnScrollListener(this);
        // While XListView reports its header showing, the toolbar is hidden but still keeps its
        // space, so it does not overlap the pull-down area.
        xlv_index2.setOnHeaderShowing(new XListView.OnHeaderShowing() {
            @Override
            public void onHeaderShowing(boolean showing) {
                rl_actionbar_index2_layout.setVisibility(showing ? View.INVISIBLE : View.VISIBLE);
            }
        });
        //innerView===========================================================================----
    }

    /**
     * Adapter set first so both loaders can notify it; each loader clears its list before its
     * request returns.
     */
    @Override
    protected void initData() {
        //绑定数据
        xlv_index2.setAdapter(mADAdapter);
        loadADData();
        loadBannerData();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Dots are refreshed on every return to the screen, since counts may have changed
        // elsewhere.
        updateDot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops Informer from calling numberHasChanged on a fragment whose views are gone.
        Informer.getInstance().unregisterSpy(this);
    }

    @Override
    public void numberHasChanged() {
        updateDot();
    }

    /**
     * Each tile and toolbar button opens its own activity; unknown ids go to the base class
     * handler.
     */
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.tv_actionbar_index2_search:
                startActivity(new Intent(activity, SearchAtIndexActivity.class));
                break;
            case R.id.iv_actionbar_index2_scan:
                startActivity(new Intent(activity, QRCodeCaptureActivity.class));
                break;
            case R.id.ll_send_purchase:
                startActivity(new Intent(activity, MyPurchaseProjectActivity.class));
                break;
            case R.id.ll_received_quote:
                startActivity(new Intent(activity, ReceivedAllQuoteActivity.class));
                break;
            case R.id.ll_brand_show:

                break;
            case R.id.ll_plant_map:
                startActivity(new Intent(activity, PlantMapActivity.class));
                break;
            case R.id.ll_send_supply:
                startActivity(new Intent(activity, MySupplyActivity.class));
                break;
            case R.id.ll_received_purchase:
                startActivity(new Intent(activity, ReceivedPurchaseActivity.class));
                break;
            case R.id.ll_send_entrust:
                startActivity(new Intent(activity, MyAuthorizeActivity.class));
                break;
            case R.id.ll_add_nursery:
                startActivity(new Intent(activity, MyNurseryActivity.class));
                break;
            case R.id.ll_search_plant:
                // The extra tells the plant search screen not to return a result, as this fragment
                // opens it with startActivity rather than for a result.
                startActivity(new Intent(activity, SearchPlantUtilityActivity.class).putExtra("INTENT_SHOULD_NOT_RETURN_BOOL",true));
                break;
            case R.id.ll_plant_type:
                startActivity(new Intent(activity, PlantTypeActivity.class));
                break;
            case R.id.ll_alliance:
                startActivity(new Intent(activity, PlantAllianceActivity.class));
                break;
            case R.id.ll_news:
                startActivity(new Intent(activity, FindNewsActivity.class));
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Reads three counts from Informer: the purchase dot uses ALL_COUNT[8], entrust uses [3] and
     * quote uses [2]. A count above zero shows the dot; INVISIBLE rather than GONE keeps the
     * header layout steady.
     */
    private void updateDot()
    {
        // init(activity) is called only on the first read; the two later reads rely on it having
        // set up the shared instance.
        if(Informer.getInstance().init(activity).getCountByKey(Informer.ALL_COUNT[8]) > 0)
            dp_has_purchase.setVisibility(View.VISIBLE);
        else
            dp_has_purchase.setVisibility(View.INVISIBLE);

        if(Informer.getInstance().getCountByKey(Informer.ALL_COUNT[3]) > 0)
            dp_has_entrust.setVisibility(View.VISIBLE);
        else
            dp_has_entrust.setVisibility(View.INVISIBLE);

        if(Informer.getInstance().getCountByKey(Informer.ALL_COUNT[2]) > 0)
            dp_has_quote.setVisibility(View.VISIBLE);
        else
            dp_has_quote.setVisibility(View.INVISIBLE);
    }

    /**
     * Reloads both data sets; XListUtils.onHttpError is called at once, before either request
     * answers, so whatever it does to the list does not wait for the new data.
     */
    @Override
    public void onRefresh() {
        loadADData();
        loadBannerData();
        XListUtils.onHttpError(xlv_index2);
    }

    @Override
    public void onLoadMore() {
        XListUtils.onHttpError(xlv_index2);
    }

    private void loadADData() {
        // Rows are cleared and the adapter notified before the request, so an empty list shows
        // until data arrives.
        mADList.clear();
        //刷新列表
        mADAdapter.notifyDataSetChanged();
        // Asks /banners/home with the "hometop" key; each array entry becomes one list row.
        mHttpCompat.get(activity, ServerApi.getUrl("/banners/home"), ServerApi.getBanner2("hometop"), new CacheableCallback<Banner2>() {
            @Override
            public void onFailure(int code, String message) {
                LogUtils.d(message);
            }

            @Override
            public void onPreSuccess(String object)
            {
                JSONObject jo = JsonUtils.getJSONObject(object);
                //加入缓存
                JSONArray ja = JsonUtils.getJSONArray(jo, "banners");
                int size = JsonUtils.length(ja);
                for(int i = 0; i < size;i++)
                {
                    final Banner2 d = new Banner2(JsonUtils.getJSONObjectAt(ja, i));
                    mADList.add(d);
                    addToCache(d);
                }
                // One notify after the loop, not per item.
                mADAdapter.notifyDataSetChanged();
            }

            @Override
            public void onSuccess(int code, String message)
            {
                clearCache(mADList);
                JSONObject jo = JsonUtils.getJSONObject(message);
                JSONArray ja = JsonUtils.getJSONArray(jo, "banners");
                int size = JsonUtils.length(ja);
                for(int i = 0; i < size;i++)
                {
                    final Banner2 d = new Banner2(JsonUtils.getJSONObjectAt(ja, i));
                    mADList.add(d);
                }
                mADAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Same endpoint as loadADData but with the "home_top" key, and only the first array entry is
     * used: its key list supplies every banner page.
     */
    private void loadBannerData()
    {
        mBannerList.clear();
        //刷新列表
        mBannerAdapter.notifyDataSetChanged();
        mHttpCompat.get(activity, ServerApi.getUrl("/banners/home"), ServerApi.getBanner2("home_top"), new CacheableCallback<Banner2.KeyEntity>() {
            @Override
            public void onFailure(int code, String message) {
                LogUtils.d(message);
            }

            @Override
            public void onPreSuccess(String object)
            {
                JSONObject jo = JsonUtils.getJSONObject(object);
                //加入缓存
                JSONArray ja = JsonUtils.getJSONArray(jo, "banners");
                // An empty or missing array leaves the banner empty, but the adapter is still
                // notified.
                if(JsonUtils.length(ja) > 0)
                {
                    final Banner2 data = new Banner2(JsonUtils.getJSONObjectAt(ja, 0));
                    final List<Banner2.KeyEntity> key = data.getKey();
                    mBannerList.addAll(key);
                    // The whole key list is cached at once with addAllToCache, not entry by entry
                    // as in loadADData.
                    addAllToCache(key);
                }
                mBannerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onSuccess(int code, String message)
            {
                // As in loadADData, mBannerList is not cleared here, so earlier pages stay unless
                // clearCache removes them.
                clearCache(mBannerList);
                JSONObject jo = JsonUtils.getJSONObject(message);
                JSONArray ja = JsonUtils.getJSONArray(jo, "banners");
                if(JsonUtils.length(ja) > 0)
                {
                    final Banner2 data = new Banner2(JsonUtils.getJSONObjectAt(ja, 0));
                    mBannerList.addAll(data.getKey());
                }
                mBannerAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        int head_height = dub_header_index2.getHeight();
        int dub_index2_top[] = new int[2];
        int actionbar_index2_top[] = new int[2];
        dub_header_index2.getLocationInWindow(dub_index2_top);
        rl_actionbar_index2_layout.getLocationInWindow(actionbar_index2_top);
        // 标题栏背景透明度随轮播图滚出的比例变化
        float percent;
        if(dub_header_index2.getWindowVisibility() == View.VISIBLE)
        {
            // Fraction of the banner that has slid up past the toolbar's top. Example: banner 400
            // px tall, toolbar top at y=100; with the banner top at 100 the result is 0, with it
            // at -100 it is 200/400 = 0.5.
            percent = (actionbar_index2_top[1] - dub_index2_top[1]) * 1.0f / head_height;
        }else
        {
            // A banner not visible in the window counts as fully scrolled away, which gives the
            // darkest background.
            percent = 1;
        }
        // Alpha is capped at 128 (half-opaque black) from 0.99 up, and is 0 below 0.15; between
        // them it grows with percent, e.g. 0.5 gives alpha 64. A zero banner height with equal
        // tops gives NaN, which fails both tests and casts to alpha 0.
        if(percent >= 0.99f)
        {
            int color = Color.argb(128,0,0, 0);
            rl_actionbar_index2_layout.setBackgroundColor(color);
        }else if(percent < 0.15f)
        {
            int color = Color.argb(0,0,0, 0);
            rl_actionbar_index2_layout.setBackgroundColor(color);
        }else
        {
            int color = Color.argb((int)(percent * 128),0,0, 0);
            rl_actionbar_index2_layout.setBackgroundColor(color);
        }
    }
}
