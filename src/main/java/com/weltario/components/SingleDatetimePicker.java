/*
 * Shows a popup with year, month, day, hour and minute wheels and reports the picked moment
 * through DatetimePickListener. One Calendar, starting at the current time, is the shared state.
 * The update methods take their initial selections from it, and onItemSelected writes each pick
 * back into it or into the year and month fields. The constructor runs updateYears, then
 * updateMonths, then updateDays, because each level depends on the one above. A year or month pick
 * re-runs the levels beneath it. The date and time sections are shown or hidden separately.
 */
package com.weltario.components;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.weltario.components.wheelpicker.WheelPicker;
import com.weltario.components.wheelpicker.WheelScrollView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SingleDatetimePicker implements View.OnClickListener, WheelPicker.OnItemSelectedListener {

    private WheelScrollView yearPicker, monthPicker, dayPicker;
    private WheelScrollView hourPicker, minutePicker;

    private LinearLayout dateLayout;

    private LinearLayout timeLayout;

    private int year,month,day;
    private int hour,minute;

    /**
     * Holds the selection as it is built. The seconds and milliseconds keep their values from
     * creation, so the reported Date carries them too.
     */
    private final Calendar calendar = Calendar.getInstance(Locale.CHINA);

    private final List<Integer> years=new ArrayList<Integer>(101),
                                months=new ArrayList<Integer>(13),
                                days=new ArrayList<Integer>(32),
                                hours=new ArrayList<Integer>(25),
                                minutes=new ArrayList<Integer>(61);


    private PopupWindow popupWindow;

    private DatetimePickListener listener;
    /**
     * Set by a year or month pick and cleared by a day pick. It decides whether updateDays keeps
     * the calendar's day or resets it to the 1st.
     */
    private boolean userChangedDate = false; //用户修改了年月份


    public static SingleDatetimePicker createDatePicker(Context context, DatetimePickListener listener) {
        return new SingleDatetimePicker(context, listener, true, false);
    }

    private SingleDatetimePicker(Context context, DatetimePickListener listener, boolean showDate, boolean showTime) {
        //1 创建弹窗
        View view = LayoutInflater.from(context).inflate(R.layout.pop_pick_datetime, null);

        dateLayout = (LinearLayout)view.findViewById(R.id.ll_pop_date);
        yearPicker = (WheelScrollView) view.findViewById(R.id.wp_pop_1);
        monthPicker = (WheelScrollView) view.findViewById(R.id.wp_pop_2);
        dayPicker = (WheelScrollView) view.findViewById(R.id.wp_pop_3);

        timeLayout = (LinearLayout)view.findViewById(R.id.ll_pop_time);
        hourPicker = (WheelScrollView) view.findViewById(R.id.wp_pop_4);
        minutePicker = (WheelScrollView) view.findViewById(R.id.wp_pop_5);

        //2 默认绑定事件
        view.findViewById(R.id.v_pick_city_pop_blank).setOnClickListener(this);
        view.findViewById(R.id.tv_pop_submit).setOnClickListener(this);
        view.findViewById(R.id.tv_pop_cancel).setOnClickListener(this);

        yearPicker.setOnItemSelectedListener(this);
        monthPicker.setOnItemSelectedListener(this);
        dayPicker.setOnItemSelectedListener(this);
        hourPicker.setOnItemSelectedListener(this);
        minutePicker.setOnItemSelectedListener(this);

        popupWindow = ToastUtils.createPopupWindow(view, true);

        this.listener = listener;


        updateYears();
        updateMonths();
        updateDays();
        updateTimes();

        // When neither section is requested, the date section is shown so the popup is never
        // empty. createDatePicker asks for the date only.
        setDateVisible(showDate || !showTime ); //没日期又没时间，就显示日期
        setTimeVisible(showTime);
    }


    public static SingleDatetimePicker create(Context context, boolean showDate, boolean showTime, DatetimePickListener listener) {
        return new SingleDatetimePicker(context,  listener, showDate, showTime);
    }

    /*
	 * 年,月已经定了，更新日，月份最多31天，最少28天
	 */
    private void updateDays() {
		// Setting the day to 1 before the month keeps the lenient Calendar from rolling over. For
		// example, day 31 with the month set to February would land in March.
		if (userChangedDate) { //被用户改过（主动点选月份，或年份） 那么就是就第一天
			day = 1;
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		} else {
			day = calendar.get(Calendar.DAY_OF_MONTH);
		}

		// Calendar months are 0-based while month here runs 1 to 12, hence month - 1.
		calendar.set(Calendar.MONTH, month - 1);
		days.clear();
		// getActualMaximum uses the calendar's year and month and gives 28, 29, 30 or 31, so
		// February of a leap year lists 29 days.
		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int i = 1; i <= maxDays; i++) {
			days.add(i);
		}

        dayPicker.setSuffix("日");
		dayPicker.setData(days);
		// day is 1-based and positions are 0-based, so day 15 selects index 14.
		dayPicker.setSelectedItemPosition(day - 1);
    }

    /*
	 * 年已经定了，更新月
	 */
    private void updateMonths() {
        calendar.set(Calendar.YEAR, year);
        // month is read back from the calendar, so a year change keeps the month already held
        // there.
        month = calendar.get(Calendar.MONTH) + 1; //Calendar 的月份从0开始
        months.clear();
        for(int i=1;i<=12;i++){
            months.add(i);
        }

        monthPicker.setSuffix("月");
        monthPicker.setData(months);
        monthPicker.setSelectedItemPosition(month - 1);
    }

    /**
     * Fills hours 0 to 23 and minutes 0 to 59 and selects the calendar's current values. Value and
     * position match because both lists start at 0. It runs once, from the constructor.
     */
    private void updateTimes() {

        hour = calendar.get(Calendar.HOUR_OF_DAY);
        for(int i=0;i<24;i++){
            hours.add(i);
        }
        hourPicker.setSuffix("时");
        hourPicker.setData(hours);
        hourPicker.setSelectedItemPosition(hour);

        minute = calendar.get(Calendar.MINUTE);
        for(int i=0;i<60;i++){
            minutes.add(i);
        }
        minutePicker.setSuffix("分");
        minutePicker.setData(minutes);
        minutePicker.setSelectedItemPosition(minute);


    }
    /**
     * 年要先定下来
     */
    private void updateYears() {
        //当前
        this.year = calendar.get(Calendar.YEAR);

        //最大
        int maxYear = this.year + 50;

        years.clear();
        // The list holds 101 years centered on the current one. With current year Y it runs from
        // Y-50 to Y+50, so index 50 is Y.
        for (int i = maxYear-100; i <= maxYear; i++) {
            this.years.add(i);
        }

        yearPicker.setSuffix("年");
        yearPicker.setData(years);
        yearPicker.setSelectedItemPosition(50);
    }


    @Override
    public void onItemSelected(WheelPicker picker, Object data, int position) {

        if(picker==yearPicker) { //选完年需要更新月份和日了
            userChangedDate=true;
            // The year is written into the calendar by updateMonths, which keeps the held month.
            // updateDays then resets the day to the 1st.
            year = years.get(position);
            updateMonths();
            updateDays();
        }else if(picker==monthPicker) { //选完月需要更新日
            userChangedDate=true;
            // The picked month is 1 to 12, and updateDays converts it for Calendar.
            month=months.get(position);
            updateDays();
        }else if(picker==dayPicker){
            // A day pick is written straight into the calendar, so a later year or month pick
            // starts again from the 1st.
            userChangedDate=false;
            System.out.println("---------------- mDay was "+day+" , "+calendar.get(Calendar.MONTH)+"-"+calendar.get(Calendar.DAY_OF_MONTH));
            day=days.get(position);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            System.out.println("---------------- mDay is "+day+" , "+calendar.get(Calendar.MONTH)+"-"+calendar.get(Calendar.DAY_OF_MONTH));
        }else if(picker==hourPicker){
            // Hour and minute go into the calendar at once and do not affect the date wheels.
            hour=hours.get(position);
            calendar.set(Calendar.HOUR_OF_DAY,hour);
        }else if(picker==minutePicker){
            minute=minutes.get(position);
            calendar.set(Calendar.MINUTE,minute);
        }

    }

    public void setDateVisible(boolean visible){
        dateLayout.setVisibility(visible?View.VISIBLE:View.GONE);
    }
    public void setTimeVisible(boolean visible){
        timeLayout.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    public void show(View parent) {
        if (popupWindow != null && !popupWindow.isShowing()) {
            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_pop_submit) {
            // Reports the calendar's Date together with the separate fields. month is 1 to 12, not
            // Calendar's 0 to 11.
            listener.onDatetimePicked(calendar.getTime(), year, month, day, hour, minute);
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public interface DatetimePickListener {
        /**
         * 年月日时分
         */
        public void onDatetimePicked(Date date,
                               int year, int month, int day, int hour, int minute);
    }

}
