/*
 * Fired by the six-hour heal alarm; reloads the stored list and schedules it again.
 */
package com.belnorio.nour;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HealReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context ctx, Intent in) { Alarms.reschedule(ctx); }
}
