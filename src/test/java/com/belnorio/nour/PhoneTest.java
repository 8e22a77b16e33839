/*
 * Tests device features reached through the bridge: background recitation with a wake lock,
 * location, compass, speech search, status reporting, settings shortcuts and small tools. Each
 * test gets a new Page and its application shadow through field initialisers.
 */
package com.belnorio.nour;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
  Page p = new Page();
  ShadowApplication app = shadowOf(p.a.getApplication());

  /**
   * Takes the next started activity from the queue, so each call sees a newer intent.
   */
  Intent started() { return shadowOf(p.a).getNextStartedActivity(); }
  static Location at(double lat, double lng, long time) {
    Location l = new Location(LocationManager.NETWORK_PROVIDER);
    l.setLatitude(lat); l.setLongitude(lng); l.setTime(time);
    return l;
  }

  /**
   * startPlay only starts PlayService, which shows the title as notification text and holds a wake
   * lock. stopPlay sends another command that stops the service and releases the lock.
   */
  @Test public void playsInTheBackgroundUntilStopped() {
    p.n.startPlay("سورة الملك");
    Intent in = app.getNextStartedService();
    PlayService s = Robolectric.buildService(PlayService.class, in).create().startCommand(0, 1).get();
    assertEquals("سورة الملك", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
    PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
    assertTrue(wl.isHeld());
    p.n.stopPlay();
    s.onStartCommand(app.getNextStartedService(), 0, 2);
    assertTrue(shadowOf(s).isStoppedBySelf());
    assertFalse(wl.isHeld());
  }

  /**
   * Request code 12 is the location request, and its results come back through onNativeLoc. A
   * denial reports 'denied', and both providers off reports 'off'. A last-known fix 1 minute old
   * is reported at once; one 7 hours old is passed over for the next live update.
   */
  @Test public void findsTheLocation() throws Exception {
    p.n.requestLocation();
    assertEquals(12, shadowOf(p.a).getLastRequestedPermission().requestCode);
    p.a.onRequestPermissionsResult(12, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, new int[] { PackageManager.PERMISSION_DENIED });
    assertEquals("window.onNativeLoc&&onNativeLoc(0,0,'denied')", p.js());

    app.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    ShadowLocationManager lm = shadowOf(p.a.getSystemService(LocationManager.class));
    lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    p.n.requestLocation();
    assertEquals("window.onNativeLoc&&onNativeLoc(0,0,'off')", p.js());

    lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(21.4, 39.8, System.currentTimeMillis() - 60000));
    p.n.requestLocation();
    assertEquals("window.onNativeLoc&&onNativeLoc(21.4,39.8,'')", p.js());

    lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(21.4, 39.8, System.currentTimeMillis() - 7 * 3600000L));
    p.n.requestLocation();
    lm.simulateLocation(at(24.5, 46.7, System.currentTimeMillis()));
    assertEquals("window.onNativeLoc&&onNativeLoc(24.5,46.7,'')", p.js());
  }

  /**
   * Without a rotation-vector sensor, hasCompass is false and startCompass reports (-1,-1). The
   * event z = sin 45° is half of a 90° turn about the vertical axis, whose azimuth of -90° is
   * reported as 270.0 with accuracy HIGH (3). Stopping, or pausing the activity, removes the
   * listener.
   */
  @Test public void compassReportsHeadingFromTheRotationSensor() {
    assertFalse(p.n.hasCompass());
    p.n.startCompass();
    assertEquals("window.onHeading&&onHeading(-1,-1)", p.js());

    SensorManager sm = p.a.getSystemService(SensorManager.class);
    ShadowSensorManager ssm = shadowOf(sm);
    Sensor rv = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    ssm.addSensor(rv);
    assertTrue(p.n.hasCompass());
    p.n.startCompass();
    ssm.getListeners().get(0).onAccuracyChanged(rv, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
    float s = (float) Math.sin(Math.toRadians(45));
    ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rv, new float[] { 0, 0, s }).build());
    assertEquals("window.onHeading&&onHeading(270.0,3)", p.js());
    p.n.stopCompass();
    assertTrue(ssm.getListeners().isEmpty());
    p.n.startCompass();
    p.c.pause();
    assertTrue(ssm.getListeners().isEmpty());
  }

  /**
   * A denied microphone reports 9, SpeechRecognizer's insufficient-permissions code. With no
   * recognition service installed, the error is -1. Recognised text has each quote and backslash
   * replaced by a space, so "سورة 'الكهف' \" ends with three spaces and fits in a single-quoted JS
   * string. Recogniser errors such as 7 are passed on unchanged.
   */
  @Test public void speaksToSearch() {
    p.n.startListen();
    assertEquals(MainActivity.REQ_MIC, shadowOf(p.a).getLastRequestedPermission().requestCode);
    p.a.onRequestPermissionsResult(MainActivity.REQ_MIC, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_DENIED });
    assertEquals("window.onSpeechErr&&onSpeechErr(9)", p.js());

    app.grantPermissions(Manifest.permission.RECORD_AUDIO);
    assertFalse(p.n.speechAvailable());
    p.n.startListen();
    assertEquals("window.onSpeechErr&&onSpeechErr(-1)", p.js());

    ComponentName svc = new ComponentName("recognizer", "recognizer.Service");
    shadowOf(p.a.getPackageManager()).addServiceIfNotPresent(svc);
    shadowOf(p.a.getPackageManager()).addIntentFilterForService(svc, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    assertTrue(p.n.speechAvailable());
    p.n.startListen();
    ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    assertEquals("ar-SA", sr.getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
    Bundle b = new Bundle();
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("سورة 'الكهف' \\")));
    sr.triggerOnPartialResults(b);
    assertEquals("window.onSpeechPartial&&onSpeechPartial('سورة  الكهف   ')", p.js());
    sr.triggerOnResults(b);
    assertEquals("window.onSpeech&&onSpeech('سورة  الكهف   ')", p.js());
    sr.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    assertEquals("window.onSpeechErr&&onSpeechErr(7)", p.js());
  }

  @Test public void reportsStatusAndOpensSettings() throws Exception {
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    shadowOf(p.a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(p.a.getPackageName(), true);
    shadowOf(p.a.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    p.n.setBoost(true);
    p.n.testAdhan();
    JSONObject st = new JSONObject(p.n.getStatus());
    assertFalse(st.getBoolean("exact"));
    assertTrue(st.getBoolean("battery"));
    assertFalse(st.getBoolean("notif"));
    // nextClock is the alarm clock set by testAdhan, while count stays 0 because that test alarm
    // is not part of the stored list.
    assertEquals(p.a.getSystemService(AlarmManager.class).getNextAlarmClock().getTriggerTime(), st.getLong("nextClock"));
    assertEquals(0, st.getInt("count"));
    // 35 is the SDK level the Robolectric run reports.
    assertEquals(35, st.getInt("sdk"));
    assertTrue(st.getBoolean("boost"));
    assertTrue(st.has("brand"));

    Uri pkg = Uri.parse("package:" + p.a.getPackageName());
    p.n.requestExact();
    assertEquals(pkg, started().getData());
    p.n.openNotifSettings();
    assertEquals(Alarms.CH, started().getStringExtra(Settings.EXTRA_CHANNEL_ID));
    p.n.openBatteryExempt();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started().getAction());
    p.n.openAppDetails();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
    p.n.openSoundSettings();
    assertEquals(Settings.ACTION_SOUND_SETTINGS, started().getAction());
    // openAutoStart returns true while a vendor screen resolves. Once checkActivities(true) makes
    // unresolved intents fail, it returns false.
    assertTrue(p.n.openAutoStart());
    assertEquals("com.coloros.safecenter", started().getComponent().getPackageName());
    app.checkActivities(true);
    assertFalse(p.n.openAutoStart());
  }

  @Test public void smallTools() {
    // The version reads as name|code.
    assertEquals("1.4|14", p.n.appVersion());
    p.n.copy("سبحان الله");
    assertEquals("سبحان الله", p.a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    p.n.vibrate(200);
    assertEquals(200, shadowOf(p.a.getSystemService(android.os.Vibrator.class)).getMilliseconds());
    p.n.openUrl("https://example.org/a");
    assertEquals(Uri.parse("https://example.org/a"), started().getData());
    // Bundled asset URLs stay in the WebView; other URLs are handed out through ACTION_VIEW.
    assertFalse(shadowOf(p.a.wv).getWebViewClient().shouldOverrideUrlLoading(p.a.wv, "file:///android_asset/www/b.html"));
    assertTrue(shadowOf(p.a.wv).getWebViewClient().shouldOverrideUrlLoading(p.a.wv, "https://example.org/b"));
    assertEquals(Intent.ACTION_VIEW, started().getAction());
  }
}
