/*
 * Filter screen for received purchases: it reads a ResultFilter from the launching intent,
 * preselects one option in each of three groups (read, outtime, accept) and shows any dates, then
 * lets the user change them. Each group keeps a reference to its selected view so that choosing
 * another option deselects the previous one, and every choice writes its code straight into the
 * filter object. One date picker serves both date fields; pickingDateView records which field the
 * pick belongs to. Confirming returns the same filter object under the same extra key, but only
 * when both dates or neither are set.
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
 * Option clicks and the confirm button come through onClick, and date picks through
 * onDatetimePicked.
 */
public class ReceivedPurchaseFilterActivity extends BaseActivity implements SingleDatetimePicker.DatetimePickListener {

    private SingleDatetimePicker datePicker;
    private DuTitleNormal titleBar;
    private TextView acceptAllView, acceptAlreadyView, acceptYetView,
            outtimeAllView, outtimeAlreadyView, outtimeYetView,
            readAllView, readAlreadyView, readYetView,
            startDateView, endDateView, selectedAcceptView,
            selectedOutView, selectedReadView, pickingDateView;
    /**
     * The object received from the caller, edited in place and sent back on confirm; a default
     * instance is created when none was passed.
     */
    private ResultFilter filter;

    @Override
    public void onDatetimePicked(Date date, int year, int month, int day, int hour, int minute) {
        // pickingDateView stays null until one of the date fields has been tapped.
        if (pickingDateView != null) {
            // The filter stores the formatted Date, while the label shows the picker's year, month
            // and day joined with dashes.
            String datetime = ToastUtils.formatDate(date);
            pickingDateView.setText(year + "-" + month + "-" + day);
            // Compares references to decide whether the pick belongs to the start or the end
            // field.
            if (pickingDateView == startDateView) {
                filter.startDate = datetime;
            } else {
                filter.endDate = datetime;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Read group codes: all -1, already 0, yet 1; the same codes are used to preselect the
            // group in initListener.
            case R.id.tv_read_all:
                if (selectedReadView != null) selectedReadView.setSelected(false);
                selectedReadView = readAllView;
                selectedReadView.setSelected(true);
                filter.readStatus = -1;
                break;
            case R.id.tv_read_already:
                if (selectedReadView != null) selectedReadView.setSelected(false);
                selectedReadView = readAlreadyView;
                selectedReadView.setSelected(true);
                filter.readStatus = 0;
                break;
            case R.id.tv_read_yet:
                if (selectedReadView != null) selectedReadView.setSelected(false);
                selectedReadView = readYetView;
                selectedReadView.setSelected(true);
                filter.readStatus = 1;
                break;
            // Outtime group codes: all -1, already 1, yet 0.
            case R.id.tv_outtime_all:
                if (selectedOutView != null) selectedOutView.setSelected(false);
                selectedOutView = outtimeAllView;
                selectedOutView.setSelected(true);
                filter.outtimeStatus = -1;
                break;
            case R.id.tv_outtime_already:
                if (selectedOutView != null) selectedOutView.setSelected(false);
                selectedOutView = outtimeAlreadyView;
                selectedOutView.setSelected(true);
                filter.outtimeStatus = 1;
                break;
            case R.id.tv_outtime_yet:
                if (selectedOutView != null) selectedOutView.setSelected(false);
                selectedOutView = outtimeYetView;
                selectedOutView.setSelected(true);
                filter.outtimeStatus = 0;
                break;
            // Accept group codes: all 0, already 2, yet 1.
            case R.id.tv_accept_all:
                if (selectedAcceptView != null) selectedAcceptView.setSelected(false);
                selectedAcceptView = acceptAllView;
                selectedAcceptView.setSelected(true);
                filter.acceptStatus = 0;
                break;
            case R.id.tv_accept_already:
                if (selectedAcceptView != null) selectedAcceptView.setSelected(false);
                selectedAcceptView = acceptAlreadyView;
                selectedAcceptView.setSelected(true);
                filter.acceptStatus = 2;
                break;
            case R.id.tv_accept_yet:
                if (selectedAcceptView != null) selectedAcceptView.setSelected(false);
                selectedAcceptView = acceptYetView;
                selectedAcceptView.setSelected(true);
                filter.acceptStatus = 1;
                break;
            // Puts back the same defaults as a new ResultFilter and shows no option as selected;
            // the selected-view references stay set, so the next click in a group deselects the
            // old view before selecting the new one.
            case R.id.tv_reset:
                if (selectedReadView != null) selectedReadView.setSelected(false);
                if (selectedOutView != null) selectedOutView.setSelected(false);
                if (selectedAcceptView != null) selectedAcceptView.setSelected(false);
                startDateView.setText("");
                endDateView.setText("");
                filter.acceptStatus = 0;
                filter.readStatus = -1;
                filter.outtimeStatus = -1;
                filter.startDate = null;
                filter.endDate = null;
                break;
            case R.id.tv_sure:
                // For example, a start date with no end date shows a toast and keeps the screen
                // open.
                if ((filter.startDate == null && filter.endDate == null) || (filter.startDate != null && filter.endDate != null)) {
                    // Sends the launching intent back as the result data; the caller reads
                    // INTENT_RESULT_FILTER after checking request code 1 and non-null data.
                    Intent intent = getIntent();
                    intent.putExtra("INTENT_RESULT_FILTER", filter);
                    setResult(1, intent);
                    finish();
                } else {
                    ToastUtils.showToast(activity,"开始时间和结束时间需要同时填写");
                }
                break;
            case R.id.tv_date_start:
                // Both date fields share one picker, so the target field must be recorded before
                // it is shown.
                pickingDateView = startDateView;
                datePicker.show(getWindow().getDecorView());
                break;
            case R.id.tv_date_stop:
                pickingDateView = endDateView;
                datePicker.show(getWindow().getDecorView());
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_received_purchase_sort;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        titleBar = DuTitleNormal.create(activity, null).applyDefaultBackground().setTitleText("筛选");
        // Null when the screen is started without the extra; initListener handles that case.
        filter = (ResultFilter) getIntent().getSerializableExtra("INTENT_RESULT_FILTER");
        readAllView = findViewById(R.id.tv_read_all);
        readAlreadyView = findViewById(R.id.tv_read_already);
        readYetView = findViewById(R.id.tv_read_yet);
        outtimeAllView = findViewById(R.id.tv_outtime_all);
        outtimeAlreadyView = findViewById(R.id.tv_outtime_already);
        outtimeYetView = findViewById(R.id.tv_outtime_yet);
        acceptAllView = findViewById(R.id.tv_accept_all);
        acceptAlreadyView = findViewById(R.id.tv_accept_already);
        acceptYetView = findViewById(R.id.tv_accept_yet);
        startDateView = findViewById(R.id.tv_date_start);
        endDateView = findViewById(R.id.tv_date_stop);
        datePicker = SingleDatetimePicker.createDatePicker(activity, this);
    }

    @Override
    protected void initListener() {
        // Without an incoming filter nothing is preselected. Otherwise each group selects the view
        // matching its code, and any unrecognised code falls back to that group's "all" option.
        if (filter == null) {
            filter = new ResultFilter();
        } else {
            int readState = filter.readStatus;
            if (readState == 0) {
                selectedReadView = readAlreadyView;
                selectedReadView.setSelected(true);
            } else if (readState == 1) {
                selectedReadView = readYetView;
                selectedReadView.setSelected(true);
            } else {
                selectedReadView = readAllView;
                selectedReadView.setSelected(true);
            }
            int outState = filter.outtimeStatus;
            if (outState == 0) {
                selectedOutView = outtimeYetView;
                selectedOutView.setSelected(true);
            } else if (outState == 1) {
                selectedOutView = outtimeAlreadyView;
                selectedOutView.setSelected(true);
            } else {
                selectedOutView = outtimeAllView;
                selectedOutView.setSelected(true);
            }
            int acceptState = filter.acceptStatus;
            if (acceptState == 2) {
                selectedAcceptView = acceptAlreadyView;
                selectedAcceptView.setSelected(true);
            } else if (acceptState == 1) {
                selectedAcceptView = acceptYetView;
                selectedAcceptView.setSelected(true);
            } else {
                selectedAcceptView = acceptAllView;
                selectedAcceptView.setSelected(true);
            }
            // Stored date strings are passed through formatDate before display; empty ones leave
            // the label blank.
            if (!TextUtils.isEmpty(filter.startDate)) {
                startDateView.setText(ToastUtils.formatDate(filter.startDate));
            }
            if (!TextUtils.isEmpty(filter.endDate)) {
                endDateView.setText(ToastUtils.formatDate(filter.endDate));
            }
        }
    }

    @Override
    protected void initData() {
        findViewById(R.id.tv_reset).setOnClickListener(this);
        findViewById(R.id.tv_sure).setOnClickListener(this);
        readAllView.setOnClickListener(this);
        readAlreadyView.setOnClickListener(this);
        readYetView.setOnClickListener(this);
        outtimeAllView.setOnClickListener(this);
        outtimeAlreadyView.setOnClickListener(this);
        outtimeYetView.setOnClickListener(this);
        acceptAllView.setOnClickListener(this);
        acceptAlreadyView.setOnClickListener(this);
        acceptYetView.setOnClickListener(this);
        startDateView.setOnClickListener(this);
        endDateView.setOnClickListener(this);
    }

    /**
     * Serializable so it can travel as an intent extra in both directions; its defaults match the
     * list screen's resetFilter values.
     */
    public static class ResultFilter implements Serializable {
        public int acceptStatus = 0;
        public int readStatus = -1;
        public int outtimeStatus = -1;
        public String startDate = null, endDate = null;
    }
}
