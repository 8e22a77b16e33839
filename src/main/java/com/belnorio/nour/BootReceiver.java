package com.belnorio.nour;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// يُعيد جدولة المنبهات بعد إعادة تشغيل الجهاز (تُمحى المنبهات عند الإقلاع).
public class BootReceiver extends BroadcastReceiver {
  /**
   * Any broadcast delivered here triggers a full reschedule. The action is not checked.
   */
  @Override public void onReceive(Context ctx, Intent in) { Alarms.reschedule(ctx); }
}
