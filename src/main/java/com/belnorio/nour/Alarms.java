/*
 * Keeps the scheduled alarms in the "alarms" preferences under "list", a JSON array of objects
 * with t in epoch ms, n as the name and an optional mode a that defaults to adhan. schedule
 * cancels every stored entry, registers each new one due more than two seconds ahead, saves only
 * those, then arms a six-hour heal alarm. The heal and boot receivers call reschedule, which feeds
 * the stored list back through schedule. remaining and upcoming read the same list and skip
 * reminders. channel creates the notification channels on demand.
 */
package com.belnorio.nour;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public class Alarms {
  public static final String CH = "adhan_v1";
  public static final String CH_NUDGE = "nudge_v1";
  public static final String CH_PLAY = "adhan_play_v1";
  /**
   * FLAG_UPDATE_CURRENT lets a rebuilt PendingIntent carry fresh extras; FLAG_IMMUTABLE is added
   * from API 23.
   */
  static int fl() { return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0); }

  public static void channel(Context ctx) {
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    // Each channel is created only when absent, so calling this before every notification keeps
    // any settings the user changed.
    if (nm.getNotificationChannel(CH) == null) {
      NotificationChannel ch = new NotificationChannel(CH, "مواقيت الصلاة", NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("إشعار عند دخول وقت الصلاة");
      nm.createNotificationChannel(ch);
    }
    if (nm.getNotificationChannel(CH_NUDGE) == null) {
      NotificationChannel ch = new NotificationChannel(CH_NUDGE, "تذكيرات لطيفة", NotificationManager.IMPORTANCE_DEFAULT);
      ch.setDescription("تذكيرات هادئة بآيات ودعاء");
      nm.createNotificationChannel(ch);
    }
    if (nm.getNotificationChannel(CH_PLAY) == null) {
      NotificationChannel ch = new NotificationChannel(CH_PLAY, "تشغيل الأذان", NotificationManager.IMPORTANCE_HIGH);
      // The playback channel is silent because the service plays the audio itself.
      ch.setSound(null, null); ch.setDescription("يظهر أثناء تشغيل صوت الأذان");
      nm.createNotificationChannel(ch);
    }
  }

  // منذ أندرويد 12 يلزم إذن «المنبّهات الدقيقة».
  public static boolean canExact(Context ctx) {
    return Build.VERSION.SDK_INT >= 31
      ? ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms()
      : true;
  }
  static PendingIntent op(Context ctx, long t, String name, int a) {
    Intent in = new Intent(ctx, AdhanReceiver.class);
    in.setAction("com.belnorio.nour.ADHAN");
    in.putExtra("name", name);
    in.putExtra("t", t);
    in.putExtra("a", a);
    // The request code is the alarm's minute, so an entry rebuilt with the same t yields the same
    // PendingIntent that am.cancel can remove.
    return PendingIntent.getBroadcast(ctx, (int)(t / 60000), in, fl());
  }
  // أ: 1=تشغيل الأذان، 2 فأكثر=تذكير لطيف، وما سواهما إشعار فقط
  static final int A_ADHAN = 1, A_NUDGE = 2;
  static PendingIntent show(Context ctx) {
    Intent mi = new Intent(ctx, MainActivity.class);
    mi.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    // The fixed request code 5 gives every caller the same PendingIntent to the main activity.
    return PendingIntent.getActivity(ctx, 5, mi, fl());
  }
  // يجدول المنبّه بـ setAlarmClock فيُظهر رمزه في شريط الحالة كمنبّه حقيقي،
  // وإن فشل لأيّ سبب نرجع إلى setAndAllowWhileIdle دون خسارة التوقيت.
  public static void setOne(Context ctx, AlarmManager am, long t, String name, int ai) {
    PendingIntent pi = op(ctx, t, name, ai);
    // Reminders skip setAlarmClock, so they are not shown as the device's next alarm clock.
    if (ai >= A_NUDGE) { // تذكيرات لطيفة: منبّه عادي مسموح أثناء الخمول بدل منبّه الساعة
      try {
        if (Build.VERSION.SDK_INT >= 23) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
        else am.set(AlarmManager.RTC_WAKEUP, t, pi);
      } catch (Exception ignored) { }
      return;
    }
    try {
      // show(ctx) is what the system opens when the user taps this alarm in the status bar or
      // clock.
      am.setAlarmClock(new AlarmManager.AlarmClockInfo(t, show(ctx)), pi);
    } catch (Exception e) {
      try {
        if (Build.VERSION.SDK_INT >= 23) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
        else am.set(AlarmManager.RTC_WAKEUP, t, pi);
      } catch (Exception e2) { }
    }
  }

  /**
   * Synchronized so calls from boot, heal and the app in this process do not interleave cancelling
   * and saving.
   */
  public static synchronized void schedule(Context ctx, String json) {
    SharedPreferences p = ctx.getSharedPreferences("alarms", Context.MODE_PRIVATE);
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    try {
      JSONArray old = new JSONArray(p.getString("list", "[]"));
      for (int i = 0; i < old.length(); i++) {
        JSONObject o = old.getJSONObject(i);
        // Cancelling rebuilds each stored entry through op, so the request code matches the one
        // used when it was scheduled.
        am.cancel(op(ctx, o.getLong("t"), o.getString("n"), o.optInt("a", A_ADHAN)));
      }
      JSONArray nw = new JSONArray(json);
      long now = System.currentTimeMillis();
      JSONArray keep = new JSONArray();
      for (int i = 0; i < nw.length(); i++) {
        JSONObject o = nw.getJSONObject(i);
        long t = o.getLong("t");
        // Entries due within two seconds or already past are dropped and not saved. With now at
        // 1000, t of 2500 is skipped and t of 3001 is kept.
        if (t > now + 2000) { setOne(ctx, am, t, o.getString("n"), o.optInt("a", A_ADHAN)); keep.put(o); }
      }
      p.edit().putString("list", keep.toString()).apply();
    } catch (Exception ignored) { }
    heal(ctx);
  }

  // منبّه بعد 6 ساعات يُعيد جدولة المواقيت المحفوظة تحسّبًا لفقدها.
  public static void heal(Context ctx) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    Intent in = new Intent(ctx, HealReceiver.class);
    in.setAction("com.belnorio.nour.HEAL");
    // The fixed request code 91 makes each call replace the pending heal alarm, moving it to six
    // hours from now.
    PendingIntent pi = PendingIntent.getBroadcast(ctx, 91, in, fl());
    long t = System.currentTimeMillis() + 6 * 60 * 60 * 1000L;
    try {
      if (Build.VERSION.SDK_INT >= 23) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
      else am.set(AlarmManager.RTC_WAKEUP, t, pi);
    } catch (Exception ignored) { }
  }

  public static void reschedule(Context ctx) {
    // يُعيد جدولة المواقيت المخزَّنة.
    schedule(ctx, ctx.getSharedPreferences("alarms", Context.MODE_PRIVATE).getString("list", "[]"));
  }
  // يعدّ مواقيت الأذان القادمة المجدولة (دون التذكيرات اللطيفة).
  public static int remaining(Context ctx) {
    try {
      JSONArray a = new JSONArray(ctx.getSharedPreferences("alarms", Context.MODE_PRIVATE).getString("list", "[]"));
      long now = System.currentTimeMillis();
      int n = 0;
      for (int i = 0; i < a.length(); i++)
        if (a.getJSONObject(i).getLong("t") > now && a.getJSONObject(i).optInt("a", A_ADHAN) < A_NUDGE) n++;
      return n;
    } catch (Exception e) { return 0; }
  }
  // أول `count` من مواقيت الأذان القادمة في القائمة المخزّنة، بصيغة JSON.
  public static String upcoming(Context ctx, int count) {
    JSONArray o = new JSONArray();
    try {
      JSONArray a = new JSONArray(ctx.getSharedPreferences("alarms", Context.MODE_PRIVATE).getString("list", "[]"));
      long now = System.currentTimeMillis();
      // Entries are taken in stored order without sorting, stopping once count of them match.
      for (int i = 0; i < a.length() && o.length() < count; i++) // نُجمّع count أوقاتًا قادمة
        if (a.getJSONObject(i).getLong("t") > now && a.getJSONObject(i).optInt("a", A_ADHAN) < A_NUDGE) o.put(a.getJSONObject(i));
    } catch (Exception ignored) { }
    return o.toString();
  }
}
