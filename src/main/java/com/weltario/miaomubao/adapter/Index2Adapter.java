/*
 * Builds the rows of a home list from Banner2 items, where each item's style string picks one of
 * fifteen row layouts and unknown styles fall back to the last one. getItemViewType maps the style
 * to its index in the styles array. getView inflates the matching layout once and keeps a
 * ViewHolder as the row's tag, and ViewHolder.bind fills images, text and banners from the item's
 * key entities on every call. Clickable views carry their KeyEntity as a view tag. IndexClick,
 * openBannerKey and openBannerEntity turn the entity's URL into a workbench callback, the search
 * screen or an ACTION_VIEW intent. The context and the workbench listener are static, so every
 * instance shares the values set most recently.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.weltario.components.ObservableScrollView;
import com.weltario.components.RecyclerViewBanner;
import com.weltario.components.banner.BannerAdapter;
import com.weltario.components.banner.DUBanner;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.SearchPlantUtilityActivity;
import com.weltario.miaomubao.beans.Banner2;
import com.weltario.miaomubao.interfaces.ScrollViewListener;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ColorUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页 Adapter
 */

public class Index2Adapter extends AbsAdapter<Banner2> implements AbsListView.OnScrollListener {

    /**
     * The index of each entry is the list view type, so getViewTypeCount returns its length (15)
     * and reordering entries changes the type ids. "just_in_case" must stay last, because
     * getItemViewType returns styles.length - 1 for any style it cannot find, and getView inflates
     * the fallback layout for that slot, which bind leaves untouched. A new style needs an entry
     * before that last one, a layout case in getView, and cases in both the ViewHolder constructor
     * and bind.
     */
    private static final String[] styles = {
            "single_6",
            "row_2_col_5_10_0", "single_2", "single_3", "row_1_col_3_3_0",
            "row_2_col_2_4_0", "row_2_col_2_3_0", "single_0", "single_1",
            "row_1_col_2_2_0", "row_1_col_3_3_1", "single_4", "single_5", "row_2_col_2_3_1",
            "just_in_case"
    };

    /**
     * Static, and overwritten by every constructor call, so all instances see the Activity of the
     * newest adapter. Only the row_2_col_5_10_0 scroll indicator reads it, to get display metrics
     * and the x40 dimension.
     */
    private static Context context;

    /**
     * Static, set through setWorkbenchListener and read by all three routing methods when a URL
     * names a workbench. They call it without a null check, so it must be set before such a URL
     * can be opened.
     */
    private static WorkbenchListener workbenchListener;

    /**
     * Hands the items to AbsAdapter and replaces the shared static context with this Activity.
     */
    public Index2Adapter(Activity context, List<Banner2> dataSet) {
        super(dataSet);
        Index2Adapter.context = context;
    }

    /**
     * Holds the views of one row for a single style. The constructor looks up only that style's
     * ids, so every other field stays null, and bind must receive an item of the same style. The
     * view type guarantees this, because ListView only returns a convertView that was inflated for
     * the same getItemViewType.
     */
    private static class ViewHolder {
        ImageView single6Img0, single6Img1;
        TextView single6Name;
        RecyclerView single3Recycler;
        SingleAdapter3 single3Adapter;
        HomeAdAdapter2 homeAdAdapter;
        private DUBanner single2Banner;
        private RecyclerViewBanner single4Banner;
        private LinearLayout single1Layout;
        TextView single1Name;
        private LinearLayout single6Layout;
        private RecyclerViewBanner single5Banner;
        private RoundedImageView single0Img, row2Col3AltImg2, row2Col3AltImg1,
                row2Col3AltImg0, row1Col2Img1, row1Col2Img0, row1Col3AltImg1,
                row1Col3AltImg2, row1Col3AltImg0;
        /**
         * One listener per holder. It reads the tapped view's tag, so a view only navigates once
         * bind has tagged it with a KeyEntity.
         */
        private IndexClick clickListener = new IndexClick();
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private ImageView row2Col3Img2, row2Col3Img1, row2Col3Img0, row1Col3Img1, row1Col3Img2, row1Col3Img0, single1Img;
        private TextView single1Price, single1Unit, single1Date, single1Spec, single1Location;
        private ImageView row2Col4Img0, row2Col4Img1, row2Col4Img2, row2Col4Img3;
        private RecyclerView part1Recycler;
        private ViewPager viewPager;
        private ObservableScrollView scrollView;
        private TextView tv1, tv2;
        private LinearLayout indicatorLayout;

