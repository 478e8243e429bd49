/*
 * Lets the user narrow the received-quote list by read state, star state and a date range, by
 * editing a ResultFilter that arrives and leaves under the intent extra "INTENT_RESULT_FILTER".
 * initListener either highlights the views that match an incoming filter or creates a fresh
 * filter, and every later click in onClick writes straight into that same object. Both date rows
 * open one shared picker and record which row asked in pendingDateView, so onDatetimePicked knows
 * where to store the pick. Confirming returns the filter with result code 1, but only when both
 * dates or neither are set.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.weltario.components.SingleDatetimePicker;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;

import java.io.Serializable;
import java.util.Date;

/**
 * 收到的报价筛选界面
 */
public class ReceivedQuoteFilterActivity extends BaseActivity implements SingleDatetimePicker.DatetimePickListener {
    private DuTitleNormal titleBar;

    /**
     * Currently highlighted option in the read group. It stays null until an option is chosen or
     * restored, which is why every branch checks it before deselecting.
     */
    private TextView selectedReadView;
    private TextView readAllView;
    private TextView readAlreadyView;
    private TextView readYetView;

    /**
     * Same single-selection tracker, for the star group.
     */
    private TextView selectedStarView;
    private TextView starAllView;
    private TextView starAlreadyView;
    private TextView starYetView;

    /**
     * Row that the open date picker will fill. It is set just before the picker is shown and read
     * in onDatetimePicked.
     */
    private TextView pendingDateView;
    private TextView dateStartView;
    private TextView dateStopView;
    private SingleDatetimePicker datePicker;

    /**
     * Filter being edited. initListener creates it when the intent carries none, so onClick
     * assumes it is non-null.
     */
    private ResultFilter resultFilter;

    @Override
    public void onClick(View v) {
        // Each option group keeps one selected view: the old one is deselected, the new one
        // selected, and the matching code stored. Read codes are -1 all, 0 read, 1 unread. Star
        // codes are -1 all, 1 starred, 0 unstarred, so "already" maps to 0 for read but 1 for
        // star.
        switch (v.getId()) {
            case R.id.tv_read_all:{
                if (selectedReadView != null) {
                    selectedReadView.setSelected(false);
                }
                selectedReadView = readAllView;
                selectedReadView.setSelected(true);
                resultFilter.readState = -1;
            }
                break;
            case R.id.tv_read_already:{
                if (selectedReadView != null) {
                    selectedReadView.setSelected(false);
                }
                selectedReadView = readAlreadyView;
                selectedReadView.setSelected(true);
                resultFilter.readState = 0;
            }
                break;
            case R.id.tv_read_yet:{
                if (selectedReadView != null) {
                    selectedReadView.setSelected(false);
                }
                selectedReadView = readYetView;
                selectedReadView.setSelected(true);
                resultFilter.readState = 1;
            }
                break;

            case R.id.tv_star_all:{
                if (selectedStarView != null) {
                    selectedStarView.setSelected(false);
                }
                selectedStarView = starAllView;
                selectedStarView.setSelected(true);
                resultFilter.starState = -1;
            }
                break;
            case R.id.tv_star_already:{
                if (selectedStarView != null) {
                    selectedStarView.setSelected(false);
                }
                selectedStarView = starAlreadyView;
                selectedStarView.setSelected(true);
                resultFilter.starState = 1;
            }
                break;
            case R.id.tv_star_yet:{
                if (selectedStarView != null) {
                    selectedStarView.setSelected(false);
                }
                selectedStarView = starYetView;
                selectedStarView.setSelected(true);
                resultFilter.starState = 0;
            }
                break;

            // Both date rows share one picker, and pendingDateView decides which field the pick
            // lands in.
            case R.id.tv_date_start:{
                pendingDateView = dateStartView;
                datePicker.show(getWindow().getDecorView());
            }
                break;
            case R.id.tv_date_stop:{
                pendingDateView = dateStopView;
                datePicker.show(getWindow().getDecorView());
            }
                break;

            case R.id.tv_sure:
                // Start and end date must be both set or both empty. With only one set, a toast is
                // shown and the screen stays open.
                if ((resultFilter.startDate == null && resultFilter.endDate == null)
                        || (resultFilter.startDate != null && resultFilter.endDate != null)) {
                    // The filter is put back on the intent that started this screen and returned
                    // with result code 1.
                    Intent intent = getIntent();
                    intent.putExtra("INTENT_RESULT_FILTER", resultFilter);
                    setResult(1, intent);// 设置结果
                    finish();
                } else {
                    ToastUtils.showToast(activity, "开始时间和结束时间需要同时填写");
                }
                break;
            case R.id.tv_reset:
                // Reset clears the highlights and restores the defaults (-1, -1, no dates) without
                // closing. The selected-view fields still point at the old views, so the next
                // click just deselects them again.
                if (selectedReadView != null) {
                    selectedReadView.setSelected(false);
                }
                if (selectedStarView != null) {
                    selectedStarView.setSelected(false);
                }
                dateStartView.setText("");
                dateStopView.setText("");
                resultFilter.readState = -1;
                resultFilter.starState = -1;
                resultFilter.startDate = null;
                resultFilter.endDate = null;
                break;

            default:
                break;
        }
    }

