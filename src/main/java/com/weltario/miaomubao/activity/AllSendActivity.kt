/*
 * Shows a chooser of four kinds of posts to create, headed by the day, weekday and month/year.
 * initBasic takes that date from MyHTTP.serverDatetime, not the device clock, and makes this
 * activity the click listener for the four option rows and the close icon. onClick opens the
 * chosen send screen and then closes the chooser. Leaving by the close icon or the back key plays
 * a different transition pair than leaving toward a send screen. The companion start function
 * launches the screen with its opening animation.
 */
package com.weltario.miaomubao.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.weltario.miaomubao.R
import com.weltario.miaomubao.net.MyHTTP
import com.weltario.miaomubao.utils.BaseActivity
import com.weltario.miaomubao.utils.Tools
import java.util.Calendar

class AllSendActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_all_send
    }

    override fun initBasic(savedInstanceState: Bundle?) {
        val llPurchase = findViewById<LinearLayout>(R.id.ll_purchase)
        val llSupply = findViewById<LinearLayout>(R.id.ll_supply)
        val llAuthorize = findViewById<LinearLayout>(R.id.ll_authorize)
        val llSendDynamic = findViewById<LinearLayout>(R.id.ll_sendDynamic)
        val ivClose = findViewById<ImageView>(R.id.iv_close)
        val tvDay = findViewById<TextView>(R.id.tv_day)
        val tvWeek = findViewById<TextView>(R.id.tv_week)
        val tvDate = findViewById<TextView>(R.id.tv_date)
        val date = MyHTTP.serverDatetime()
        val calendar = Calendar.getInstance()
        calendar.time = date
        val year = calendar[Calendar.YEAR].toString()
        // Calendar months count from zero, so a MONTH value of 2 is shown as "3".
        val mon = (calendar[Calendar.MONTH] + 1).toString()
        val day = calendar[Calendar.DAY_OF_MONTH].toString()
        // getWeek takes the same instant in epoch milliseconds, so the weekday matches the day
        // number shown.
        val week = Tools.instance.getWeek(date.time)
        tvDay.text = day
        tvDate.text = "$mon/$year"
        tvWeek.text = week
        // These registrations send clicks to onClick below; without them the rows would not
        // respond.
        llPurchase.setOnClickListener(this)
        llSupply.setOnClickListener(this)
        llAuthorize.setOnClickListener(this)
        llSendDynamic.setOnClickListener(this)
        ivClose.setOnClickListener(this)
    }

    override fun initListener() {}

    override fun initData() {}

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v!!.id) {
            R.id.ll_purchase -> {
                startActivity(Intent(mContext, SendPurchaseChoiceActivity::class.java))
                // Finishing right after the launch means pressing back on the send screen does not
                // return to this chooser.
                xfinish()
            }
            R.id.ll_supply -> {
                startActivity(Intent(mContext, SendSupplyActivity::class.java))
                xfinish()
            }
            R.id.ll_authorize -> {
                startActivity(Intent(mContext, SendAuthorizeActivity::class.java))
                xfinish()
            }
            R.id.ll_sendDynamic -> {
                startActivity(Intent(mContext, SendMyStateActivity::class.java))
                xfinish()
            }
            R.id.iv_close -> {
                finish()
                overridePendingTransition(R.anim.activity_out, R.anim.activity_back)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // Plays the same closing transition as the close icon.
        overridePendingTransition(R.anim.activity_out, R.anim.activity_back)
    }

    /**
     * Uses the opening transition pair, because this leaves toward a newly opened send screen
     * rather than closing back.
     */
    private fun xfinish() {
        finish()
        overridePendingTransition(R.anim.activity_int, R.anim.activity_out)
    }

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, AllSendActivity::class.java))
            activity.overridePendingTransition(R.anim.activity_int, R.anim.activity_out)
        }
    }
}