        /**
         * Uses the parent's context for inflating and for the child adapters, while the scroll
         * indicator below uses the static Activity context.
         */
        protected ViewHolder(View root, String style, final ViewGroup parent) {
            switch (style) {
                case "single_0":
                    single0Img = (RoundedImageView) root.findViewById(R.id.single_0);
                    // Click listeners are attached once, at construction. The entity they act on
                    // arrives later, as a tag set by bind.
                    single0Img.setOnClickListener(clickListener);
                    break;
                case "row_2_col_2_3_1":
                    row2Col3AltImg0 = (RoundedImageView) root.findViewById(R.id.row_2_col_2_3_1_img0);
                    row2Col3AltImg1 = (RoundedImageView) root.findViewById(R.id.row_2_col_2_3_1_img1);
                    row2Col3AltImg2 = (RoundedImageView) root.findViewById(R.id.row_2_col_2_3_1_img2);
                    row2Col3AltImg0.setOnClickListener(clickListener);
                    row2Col3AltImg1.setOnClickListener(clickListener);
                    row2Col3AltImg2.setOnClickListener(clickListener);
                    break;
                case "single_6":
                    // No click listener is attached here, because bind sets a fresh one each time.
                    single6Layout = (LinearLayout) root.findViewById(R.id.single_6);
                    single6Img0 = (ImageView) root.findViewById(R.id.single_6_iv_img0);
                    single6Img1 = (ImageView) root.findViewById(R.id.single_6_iv_img1);
                    single6Name = (TextView) root.findViewById(R.id.single_6_tv_name);
                    break;
                case "row_1_col_3_3_0":
                    row1Col3Img0 = (ImageView) root.findViewById(R.id.row_1_col_3_3_0_img0);
                    row1Col3Img1 = (ImageView) root.findViewById(R.id.row_1_col_3_3_0_img1);
                    row1Col3Img2 = (ImageView) root.findViewById(R.id.row_1_col_3_3_0_img2);
                    row1Col3Img0.setOnClickListener(clickListener);
                    row1Col3Img1.setOnClickListener(clickListener);
                    row1Col3Img2.setOnClickListener(clickListener);
                    break;
                case "single_1":
                    single1Layout = (LinearLayout) root.findViewById(R.id.single_1);
                    single1Img = (ImageView) root.findViewById(R.id.single_1_iv_img0);
                    single1Price = (TextView) root.findViewById(R.id.single_1_tv_price);
                    single1Unit = (TextView) root.findViewById(R.id.single_1_tv_unit);
                    single1Name = (TextView) root.findViewById(R.id.single_1_tv_name);
                    single1Date = (TextView) root.findViewById(R.id.single_1_tv_date);
                    single1Spec = (TextView) root.findViewById(R.id.single_1_tv_spec);
                    single1Location = (TextView) root.findViewById(R.id.single_1_tv_location);
                    single1Layout.setOnClickListener(clickListener);
                    break;
                case "single_2":
                    // The single_2, single_4 and single_5 cases only look up their banner here.
                    // Indicators, adapters and listeners are configured in bind.
                    single2Banner = (DUBanner) root.findViewById(R.id.single_2);
                    break;
                case "single_3":
                    single3Recycler = (RecyclerView) root.findViewById(R.id.single_3_rv);
                    single3Recycler.setItemAnimator(new DefaultItemAnimator());
                    // A horizontal LinearLayoutManager lays the entries out in one
                    // sideways-scrolling row. The adapter starts empty and is refilled on every
                    // bind.
                    LinearLayoutManager layoutManager = new LinearLayoutManager(parent.getContext(), LinearLayoutManager.HORIZONTAL, false);
                    single3Recycler.setLayoutManager(layoutManager);
                    single3Adapter = new SingleAdapter3(parent.getContext());
                    single3Recycler.setAdapter(single3Adapter);
                    break;
                case "single_4":
                    single4Banner = (RecyclerViewBanner) root.findViewById(R.id.rvb_banner);
                    break;
                case "single_5":
                    single5Banner = (RecyclerViewBanner) root.findViewById(R.id.rvb_banner_single5);
                    break;
                case "row_2_col_2_3_0":
                    row2Col3Img0 = (ImageView) root.findViewById(R.id.row_2_col_2_3_0_img0);
                    row2Col3Img1 = (ImageView) root.findViewById(R.id.row_2_col_2_3_0_img1);
                    row2Col3Img2 = (ImageView) root.findViewById(R.id.row_2_col_2_3_0_img2);
                    row2Col3Img0.setOnClickListener(clickListener);
                    row2Col3Img1.setOnClickListener(clickListener);
                    row2Col3Img2.setOnClickListener(clickListener);
                    break;
                case "row_2_col_2_4_0":
                    row2Col4Img0 = (ImageView) root.findViewById(R.id.row_2_col_2_4_0_img0);
                    row2Col4Img1 = (ImageView) root.findViewById(R.id.row_2_col_2_4_0_img1);
                    row2Col4Img2 = (ImageView) root.findViewById(R.id.row_2_col_2_4_0_img2);
                    row2Col4Img3 = (ImageView) root.findViewById(R.id.row_2_col_2_4_0_img3);
                    row2Col4Img0.setOnClickListener(clickListener);
                    row2Col4Img1.setOnClickListener(clickListener);
                    row2Col4Img2.setOnClickListener(clickListener);
                    row2Col4Img3.setOnClickListener(clickListener);
                    break;
                case "row_1_col_2_2_0":
                    row1Col2Img0 = (RoundedImageView) root.findViewById(R.id.row_1_col_2_2_0_img0);
                    row1Col2Img1 = (RoundedImageView) root.findViewById(R.id.row_1_col_2_2_0_img1);
                    row1Col2Img0.setOnClickListener(clickListener);
                    row1Col2Img1.setOnClickListener(clickListener);
                    break;
                case "row_1_col_3_3_1":
                    row1Col3AltImg0 = (RoundedImageView) root.findViewById(R.id.row_1_col_3_3_1_img0);
                    row1Col3AltImg1 = (RoundedImageView) root.findViewById(R.id.row_1_col_3_3_1_img1);
                    row1Col3AltImg2 = (RoundedImageView) root.findViewById(R.id.row_1_col_3_3_1_img2);
                    row1Col3AltImg0.setOnClickListener(clickListener);
                    row1Col3AltImg1.setOnClickListener(clickListener);
                    row1Col3AltImg2.setOnClickListener(clickListener);
                    break;
                case "row_2_col_5_10_0":
                    // Builds a ViewPager whose page is the inflated part1 layout holding a
                    // RecyclerView. The page is inflated without a parent so that the pager can
                    // attach it itself in instantiateItem.
                    final List<View> pages = new ArrayList<>();
                    View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_2_col_5_10_0_part1, null);
                    part1Recycler = (RecyclerView) view1.findViewById(R.id.rv_part1);
                    part1Recycler.setItemAnimator(new DefaultItemAnimator());
                    // A GridLayoutManager with a span count of 1, switched to horizontal, gives a
                    // single row that scrolls sideways.
                    RecyclerView.LayoutManager layoutManager1 = new GridLayoutManager(parent.getContext(), 1);
                    ((GridLayoutManager) layoutManager1).setOrientation(GridLayoutManager.HORIZONTAL);
                    part1Recycler.setLayoutManager(layoutManager1);
                    homeAdAdapter = new HomeAdAdapter2(parent.getContext());
                    part1Recycler.setAdapter(homeAdAdapter);
                    // pages ends up holding only view1, so the pager shows a single page.
                    pages.add(view1);

                    tv1 = (TextView) root.findViewById(R.id.tv_1);
                    tv2 = (TextView) root.findViewById(R.id.tv_2);
                    // Shown or hidden by bind according to the number of keys.
                    indicatorLayout = (LinearLayout) root.findViewById(R.id.ll_indecator);
                    viewPager = (ViewPager) root.findViewById(R.id.view_pager);

                    // A minimal PagerAdapter over the fixed pages list. The page view itself is
                    // the key object, so isViewFromObject is an identity check and destroyItem
                    // removes that same view.
                    viewPager.setAdapter(new PagerAdapter() {
                        @Override
                        public int getCount() {
                            return pages.size();
                        }

                        @Override
                        public boolean isViewFromObject(View view, Object o) {
                            return view == o;
                        }

                        @Override
                        public void destroyItem(ViewGroup container, int position, Object object) {
                            container.removeView(pages.get(position));
                        }

                        @Override
                        public Object instantiateItem(ViewGroup container, int position) {
                            container.addView(pages.get(position));
                            return pages.get(position);
                        }
                    });

                    // The horizontal scroll view inside the page drives tv1's left margin. The
                    // params object and the display metrics are fetched once here and reused by
                    // every scroll callback.
                    scrollView = (ObservableScrollView) view1.findViewById(R.id.horizontalScrollView1);
                    final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv1.getLayoutParams();
                    final DisplayMetrics dm = new DisplayMetrics();
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                            .getMetrics(dm);
                    // moves the indicator in step with the horizontal scroll position
                    scrollView.setScrollViewListener(new ScrollViewListener() {

                        @Override
                        public void onScrollChanged(ObservableScrollView observableScrollView, int x, int y, int oldx, int oldy) {
                            // Maps the scroll position onto the x40 dimension. The scrollable
                            // width is the child's measured width minus the display width, and x
                            // is turned into a fraction of it. Example: a 2160 px child on a 1080
                            // px display gives maxW 1080; at x 540, s is 0.5 and the margin is
                            // half of x40. The result is truncated to an int and reapplied through
                            // setLayoutParams so that tv1 is laid out again.
                            int maxW = scrollView.getChildAt(0)
                                    .getMeasuredWidth()
                                    - dm.widthPixels;
                            float s = (float) x / (float) maxW;
                            double leftMargin = context
                                    .getResources()
                                    .getDimension(
                                            R.dimen.x40)
                                    * (double) s;
                            params.leftMargin = (int) leftMargin;
                            tv1.setLayoutParams(params);
                        }
                    });

                    break;
                default:
                    break;
            }
        }

