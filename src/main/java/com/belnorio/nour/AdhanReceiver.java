/*
 * Turns each fired prayer alarm into sound or a notification. Reminder entries post a text
 * notification. Adhan entries that fire on time start the audio service, and all other cases post
 * a plain notification. After any non-reminder alarm it counts stored upcoming adhan times, and
 * below 25 it posts a notice asking the user to open the app to renew the schedule.
 */
package com.belnorio.nour;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AdhanReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context ctx, Intent in) {
    String name = in.getStringExtra("name");
    long t = in.getLongExtra("t", 0);
    int mode = in.getIntExtra("a", Alarms.A_ADHAN);
    // Reminders (a of 2 or more) return here, so they never start the service or the renewal
    // notice.
    if (mode >= Alarms.A_NUDGE) { nudge(ctx, name, t); return; }
    // An alarm delivered more than ten minutes after t counts as late. For example, t at 12:00
    // delivered at 12:11 gets only the notification and no audio.
    boolean late = System.currentTimeMillis() - t > 10 * 60 * 1000L;
    boolean native_ok = false;
    if (mode == Alarms.A_ADHAN && !late) {
      try {
        Intent svc = new Intent(ctx, AdhanService.class).putExtra("name", name).putExtra("t", t);
        if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc); else ctx.startService(svc);
        native_ok = true;
      } catch (Exception ignored) { }
    }
    // Reached for notification-only mode, a late alarm, or a service start that threw.
    if (!native_ok) notify(ctx, name, t);
    if (Alarms.remaining(ctx) < 25) {
      Alarms.channel(ctx);
      Notification.Builder nb;
      if (Build.VERSION.SDK_INT >= 26) nb = new Notification.Builder(ctx, Alarms.CH);
      else nb = new Notification.Builder(ctx);
      nb.setSmallIcon(android.R.drawable.ic_popup_reminder)
        .setContentTitle("افتح تطبيق رفيق الأوّابين لتجديد مواقيت الأذان")
        .setContentText("المواقيت المجدولة على وشك أن تنتهي")
        .setContentIntent(Alarms.show(ctx))
        .setAutoCancel(true);
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      // The fixed id 777 makes repeated notices replace one another instead of stacking.
      nm.notify(777, nb.build());
    }
  }
  /**
   * The body is split at its first newline, so "A\nB" gives title A and text B. With no newline,
   * or one at index 0, a default title is used and the whole body becomes the text.
   */
  public static void nudge(Context ctx, String body, long t) {
    Alarms.channel(ctx);
    int i = body.indexOf('\n');
    String title = i > 0 ? body.substring(0, i) : "تذكير لطيف من رفيق الأوّابين";
    String text = i > 0 ? body.substring(i + 1) : body;
    Notification.Builder nb;
    if (Build.VERSION.SDK_INT >= 26) nb = new Notification.Builder(ctx, Alarms.CH_NUDGE);
    else nb = new Notification.Builder(ctx);
    nb.setSmallIcon(android.R.drawable.ic_popup_reminder)
      .setContentTitle(title).setContentText(text)
      .setStyle(new Notification.BigTextStyle().bigText(text))
      .setContentIntent(Alarms.show(ctx)).setAutoCancel(true);
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.notify((int)(t / 60000) + 1, nb.build());
  }
  public static void notify(Context ctx, String name, long t) {
    Alarms.channel(ctx);
    Notification.Builder nb;
    if (Build.VERSION.SDK_INT >= 26) nb = new Notification.Builder(ctx, Alarms.CH);
    else nb = new Notification.Builder(ctx);
    nb.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
      .setContentTitle("حان الآن موعد صلاة " + name)
      .setContentText("حيّ على الصلاة")
      .setContentIntent(Alarms.show(ctx))
      .setAutoCancel(true);
    // Before API 26 there is no channel, so priority and sound are set here.
    if (Build.VERSION.SDK_INT < 26) nb.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    // The id is t in whole minutes, the same number op uses as the alarm's request code.
    nm.notify((int)(t / 60000), nb.build());
  }
}
