/*
 * Lets the user set filters for received entrusts and returns them to the caller. Three groups of
 * TextViews act as single-choice options using the selected state, and two date fields are filled
 * through a date picker. The filter arrives in the "INTENT_RESULT_FILTER" extra and is changed in
 * place by each click. It is sent back with result code 1 only on confirm, and only when both
 * dates or neither are set. initBasic reads the extra and finds the views, initListener restores
 * the highlights from it or creates a default filter, and initData attaches the click listeners.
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

public class ReceivedAuthorizeFilterActivity extends BaseActivity implements SingleDatetimePicker.DatetimePickListener{

    private DuTitleNormal titleBar;

    private TextView readAllView,readAlreadyView,readYetView;
    private TextView outtimeAllView,outtimeAlreadyView,outtimeYetView;
    private TextView acceptAllView,acceptAlreadyView,acceptYetView;
    private TextView dateStartView,dateStopView;

    /**
     * Tracks the highlighted option in each group so the next choice can clear it.
     * selectedDateView records which date field the picker will fill.
     */
    private TextView selectedReadView,selectedOuttimeView,selectedAcceptView,selectedDateView;

    private ResultFilter resultFilter;
    private SingleDatetimePicker datePicker;

    /**
     * Does nothing unless a date field was tapped first. The label is built from the picker's
     * year, month and day, while the stored value comes from formatDate. Any target other than the
     * start field is treated as the stop date.
     */
    @Override public void onDatetimePicked(Date selectedDate, int year, int month, int day, int hour, int minute) {
        if(selectedDateView != null){
            String dateStr = ToastUtils.formatDate(selectedDate);
            selectedDateView.setText(year + "-" + month + "-" + day);
            if(selectedDateView == dateStartView){
                resultFilter.startDate = dateStr;
            }else {
                resultFilter.stopDate = dateStr;
            }
        }
    }

    @Override public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.tv_read_all:
                // Each option clears the group's previous highlight, highlights itself and writes
                // its code. Read codes are all -1, already 0, yet 1; outtime codes are all -1,
                // already 1, yet 0; accept codes are all 5, already 1, yet 0.
                if(selectedReadView != null)selectedReadView.setSelected(false);
                selectedReadView = readAllView;
                selectedReadView.setSelected(true);
                resultFilter.readState = -1;
                break;
            case R.id.tv_read_already:
                if(selectedReadView != null)selectedReadView.setSelected(false);
                selectedReadView = readAlreadyView;
                selectedReadView.setSelected(true);
                resultFilter.readState = 0;
                break;
            case R.id.tv_read_yet:
                if(selectedReadView != null)selectedReadView.setSelected(false);
                selectedReadView = readYetView;
                selectedReadView.setSelected(true);
                resultFilter.readState = 1;
                break;
            case R.id.tv_outtime_all:
                if(selectedOuttimeView != null)selectedOuttimeView.setSelected(false);
                selectedOuttimeView = outtimeAllView;
                selectedOuttimeView.setSelected(true);
                resultFilter.outtimeState = -1;
                break;
            case R.id.tv_outtime_already:
                if(selectedOuttimeView != null)selectedOuttimeView.setSelected(false);
                selectedOuttimeView = outtimeAlreadyView;
                selectedOuttimeView.setSelected(true);
                resultFilter.outtimeState = 1;
                break;
            case R.id.tv_outtime_yet:
                if(selectedOuttimeView != null)selectedOuttimeView.setSelected(false);
                selectedOuttimeView = outtimeYetView;
                selectedOuttimeView.setSelected(true);
                resultFilter.outtimeState = 0;
                break;
            case R.id.tv_accept_all:
                if(selectedAcceptView != null)selectedAcceptView.setSelected(false);
                selectedAcceptView = acceptAllView;
                selectedAcceptView.setSelected(true);
                resultFilter.acceptState = 5;
                break;
            case R.id.tv_accept_already:
                if(selectedAcceptView != null)selectedAcceptView.setSelected(false);
                selectedAcceptView = acceptAlreadyView;
                selectedAcceptView.setSelected(true);
                resultFilter.acceptState = 1;
                break;
            case R.id.tv_accept_yet:
                if(selectedAcceptView != null)selectedAcceptView.setSelected(false);
                selectedAcceptView = acceptYetView;
                selectedAcceptView.setSelected(true);
                resultFilter.acceptState = 0;
                break;
            // This only records the target field; the filter changes when the picker calls back,
            // so dismissing the picker leaves the dates as they were.
            case R.id.tv_date_start:
                selectedDateView = dateStartView;
                datePicker.show(getWindow().getDecorView());
                break;
            case R.id.tv_date_stop:
                selectedDateView = dateStopView;
                datePicker.show(getWindow().getDecorView());
                break;
            // Restores the same defaults as ResultFilter's field initialisers and clears both date
            // labels. Every highlight is removed, including the "all" options, and the screen
            // stays open.
            case R.id.tv_reset:
                if(selectedReadView != null)selectedReadView.setSelected(false);
                if(selectedOuttimeView != null)selectedOuttimeView.setSelected(false);
                if(selectedAcceptView != null)selectedAcceptView.setSelected(false);
                dateStartView.setText("");
                dateStopView.setText("");
                resultFilter.acceptState = 5;
                resultFilter.readState = -1;
                resultFilter.outtimeState = -1;
                resultFilter.startDate = null;
                resultFilter.stopDate = null;
                break;
            case R.id.tv_sure:
                // Rejects the case where exactly one date is set. For example, a start date with
                // no stop date shows the toast and keeps the screen open; with both or neither set
                // it continues.
                if((resultFilter.startDate != null || resultFilter.stopDate != null) && (resultFilter.startDate == null || resultFilter.stopDate == null)){
                    ToastUtils.show(activity, "开始时间和结束时间需要同时填写");
                    return;
                }
                // The launching intent is reused to carry the changed filter back to the caller.
                intent = getIntent();
                intent.putExtra("INTENT_RESULT_FILTER", resultFilter);
                setResult(1, intent);
                finish();
                break;
        }
    }

    /**
     * Serializable so it can travel in intent extras both ways. The defaults (accept 5, read -1,
     * outtime -1, no dates) match the "all" option of each group. The dates hold strings produced
     * by formatDate.
     */
    public static class ResultFilter implements Serializable{
        public int acceptState = 5;
        public int readState = -1;
        public int outtimeState = -1;
        public String startDate = null;
        public String stopDate = null;
    }


    @Override protected void initBasic(Bundle state) {
        titleBar = DuTitleNormal.create(activity, null).applyDefaultBackground().setTitleText("筛选");

        // This is null when the caller passes no filter; initListener creates a default one in
        // that case.
        resultFilter = (ResultFilter) getIntent().getSerializableExtra("INTENT_RESULT_FILTER");
        readAllView = findViewById(R.id.tv_read_all);
        readAlreadyView = findViewById(R.id.tv_read_already);
        readYetView = findViewById(R.id.tv_read_yet);
        outtimeAllView = findViewById(R.id.tv_outtime_all);
        outtimeAlreadyView = findViewById(R.id.tv_outtime_already);
        outtimeYetView = findViewById(R.id.tv_outtime_yet);
        acceptAllView = findViewById(R.id.tv_accept_all);
        acceptAlreadyView = findViewById(R.id.tv_accept_already);
        acceptYetView = findViewById(R.id.tv_accept_yet);
        dateStartView = findViewById(R.id.tv_date_start);
        dateStopView = findViewById(R.id.tv_date_stop);
        datePicker = SingleDatetimePicker.createDatePicker(activity, this);

    }

    /**
     * With no incoming filter, a default one is created and no option is highlighted. Otherwise
     * each group highlights the option for its code, and any code that is not recognised falls
     * back to that group's "all" option.
     */
    @Override protected void initListener() {
        if (resultFilter == null) {
            resultFilter = new ResultFilter();
        } else {
            //已读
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
            //询价过期
            if (resultFilter.outtimeState == 1) {
                selectedOuttimeView = outtimeAlreadyView;
                selectedOuttimeView.setSelected(true);
            } else if (resultFilter.outtimeState == 0) {
                selectedOuttimeView = outtimeYetView;
                selectedOuttimeView.setSelected(true);
            } else {
                selectedOuttimeView = outtimeAllView;
                selectedOuttimeView.setSelected(true);
            }
            //接受
            if (resultFilter.acceptState == 1) {
                selectedAcceptView = acceptAlreadyView;
                selectedAcceptView.setSelected(true);
            } else if (resultFilter.acceptState == 0) {
                selectedAcceptView = acceptYetView;
                selectedAcceptView.setSelected(true);
            } else {
                selectedAcceptView = acceptAllView;
                selectedAcceptView.setSelected(true);
            }
            //开始时间
            if(!TextUtils.isEmpty(resultFilter.startDate)){
                // Stored dates are strings, so they go through the String overload of formatDate
                // to be shown again.
                dateStartView.setText(ToastUtils.formatDate(resultFilter.startDate));
            }
            //结束时间
            if(!TextUtils.isEmpty(resultFilter.stopDate)){
                dateStopView.setText(ToastUtils.formatDate(resultFilter.stopDate));
            }
        }
    }

    /**
     * Listeners are attached here, after initListener has made sure resultFilter is not null,
     * which every click handler relies on.
     */
    @Override protected void initData() {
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
        dateStartView.setOnClickListener(this);
        dateStopView.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_received_authorize_sort;
    }
}
