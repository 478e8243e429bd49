package com.weltario.miaomubao.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * 轮询服务
 */
public class PollingService extends Service {

    public static final String TAG = PollingService.class.getName();

    public static final boolean[] running = {false};
    private static Handler handler = new Handler();

    @Override
    public void onCreate() {
        running[0] = true;

        // 开启一个轮询
        handler.post(pollTask);
    }

    private Runnable pollTask = new Runnable() {

        @Override
        public void run() {

            poll();

            if (running[0]) {
                handler.postDelayed(pollTask, 30000);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        running[0] = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // 每次轮询执行的任务，目前为空
    public void poll(){
    }
}
