/*
 * Tests alarm scheduling through the bridge. schedulePrayers takes a JSON list of {t, n, a}
 * entries: a = 1 sets an alarm clock that starts the adhan, a = 0 posts a notification, and a = 2
 * is a gentle reminder. A 6-hour heal alarm rebuilds the stored list, as a boot broadcast does.
 */
package com.belnorio.nour;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
  static final long MIN = 60000, HOUR = 60 * MIN;
  Page p;
  ShadowAlarmManager am;
  long now;

  @Before public void open() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    p = new Page();
    am = shadowOf(p.a.getSystemService(AlarmManager.class));
    now = System.currentTimeMillis();
  }

  /**
   * JSONObject.quote escapes the name, so a newline in a reminder name survives as "\n".
   */
  static String prayer(long t, String n, int a) { return "{\"t\":" + t + ",\"n\":" + org.json.JSONObject.quote(n) + ",\"a\":" + a + "}"; }

  // كل منبّه بدقائقه من الآن ونوعه: c منبّه ساعة، i منبّه مسموح أثناء الخمول.
  String alarms() {
    StringBuilder b = new StringBuilder();
    for (ScheduledAlarm s : am.getScheduledAlarms())
      b.append((s.getTriggerAtMs() - now + 30000) / MIN).append(s.getAlarmClockInfo() != null ? "c " : s.isAllowWhileIdle() ? "i " : "? ");
    return b.toString().trim();
  }

  ScheduledAlarm at(long t) {
    // Matches the first alarm within half a minute of t, allowing for small scheduling offsets.
    for (ScheduledAlarm s : am.getScheduledAlarms()) if (Math.abs(s.getTriggerAtMs() - t) < 30000) return s;
    return null;
  }

  ShadowNotificationManager notes() { return shadowOf(p.a.getSystemService(NotificationManager.class)); }

  @Test public void schedulesAdhanClocksGentleRemindersAndHealReplacingTheOldList() throws Exception {
    // The entry an hour in the past is dropped, so only two entries are stored. The 360i entry is
    // the heal alarm 6 hours ahead.
    p.n.schedulePrayers("[" + prayer(now + HOUR, "العصر", 1) + "," + prayer(now + 2 * HOUR, "ذكر\nسبحان الله", 2)
      + "," + prayer(now - HOUR, "الظهر", 1) + "]");
    assertEquals("60c 120i 360i", alarms());
    assertEquals(2, new JSONArray(p.a.getSharedPreferences("alarms", 0).getString("list", "")).length());

    p.n.schedulePrayers("[" + prayer(now + 3 * HOUR, "المغرب", 1) + "," + prayer(now + 4 * HOUR, "العشاء", 1) + "]");
    // The second list replaces the first: the alarms at 60 and 120 are gone, and the single heal
    // alarm remains.
    assertEquals("180c 240c 360i", alarms());
    assertEquals(now + 3 * HOUR, new JSONArray(p.n.upcoming(1)).getJSONObject(0).getLong("t"));
    assertEquals(2, new org.json.JSONObject(p.n.getStatus()).getInt("count"));
  }

  @Test public void firedAlarmPlaysTheAdhanNotifiesOrRemindsGently() throws Exception {
    long t1 = now + MIN, t2 = now + 2 * MIN, t3 = now + 3 * MIN;
    // Each entry gets its own minute, so t / MIN separates their notification ids.
    p.n.schedulePrayers("[" + prayer(t1, "العصر", 1) + "," + prayer(t2, "المغرب", 0) + "," + prayer(t3, "ذكر\nسبحان الله", 2) + "]");
    at(t1).operation.send();
    at(t2).operation.send();
    at(t3).operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    Intent svc = shadowOf(p.a.getApplication()).getNextStartedService();
    assertEquals(AdhanService.class.getName(), svc.getComponent().getClassName());
    assertEquals("العصر", svc.getStringExtra("name"));
    assertNull(notes().getNotification((int) (t1 / MIN)));
    assertEquals("حان الآن موعد صلاة المغرب", notes().getNotification((int) (t2 / MIN)).extras.getString(Notification.EXTRA_TITLE));
    // A reminder uses id t / MIN + 1. Its name is split at the newline into title and text.
    Notification g = notes().getNotification((int) (t3 / MIN) + 1);
    assertEquals("ذكر", g.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("سبحان الله", g.extras.getString(Notification.EXTRA_TEXT));
    assertNotNull(notes().getNotification(777));

    // An adhan alarm 11 minutes late does not start the service; a notification is posted instead.
    long late = now - 11 * MIN;
    Alarms.setOne(p.a, p.a.getSystemService(AlarmManager.class), late, "العصر", 1);
    at(late).operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(p.a.getApplication()).getNextStartedService());
    assertNotNull(notes().getNotification((int) (late / MIN)));

    StringBuilder many = new StringBuilder("[");
    // With 26 hourly entries left, firing the first one does not post notification 777 again,
    // unlike the three-entry list above.
    for (int i = 1; i <= 26; i++) many.append(i > 1 ? "," : "").append(prayer(now + i * HOUR, "العصر", 1));
    p.n.schedulePrayers(many.append("]").toString());
    p.a.getSystemService(NotificationManager.class).cancel(777);
    at(now + HOUR).operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(notes().getNotification(777));
  }

  @Test public void bootAndHealScheduleTheStoredListAgain() throws Exception {
    long t = now + HOUR;
    p.n.schedulePrayers("[" + prayer(t, "العصر", 1) + "]");
    AlarmManager real = p.a.getSystemService(AlarmManager.class);
    // Cancelling the live alarm leaves only the stored list, which the boot broadcast and then the
    // heal alarm each schedule again.
    real.cancel(at(t).operation);
    p.a.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("60c 360i", alarms());

    real.cancel(at(t).operation);
    at(now + 6 * HOUR).operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("60c 360i", alarms());
  }

  @Test public void tryTheAlerts() {
    p.n.testNotif();
    assertEquals("حان الآن موعد صلاة تجريبي", notes().getNotification((int) (now / MIN)).extras.getString(Notification.EXTRA_TITLE));
    p.n.testAdhan();
    // testAdhan sets one alarm clock that rounds to a minute ahead.
    assertEquals("1c", alarms());
  }
}