        /**
         * Runs on every getView, including for recycled rows, and returns at once for a null item.
         * Nothing is cleared first. A branch that skips because its key list is null or too short
         * leaves the images, texts and tags of the previous item bound to this row.
         */
        protected void bind(Banner2 data, final ViewGroup parent) {
            if (data == null) {
                return;
            }
            // Appending "" turns a null style into "null", which reaches the default case.
            switch (data.getStyle() + "") {
                case "single_0":
                    // Needs at least one key. The entity becomes the image's tag, which IndexClick
                    // resolves on tap.
                    if (data.getKey() != null && data.getKey().size() >= 1) {
                        List<Banner2.KeyEntity> list;
                        list = data.getKey();
                        imageLoader.displayImage(list.get(0).getMedia(), single0Img);
                        single0Img.setTag(list.get(0));
                    }
                    break;
                case "row_2_col_2_3_1":
                    // Fixed-slot layouts like this one bind only when the list holds at least as
                    // many keys as image slots (three here). Any extra keys are ignored.
                    if (data.getKey() != null && data.getKey().size() >= 3) {
                        List<Banner2.KeyEntity> list;
                        list = data.getKey();
                        imageLoader.displayImage(list.get(0).getMedia(), row2Col3AltImg0);
                        imageLoader.displayImage(list.get(1).getMedia(), row2Col3AltImg1);
                        imageLoader.displayImage(list.get(2).getMedia(), row2Col3AltImg2);
                        row2Col3AltImg0.setTag(list.get(0));
                        row2Col3AltImg1.setTag(list.get(1));
                        row2Col3AltImg2.setTag(list.get(2));
                    }
                    break;
                case "single_6":
                    // A missing or empty key list leaves the previous views in place. The first
                    // entry is expected to have content.
                    final List<Banner2.KeyEntity> keys0 = data.getKey();
                    if (keys0 == null || keys0.isEmpty()) {
                        break;
                    }
                    imageLoader.displayImage(keys0.get(0).getMedia(), single6Img0);
                    imageLoader.displayImage(keys0.get(0).getContent().getAvatar(), single6Img1);
                    single6Name.setText(keys0.get(0).getContent().getName());

                    // A new listener is set on each bind and captures this item's list. A tap
                    // therefore follows the latest data directly, rather than a view tag.
                    single6Layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openBannerEntity(keys0.get(0), parent);
                        }
                    });
                    break;
                case "row_1_col_3_3_0":
                    if (data.getKey() != null && data.getKey().size() >= 3) {
                        List<Banner2.KeyEntity> list;
                        list = data.getKey();
                        imageLoader.displayImage(list.get(0).getMedia(), row1Col3Img0);
                        imageLoader.displayImage(list.get(1).getMedia(), row1Col3Img1);
                        imageLoader.displayImage(list.get(2).getMedia(), row1Col3Img2);
                        row1Col3Img0.setTag(list.get(0));
                        row1Col3Img1.setTag(list.get(1));
                        row1Col3Img2.setTag(list.get(2));
                    }
                    break;
                case "single_1":
                    // Every text field comes from the first entity's content. The unit label is
                    // prefixed, so a unit of kg displays as 元/kg.
                    if (data.getKey() != null && data.getKey().size() >= 1) {
                        List<Banner2.KeyEntity> list;
                        Banner2.KeyContent content;
                        list = data.getKey();
                        imageLoader.displayImage(list.get(0).getMedia(), single1Img);
                        content = list.get(0).getContent();
                        single1Price.setText(content.getPlant_price());
                        single1Unit.setText("元/" + content.getPlant_unit());
                        single1Name.setText(content.getPlant_name());
                        single1Date.setText(content.getPlant_date());
                        single1Spec.setText(content.getPlant_specfication());
                        single1Location.setText(content.getPlant_region());
                        single1Layout.setTag(list.get(0));
                    }
                    break;
                case "single_2":
                    // Indicator drawables, gravity and auto start are reapplied, and a new
                    // BannerAdapter over keys2 is set on every bind, so the banner always shows
                    // the current item's entries.
                    final List<Banner2.KeyEntity> keys2 = data.getKey();
                    single2Banner.setIndicatorDefault(ColorUtils.getDrawable(parent.getContext(), R.drawable.ad_pagecircle_normal));
                    single2Banner.setIndicatorSelected(ColorUtils.getDrawable(parent.getContext(), R.drawable.ad_pagecircle_pressed));
                    single2Banner.setIndicatorGravity(5);
                    single2Banner.setAutoStart(true);
                    single2Banner.setAdapter(new BannerAdapter<Banner2.KeyEntity>(keys2) {
                        @Override
                        protected View getView(int position, View convertView) {
                            Log.i("152", "走了152");
                            ImageView imageView;
                            // Reuses the recycled ImageView when the banner passes one in. New
                            // views crop to fill with CENTER_CROP.
                            if (convertView == null) {
                                imageView = new ImageView(parent.getContext());
                                imageView.setAdjustViewBounds(false);
                                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            } else {
                                imageView = (ImageView) convertView;
                            }
                            Banner2.KeyEntity entity = getItem(position);
                            Log.i("153", "1" + imageView);
                            if (entity != null) {
                                imageLoader.displayImage(entity.getMedia(), imageView);
                            }
                            // The tag is overwritten even with null, so a recycled view cannot
                            // keep the previous entity. IndexClick ignores any tag that is not a
                            // KeyEntity.
                            imageView.setTag(entity);
                            return imageView;
                        }

                        @Override
                        protected void bindView(View view, int position) {
                            // Each bindView call is routed to IndexClick, which acts on the
                            // KeyEntity tagged on the view in getView.
                            clickListener.onClick(view);
                        }
                    });
                    break;
                case "single_3":
                    final List<Banner2.KeyEntity> keys3 = data.getKey();
                    // The list is cleared, refilled and notified in that order, so the recycler
                    // shows exactly this item's keys. The callback then resolves the tapped index
                    // against keys3 through openBannerKey.
                    single3Adapter.clearItems();
                    single3Adapter.addItems(keys3);
                    single3Adapter.notifyDataSetChanged();
                    single3Adapter.setClickListener(new SingleAdapter3.ItemClickCallback() {
                        @Override
                        public void onItemClick(int index) {
                            openBannerKey(keys3, index, parent);
                        }
                    });
                    break;
                case "single_4":
                    final List<Banner2.KeyEntity> keys4 = data.getKey();
                    // Images are not loaded here. The banner calls onSwitch with a position and a
                    // RoundedImageView, and the entity at that position in keys4 supplies both the
                    // image and the tag that the click listener reads. Both listeners are
                    // registered before the data is handed over with setRvBannerData.
                    single4Banner.setIndicatorInterval(2000);
                    single4Banner.setOnRvBannerClickListener(new RecyclerViewBanner.OnRvBannerClickListener() {
                        @Override
                        public void onBannerClick(int position, View view) {
                            clickListener.onClick(view);
                        }
                    });
                    single4Banner.setOnSwitchRvBannerListener(new RecyclerViewBanner.OnSwitchRvBannerListener() {
                        @Override
                        public void onSwitch(int position, RoundedImageView roundedImageView) {
                            Banner2.KeyEntity entity = keys4.get(position);
                            if (entity != null) {
                                imageLoader.displayImage(entity.getMedia(), roundedImageView);
                                roundedImageView.setTag(entity);
                            }
                        }
                    });
                    single4Banner.setRvBannerData(keys4);
                    break;
                // Same wiring as single_4, on its own banner and its own key list.
                case "single_5":
                    final List<Banner2.KeyEntity> keys5 = data.getKey();
                    single5Banner.setIndicatorInterval(2000);
                    single5Banner.setOnRvBannerClickListener(new RecyclerViewBanner.OnRvBannerClickListener() {
                        @Override
                        public void onBannerClick(int position, View view) {
                            clickListener.onClick(view);
                        }
                    });
                    single5Banner.setOnSwitchRvBannerListener(new RecyclerViewBanner.OnSwitchRvBannerListener() {
                        @Override
                        public void onSwitch(int position, RoundedImageView roundedImageView) {
                            Banner2.KeyEntity entity = keys5.get(position);
                            if (entity != null) {
                                imageLoader.displayImage(entity.getMedia(), roundedImageView);
                                roundedImageView.setTag(entity);
                            }
                        }
                    });
                    single5Banner.setRvBannerData(keys5);
                    break;
                case "row_2_col_2_3_0":
                    if (data.getKey() != null && data.getKey().size() >= 3) {
                        List<Banner2.KeyEntity> list;
                        list = data.getKey();
                        imageLoader.displayImage(list.get(0).getMedia(), row2Col3Img0);
                        imageLoader.displayImage(list.get(1).getMedia(), row2Col3Img1);
                        imageLoader.displayImage(list.get(2).getMedia(), row2Col3Img2);
                        row2Col3Img0.setTag(list.get(0));
                        row2Col3Img1.setTag(list.get(1));
                        row2Col3Img2.setTag(list.get(2));
                    }
                    break;
                case "row_2_col_2_4_0":
                    if (data.getKey() != null && data.getKey().size() >= 4) {
                        List<Banner2.KeyEntity> list;
                        list = data.getKey();
                        imageLoader.displayImage(list.get(0).getMedia(), row2Col4Img0);
                        imageLoader.displayImage(list.get(1).getMedia(), row2Col4Img1);
                        imageLoader.displayImage(list.get(2).getMedia(), row2Col4Img2);
                        imageLoader.displayImage(list.get(3).getMedia(), row2Col4Img3);
                        row2Col4Img0.setTag(list.get(0));
                        row2Col4Img1.setTag(list.get(1));
                        row2Col4Img2.setTag(list.get(2));
                        row2Col4Img3.setTag(list.get(3));
                    }
                    break;
                case "row_1_col_2_2_0":
                    if (data.getKey() != null && data.getKey().size() >= 2) {
                        List<Banner2.KeyEntity> list;
                        list = data.getKey();
                        imageLoader.displayImage(list.get(0).getMedia(), row1Col2Img0);
                        imageLoader.displayImage(list.get(1).getMedia(), row1Col2Img1);
                        row1Col2Img0.setTag(list.get(0));
                        row1Col2Img1.setTag(list.get(1));
                    }
                    break;
                case "row_1_col_3_3_1":
                    if (data.getKey() != null && data.getKey().size() >= 3) {
                        List<Banner2.KeyEntity> list;
                        list = data.getKey();
                        imageLoader.displayImage(list.get(0).getMedia(), row1Col3AltImg0);
                        imageLoader.displayImage(list.get(1).getMedia(), row1Col3AltImg1);
                        imageLoader.displayImage(list.get(2).getMedia(), row1Col3AltImg2);
                        row1Col3AltImg0.setTag(list.get(0));
                        row1Col3AltImg1.setTag(list.get(1));
                        row1Col3AltImg2.setTag(list.get(2));
                    }
                    break;
                case "row_2_col_5_10_0":
                    // Unlike the fixed-slot layouts, any non-null list is accepted. The whole list
                    // goes to splitItems after the adapter is cleared.
                    if (data.getKey() == null) {
                        break;
                    }
                    homeAdAdapter.clearItems();
                    homeAdAdapter.splitItems(data.getKey());
                    homeAdAdapter.notifyDataSetChanged();
                    // The indicator row appears only when there are more than ten keys: 12 keys
                    // show it, while exactly 10 hide it.
                    if (data.getKey().size() > 10) {
                        indicatorLayout.setVisibility(View.VISIBLE);
                    } else {
                        indicatorLayout.setVisibility(View.GONE);
                    }
                    // Ad taps go through openBannerEntity with the entity the adapter reports, not
                    // through a view tag.
                    homeAdAdapter.setListener(new HomeAdAdapter2.OnAdClickListener() {
                        @Override
                        public void onItemClick(Banner2.KeyEntity entity) {
                            Index2Adapter.openBannerEntity(entity, parent);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Shared click handler. It navigates only when the view's tag is a Banner2.KeyEntity, so
     * untagged views, or views tagged with null or anything else, do nothing.
     */
    public static class IndexClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Object object = v.getTag();
            if (object instanceof Banner2.KeyEntity) {
                onBannerClick(v, (Banner2.KeyEntity) object);
            }
        }

    }

    public static void openBannerKey(List<Banner2.KeyEntity> list, int pos, ViewGroup parent) {
        final String url = list.get(pos).getUrl();
        if ("weltario://buyerworkbench".equals(url)) {
            workbenchListener.onWorkbenchSelected(0);
        } else if ("weltario://sellerworkbench".equals(url))
            workbenchListener.onWorkbenchSelected(1);
        else if ("weltario://brokerworkbench".equals(url))
            workbenchListener.onWorkbenchSelected(2);
        else if ("weltario://supplysearch".equals(url)) {
            parent.getContext().startActivity(new Intent(parent.getContext(), SearchPlantUtilityActivity.class).putExtra("INTENT_SHOULD_NOT_RETURN_BOOL", true));
        } else {
            try {
                if (url.contains("weltario://")) {
                    Uri uri = Uri.parse(list.get(pos).getUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    parent.getContext().startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same routing as openBannerKey, applied to one entity. The entity must be non-null, because
     * its URL is read outside the try block.
     */
    public static void openBannerEntity(Banner2.KeyEntity entity, ViewGroup parent) {
        final String url = entity.getUrl();
        if ("weltario://buyerworkbench".equals(url)) {
            workbenchListener.onWorkbenchSelected(0);
        } else if ("weltario://sellerworkbench".equals(url))
            workbenchListener.onWorkbenchSelected(1);
        else if ("weltario://brokerworkbench".equals(url))
            workbenchListener.onWorkbenchSelected(2);
        else if ("weltario://supplysearch".equals(url)) {
            parent.getContext().startActivity(new Intent(parent.getContext(), SearchPlantUtilityActivity.class).putExtra("INTENT_SHOULD_NOT_RETURN_BOOL", true));
        } else {
            try {
                if (url.contains("weltario://")) {
                    Uri uri = Uri.parse(entity.getUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    parent.getContext().startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same routing again, reached through IndexClick. It returns quietly for a null entity and
     * starts activities from the tapped view's own context rather than a parent ViewGroup.
     */
    private static void onBannerClick(View view, Banner2.KeyEntity entity) {
        if (entity == null) {
            return;
        }
        final String url = entity.getUrl();
        final Context context = view.getContext();

        if ("weltario://buyerworkbench".equals(url)) {
            workbenchListener.onWorkbenchSelected(0);
        } else if ("weltario://sellerworkbench".equals(url))
            workbenchListener.onWorkbenchSelected(1);
        else if ("weltario://brokerworkbench".equals(url))
            workbenchListener.onWorkbenchSelected(2);
        else if ("weltario://supplysearch".equals(url)) {
            context.startActivity(new Intent(context, SearchPlantUtilityActivity.class).putExtra("INTENT_SHOULD_NOT_RETURN_BOOL", true));
        } else {
            try {
                if (url.contains("weltario://")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A linear search of styles for the item's style, whose index becomes the view type. Example:
     * "single_3" returns 3, while a null item, a null style or an unknown one such as "single_9"
     * returns 14, the just_in_case slot.
     */
    @Override
    public int getItemViewType(int position) {
        Banner2 item = getItem(position);
        if (item != null)
            for (int i = 0, len = styles.length; i < len; i++)
                if (styles[i].equals(item.getStyle()))
                    return i;
        return styles.length - 1;
    }

    /**
     * Must cover every value getItemViewType can return, 0 through styles.length - 1. Otherwise
     * ListView could hand back a convertView inflated for a different type.
     */
    @Override
    public int getViewTypeCount() {
        return styles.length;
    }

    /**
     * Inflates a layout only when ListView offers no recycled row of this type, then binds on
     * every call. The view type fixes both the layout and which holder fields exist, which is why
     * styles[type] is passed to the ViewHolder constructor.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        ViewHolder holder;
        if (convertView == null) {
            final String style = styles[type];
            // just_in_case is the only style without a case below, so it keeps this default.
            int resId = R.layout.item_index2_just_in_case;
            switch (style) {
                case "single_0":
                    resId = R.layout.item_index2_single_0;
                    break;
                case "row_1_col_3_3_1":
                    resId = R.layout.item_index2_row_1_col_3_3_1;
                    break;
                case "row_2_col_5_10_0":
                    resId = R.layout.item_row_2_col_5_10_0;
                    break;
                case "row_2_col_2_3_0":
                    resId = R.layout.item_index2_row_2_col_2_3_0;
                    break;
                case "row_2_col_2_4_0":
                    resId = R.layout.item_index2_row_2_col_2_4_0;
                    break;
                case "row_1_col_2_2_0":
                    resId = R.layout.item_index2_row_1_col_2_2_0;
                    break;
                case "row_1_col_3_3_0":
                    resId = R.layout.item_index2_row_1_col_3_3_0;
                    break;
                case "single_1":
                    resId = R.layout.item_index2_single_1;
                    break;
                case "single_2":
                    resId = R.layout.item_index2_single_2;
                    break;
                case "single_3":
                    resId = R.layout.item_single_3;
                    break;
                case "single_4":
                    resId = R.layout.item_index2_single_4;
                    break;
                case "single_6":
                    resId = R.layout.item_single_6;
                    break;
                case "single_5":
                    resId = R.layout.item_index2_single_5;
                    break;
                case "row_2_col_2_3_1":
                    resId = R.layout.item_index2_row_2_col_2_3_1;
                    break;
            }
            // attachToRoot is false: ListView adds the row itself, while the parent still supplies
            // layout params for the inflated root.
            convertView = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
            holder = new ViewHolder(convertView, style, parent);
            // The holder lives in the row's own tag, separate from the child view tags that carry
            // KeyEntity objects for clicks.
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder that was built for the same view type.
            holder = (ViewHolder) convertView.getTag();
        }
        // bind returns at once for a null item, leaving whatever the recycled row last displayed.
        holder.bind(getItem(position), parent);
        return convertView;
    }

    /**
     * Both OnScrollListener callbacks are empty, so registering this adapter as a list's scroll
     * listener changes nothing.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Writes the static field, so the listener set last by any instance serves every row and every
     * routing method.
     */
    public void setWorkbenchListener(WorkbenchListener listener) {
        workbenchListener = listener;
    }

    /**
     * Receives the workbench index chosen by a routing URL: 0 for buyer, 1 for seller, 2 for
     * broker.
     */
    public interface WorkbenchListener {
        void onWorkbenchSelected(int index);
    }
}
