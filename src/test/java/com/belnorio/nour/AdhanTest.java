/*
 * Robolectric tests for the adhan. AdhanService is started with a prayer name and time; the tests
 * check its foreground notification, alarm-volume boost, stop paths and the broadcast it sends
 * when done. AdhanActivity is checked for its phrase list, which highlights the line matching the
 * playback position. Voice selection is driven by setAdhanCfg in three modes, and audio can be
 * imported through the picker. Each test opens a fresh Page in open(). Every media source is faked
 * to last 150000 ms, so idling the looper past that length ends playback.
 */
package com.belnorio.nour;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdhanTest {
  /**
   * Broadcast action sent when playback finishes; the adhan screen closes on it.
   */
  static final String DONE = "com.belnorio.nour.ADHAN_DONE";
  Page p;
  /**
   * Taken once per test and used as the prayer time, so the service treats the adhan as due now.
   */
  long now = System.currentTimeMillis();

  // دور الجهاز: كل ملف صوت يُقرأ ومدّته دقيقتان ونصف، وواصف الملف المدمج يُعرف بموضعه.
  @Before public void open() {
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(150000, 0));
    // raw() rebuilds the same "raw@offset" string from the resource's start offset, so the
    // expected and played sources can be compared with equals.
    DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
    p = new Page();
  }

  /**
   * Builds and creates the service, then delivers one start command with start id 1. The service
   * is returned so tests can read its mp player and voiceId.
   */
  AdhanService start(String name, long t) {
    return Robolectric.buildService(AdhanService.class, new Intent().putExtra("name", name).putExtra("t", t))
      .create().startCommand(0, 1).get();
  }
  DataSource raw(int id) { return DataSource.toDataSource("raw@" + p.a.getResources().openRawResourceFd(id).getStartOffset()); }
  static DataSource played(AdhanService s) { return shadowOf(s.mp).getDataSource(); }
  /**
   * Advances the main looper's clock, which runs delayed tasks such as end-of-playback handling.
   */
  static void idle(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }
  /**
   * The first child of the content frame is the view the activity set as its content.
   */
  static ViewGroup root(Activity a) { return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }
  static String text(Object v) { return ((TextView) v).getText().toString(); }
  /**
   * Overwrites the file with exactly size zero bytes; later calls replace the earlier length.
   */
  File write(File f, int size) throws Exception {
    f.getParentFile().mkdirs();
    try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[size]); }
    return f;
  }

  /**
   * Alarm volume starts at 1 and boost is on. While playing, the volume is raised to ceil(max ×
   * 0.7); for example, a max of 7 gives ceil(4.9) = 5. After 151 s, past the faked 150 s length,
   * the volume is back to 1, the service has stopped itself and DONE has been broadcast.
   */
  @Test public void adhanPlaysInTheForegroundWithBoostUntilDone() {
    AudioManager au = p.a.getSystemService(AudioManager.class);
    au.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
    p.n.setBoost(true);
    AdhanService s = start("العصر", now);
    Notification n = shadowOf(s).getLastForegroundNotification();
    assertEquals(55, shadowOf(s).getLastForegroundNotificationId());
    assertEquals(AdhanActivity.class.getName(), shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
    assertEquals("stop", shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
    assertEquals(raw(R.raw.adhan), played(s));
    assertTrue(s.mp.isPlaying());
    assertEquals((int) Math.ceil(au.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 0.7), au.getStreamVolume(AudioManager.STREAM_ALARM));
    idle(151);
    assertEquals(1, au.getStreamVolume(AudioManager.STREAM_ALARM));
    assertTrue(shadowOf(s).isStoppedBySelf());
    assertEquals(DONE, shadowOf(p.a.getApplication()).getBroadcastIntents().get(0).getAction());
  }

  /**
   * After a "stop" command, posMs reports -1. The bridge's stopAdhan does not stop playback
   * itself; it starts the service with the "stop" action.
   */
  @Test public void stopActionAndBridgeStopTheAdhan() {
    AdhanService s = start("العصر", now);
    s.onStartCommand(new Intent().setAction("stop"), 0, 2);
    assertTrue(shadowOf(s).isStoppedBySelf());
    assertEquals(-1, AdhanService.posMs());
    p.n.stopAdhan();
    Intent in = shadowOf(p.a.getApplication()).getNextStartedService();
    assertEquals(AdhanService.class.getName(), in.getComponent().getClassName());
    assertEquals("stop", in.getAction());
  }

  @Test public void adhanScreenShowsFajrAndFollowsThePlayback() throws Exception {
    p.n.setThemeCfg("{\"acc\":\"#ff0000\",\"font\":\"cairo\"}");
    // open throws if the font file that fontFile maps "cairo" to is missing from the assets.
    p.a.getAssets().open("www/fonts/" + AdhanActivity.fontFile("cairo")).close();
    start("الفجر", now);
    // 35 s of playback puts posMs near 35000, which lineAt maps to phrase row 4 below.
    idle(35);
    Intent in = new Intent(p.a, AdhanActivity.class).putExtra("name", "الفجر").putExtra("t", now).putExtra("voice", "commons");
    AdhanActivity a = Robolectric.buildActivity(AdhanActivity.class, in).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    ViewGroup root = root(a);
    ViewGroup head = (ViewGroup) root.getChildAt(1);
    assertEquals("الفجر", text(head.getChildAt(0)));
    assertEquals(Color.RED, ((TextView) head.getChildAt(0)).getCurrentTextColor());
    // The time is written in Arabic-Indic digits (U+0660 to U+0669) around a colon.
    assertTrue(text(head.getChildAt(1)).matches("\\D*[\u0660-\u0669]+:[\u0660-\u0669]+\\D*"));
    ViewGroup col = (ViewGroup) ((ViewGroup) root.getChildAt(2)).getChildAt(0);
    // Three rows beyond PHR are inserted after PHR[11]: rows 12 and 13 carry the same text, so
    // PHR[12] moves to row 15.
    assertEquals(AdhanActivity.PHR.length + 3, col.getChildCount());
    assertEquals(AdhanActivity.PHR[11], text(col.getChildAt(11)));
    assertEquals(text(col.getChildAt(12)), text(col.getChildAt(13)));
    assertEquals(AdhanActivity.PHR[12], text(col.getChildAt(15)));
    int active = AdhanActivity.lineAt(AdhanService.posMs());
    assertEquals(4, active);
    // The active row takes the accent colour from the theme config; the next row does not.
    assertEquals(Color.RED, ((TextView) col.getChildAt(active)).getCurrentTextColor());
    assertNotEquals(Color.RED, ((TextView) col.getChildAt(active + 1)).getCurrentTextColor());

    // Child 3 sends "stop" to the service and finishes the screen; child 4 opens MainActivity.
    root.getChildAt(3).performClick();
    assertEquals("stop", shadowOf(p.a.getApplication()).getNextStartedService().getAction());
    assertTrue(a.isFinishing());
    AdhanActivity b = Robolectric.buildActivity(AdhanActivity.class, in).setup().get();
    // The DONE broadcast is limited to the app's own package, and receiving it finishes a second
    // screen.
    b.sendBroadcast(new Intent(DONE).setPackage(b.getPackageName()));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(b.isFinishing());
    root(b).getChildAt(4).performClick();
    assertEquals(MainActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void voiceSettingsPickWhatPlays() throws Exception {
    // t is noon on day 20000 after the epoch, so t and t + day fall on consecutive days.
    long day = 86400000L, t = 20000 * day + 12 * 3600000L;
    p.n.setAdhanCfg("{\"id\":\"imadi\",\"mode\":\"one\"}");
    assertEquals(raw(R.raw.adhan2), played(start("العصر", t)));
    // A 50000-byte file in the pick folder is not used and the default raw adhan plays. At 50001
    // bytes the file itself is played, so the size must exceed 50000.
    File f = write(new File(AdhanPick.dir(p.a), "fakhry.mp3"), 50000);
    p.n.setAdhanCfg("{\"id\":\"fakhry\"}");
    assertEquals(raw(R.raw.adhan), played(start("العصر", t)));
    write(f, 50001);
    assertEquals(DataSource.toDataSource(f.getAbsolutePath()), played(start("العصر", t)));

    // In "day" mode the voice changes with the date: t gives commons and t + day gives imadi.
    p.n.setAdhanCfg("{\"mode\":\"day\",\"list\":[\"commons\",\"imadi\"]}");
    assertEquals("commons", start("العصر", t).voiceId);
    assertEquals("imadi", start("العصر", t + day).voiceId);
    // In "prayer" mode only fajr is set; the other prayers get their own defaults, commons for Asr
    // and imadi for Maghrib.
    p.n.setAdhanCfg("{\"mode\":\"prayer\",\"fajr\":\"fakhry\"}");
    assertEquals("commons", start("العصر", t).voiceId);
    assertEquals("imadi", start("المغرب", t).voiceId);
    assertEquals("fakhry", start("الفجر", t).voiceId);
    assertEquals("fakhry", new JSONObject(p.n.adhanCfg()).getString("fajr"));
    p.n.setAdhanVoice(2);
    assertEquals(2, p.n.getAdhanVoice());
    // Out of range, 5 is not stored and the voice reads back as 1.
    p.n.setAdhanVoice(5);
    assertEquals(1, p.n.getAdhanVoice());
  }

  /**
   * pickAdhan opens a chooser under REQ_ADHAN. A 30000-byte result is copied into a file and
   * registered with an id of the form imp<digits>, and the page gets onAdhanImported(name, id).
   * Once selected, that file plays; deleting it removes both the file and its entry.
   */
  @Test public void importedAdhanIsCopiedRegisteredPlayedAndDeleted() throws Exception {
    p.n.pickAdhan();
    ShadowActivity.IntentForResult r = shadowOf(p.a).getNextStartedActivityForResult();
    assertEquals(MainActivity.REQ_ADHAN, r.requestCode);
    assertEquals(Intent.ACTION_CHOOSER, r.intent.getAction());
    ShadowContentResolver cr = shadowOf(p.a.getContentResolver());
    Uri big = Uri.parse("content://files/adhan.mp3"), small = Uri.parse("content://files/short.mp3");
    cr.registerInputStream(big, new ByteArrayInputStream(new byte[30000]));
    cr.registerInputStream(small, new ByteArrayInputStream(new byte[20000]));
    shadowOf(p.a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(big));
    Matcher m = Pattern.compile("onAdhanImported\\('.+','(imp\\d+)'\\)").matcher(p.await("onAdhanImported"));
    assertTrue(m.find());
    JSONObject e = new JSONArray(p.n.adhanImports()).getJSONObject(0);
    assertEquals(m.group(1), e.getString("id"));
    File f = new File(e.getString("f"));
    assertEquals(30000, f.length());
    p.n.setAdhanCfg("{\"id\":\"" + m.group(1) + "\",\"mode\":\"one\"}");
    assertEquals(DataSource.toDataSource(f.getAbsolutePath()), played(start("العصر", now)));
    p.n.deleteAdhanImport(m.group(1));
    assertFalse(f.exists());
    assertEquals("[]", p.n.adhanImports());

    shadowOf(p.a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(small));
    // A 20000-byte source is rejected and reported as onAdhanImported('','err').
    assertTrue(p.await("'err'").endsWith("onAdhanImported('','err')"));
  }
}
