/*
 * Restarts the alert service after the broadcast only when the "alerts" preference, set by
 * MainActivity's save, is true; start errors are swallowed.
 */
package com.raldefen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    SharedPreferences p = context.getSharedPreferences("raldefen", Context.MODE_PRIVATE);
    if (p.getBoolean("alerts", false)) {
      try { MainActivity.startAlerts(context); } catch (Throwable ignored) {}
    }
  }
}
