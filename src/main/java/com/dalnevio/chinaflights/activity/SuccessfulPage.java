/*
 * Confirmation screen after a booking that shows the tracking number from the "TrackNo" extra and
 * offers to book again or view bookings. It registers with MyApplication.activityManager on create
 * and unregisters on destroy. Both buttons and the back key first finish every activity tracked
 * there. onResume drives a rating prompt through "config" strings: "firstSuccessfully" marks that
 * a prompt was shown, "oneMonthTime" holds the date one month ahead, and "noOpen" set to true
 * stops both prompts.
 */
package com.dalnevio.chinaflights.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.dalnevio.chinaflights.R;
import com.dalnevio.chinaflights.global.MyApplication;
import com.dalnevio.chinaflights.util.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SuccessfulPage extends Activity implements OnClickListener {

    private Calendar calendar;
    /**
     * Date-only pattern, so the one-month comparison works at day granularity.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private int code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.succeed_page);
        MyApplication.activityManager.addActivity(this);
        calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"), Locale.getDefault());
        calendar.add(Calendar.MONTH, 1);//设置时间为一个月以后
        // With "noOpen" true, marking firstSuccessfully here makes onResume skip the first-time
        // prompt.
        if(Boolean.parseBoolean(AppUtils.getConfigString(this, "noOpen", "false"))){
            AppUtils.setConfigString(SuccessfulPage.this, "firstSuccessfully", "true");
        }
        String transactionNo = getIntent().getStringExtra("TrackNo");
        code = getIntent().getIntExtra("Code", 2000);
        TextView title = (TextView) findViewById(R.id.tv_title_content);
        title.setText("Booking Successful");
        TextView tvTrackingContent = (TextView) findViewById(R.id.tv_tracking_content);
        tvTrackingContent.setText(transactionNo);
        TextView tvBook = (TextView) findViewById(R.id.tv_book);
        tvBook.setOnClickListener(this);
        TextView tvSeeBooking = (TextView) findViewById(R.id.tv_see_booking);
        tvSeeBooking.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!Boolean.parseBoolean(AppUtils.getConfigString(this, "firstSuccessfully", "false"))){
            AppUtils.setConfigString(SuccessfulPage.this, "firstSuccessfully", "true");
            AppUtils.showRateDialog(SuccessfulPage.this);
            // Stores the date from onCreate's calendar, one month ahead, as "yyyy-MM-dd". On this
            // same resume the check below finds that date not yet past, so no second dialog
            // appears.
            AppUtils.setConfigString(this, "oneMonthTime", dateFormat.format(calendar.getTime()));
        }
        if(!Boolean.parseBoolean(AppUtils.getConfigString(this, "noOpen", "false"))
                &&Boolean.parseBoolean(AppUtils.getConfigString(this, "firstSuccessfully", "false"))){
            Date nowDate = new Date();
            try {
                if(dateFormat.parse(AppUtils.getConfigString(this, "oneMonthTime", "")).before(nowDate)){
                    AppUtils.showRateDialog(SuccessfulPage.this);
                    // Resetting the flag sends the next resume into the first branch again, which
                    // shows the dialog and stores a new date one month ahead.
                    AppUtils.setConfigString(this, "firstSuccessfully", "false");
                }
            } catch (ParseException e) {
                // A missing or malformed "oneMonthTime" ends here, and no dialog is shown.
                e.printStackTrace();
            }
        }
    }

    public void onClick(View v) {
        // Runs on every click, so tracked activities are finished before the chosen screen is
        // started. MainUi receives "search" under the key "MainUi".
        MyApplication.activityManager.finishAllActivities();
        switch (v.getId()) {
            // 首页按钮
            case R.id.tv_book:
                Intent intent = new Intent(this, MainUi.class);
                intent.putExtra("MainUi", "search");
                startActivity(intent);
                overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
                break;
            case R.id.tv_see_booking:
                Intent intent1 = new Intent(this, MyBookings.class);
                startActivity(intent1);
                overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
                break;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MyApplication.activityManager.finishAllActivities();
            // This screen is finished explicitly after the tracked activities are finished.
            finish();
            overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
        }
        // Back is consumed; other keys, such as volume, get the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, so the manager drops this activity as it is
        // destroyed.
        MyApplication.activityManager.removeActivity(this);
        super.onDestroy();
    }
}
