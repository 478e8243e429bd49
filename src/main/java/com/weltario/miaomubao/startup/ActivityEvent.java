/*
 * Event carrying an Activity, set in the constructor and read through getActivity.
 */
package com.weltario.miaomubao.startup;

import android.app.Activity;

public final class ActivityEvent implements Event<Activity>{

  private Activity activity;

  public ActivityEvent(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }
}
