/*
 * Routes each toast to the main thread and shows it through one shared Toast, so a new message
 * replaces the current text instead of queueing behind it.
 */
package com.weltario.miaomubao.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts on the main thread, reusing a single Toast instance.
 */
public class ToastUtil {

	private static Toast toast;

	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	private static void showOnMainThread(final Context context, final String msg, final int duration) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					showToastNow(context, msg, duration);
				}
			});
		} else {
			showToastNow(context, msg, duration);
		}
	}

	public static void showToast(final Context context, final String msg) {
		showOnMainThread(context, msg, Toast.LENGTH_SHORT);
	}

	private static void showToastNow(Context context, String msg, int duration) {
		if (toast == null) {
			// The Toast is built with the first call's context and kept for every later call;
			// duration and text are set on each show.
			toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		}
		toast.setDuration(duration);
		toast.setText(msg);
		toast.show();
	}

}