    @Override
    public void onDatetimePicked(Date date, int year, int month, int day, int hour, int min) {
        // Picks with no pending row are ignored. The row shows year-month-day built from the
        // picker's ints, while the stored value is ToastUtils.formatDate(date), so the displayed
        // text and the stored string can differ in format.
        if (pendingDateView != null) {
            String displayDate = ToastUtils.formatDate(date);
            pendingDateView.setText(year + "-" + month + "-" + day);

            // Any row other than the start row is treated as the end date.
            if (pendingDateView == dateStartView) {
                resultFilter.startDate = displayDate;
            } else {
                resultFilter.endDate = displayDate;
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_received_quote_sort;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        titleBar = DuTitleNormal.create(activity, null)
                .applyDefaultBackground()
                .setTitleText("筛选");

        Intent intent = getIntent();
        // May be null when the caller sends no filter; initListener handles that case.
        resultFilter = (ResultFilter) intent.getSerializableExtra("INTENT_RESULT_FILTER");

        readAllView = findViewById(R.id.tv_read_all);
        readAlreadyView = findViewById(R.id.tv_read_already);
        readYetView = findViewById(R.id.tv_read_yet);

        starAllView = findViewById(R.id.tv_star_all);
        starAlreadyView = findViewById(R.id.tv_star_already);
        starYetView = findViewById(R.id.tv_star_yet);

        dateStartView = findViewById(R.id.tv_date_start);
        dateStopView = findViewById(R.id.tv_date_stop);
        datePicker = SingleDatetimePicker.createDatePicker(activity, this);
    }

    @Override
    protected void initListener() {
        // Needs the views looked up in initBasic. With no incoming filter, a default one is
        // created and nothing is highlighted. Otherwise each group highlights the view for the
        // stored code, and any unknown code falls back to "all"; for example, starState 1
        // highlights starAlreadyView.
        if (resultFilter == null) {
            resultFilter = new ResultFilter();
        } else {
            if (resultFilter.readState == 0) {
                selectedReadView = readAlreadyView;
                selectedReadView.setSelected(true);
            } else if (resultFilter.readState == 1) {
                selectedReadView = readYetView;
                selectedReadView.setSelected(true);
            } else {
                selectedReadView = readAllView;
                selectedReadView.setSelected(true);
            }

            if (resultFilter.starState == 0) {
                selectedStarView = starYetView;
                selectedStarView.setSelected(true);
            } else if (resultFilter.starState == 1) {
                selectedStarView = starAlreadyView;
                selectedStarView.setSelected(true);
            } else {
                selectedStarView = starAllView;
                selectedStarView.setSelected(true);
            }

            // Stored date strings go through ToastUtils.formatDate again for display, and empty or
            // null ones leave the row blank.
            if (!TextUtils.isEmpty(resultFilter.startDate)) {
                dateStartView.setText(ToastUtils.formatDate(resultFilter.startDate));
            }
            if (!TextUtils.isEmpty(resultFilter.endDate)) {
                dateStopView.setText(ToastUtils.formatDate(resultFilter.endDate));
            }
        }
    }

    @Override
    protected void initData() {
        // Every option, both date rows and the reset and sure buttons route to this activity's
        // onClick.
        findViewById(R.id.tv_reset).setOnClickListener(this);
        findViewById(R.id.tv_sure).setOnClickListener(this);

        readAllView.setOnClickListener(this);
        readAlreadyView.setOnClickListener(this);
        readYetView.setOnClickListener(this);

        starAllView.setOnClickListener(this);
        starAlreadyView.setOnClickListener(this);
        starYetView.setOnClickListener(this);

        dateStartView.setOnClickListener(this);
        dateStopView.setOnClickListener(this);
    }

    /**
     * Serializable so it can travel on the intent as an extra in both directions. A state of -1
     * means no filtering on that state.
     */
    public static class ResultFilter implements Serializable {
        public int readState = -1;//0 已读 1 未读 -1 全部
        public int starState = -1;//1已标星 0未标星 -1 全部
        /**
         * Filled from the picker through ToastUtils.formatDate; null means unset.
         */
        public String startDate = null;
        public String endDate = null;
    }
}
