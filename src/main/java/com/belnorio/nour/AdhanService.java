/*
 * Plays the adhan from a foreground service started by the alarm receiver. onStartCommand resolves
 * the voice for the prayer name and time, then posts an ongoing notification with a full-screen
 * intent and a stop action. It then takes a wake lock capped at six minutes and calls start, which
 * may raise the alarm stream volume and plays a file from AdhanPick or a bundled raw resource.
 * finish handles completion, error and the stop action alike: it releases the player, restores
 * volume, drops the lock, broadcasts ADHAN_DONE and stops the service.
 */
package com.belnorio.nour;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

// يُشغّل الأذان بذاته في خدمة أمامية.
public class AdhanService extends Service {
  /**
   * oldVol holds the alarm volume saved before a boost, or -1 when there is nothing to restore.
   */
  MediaPlayer mp; PowerManager.WakeLock wl; AudioManager am; int oldVol = -1;
  String name = "";
  String voiceId = "commons";
  /**
   * Set only after prepare and start succeed and cleared before any release, so posMs reads only a
   * started player.
   */
  static volatile MediaPlayer cur; // المرجع العام لشريط الموقع الحيّ

  /**
   * Copies cur into a local first, so a concurrent clear cannot null it between the check and the
   * call. Returns -1 when nothing plays or the player throws.
   */
  static int posMs() {
    try { MediaPlayer p = cur; if (p != null && p.isPlaying()) return p.getCurrentPosition(); } catch (Exception e) {}
    return -1;
  }

  @Override public IBinder onBind(Intent i) { return null; }

  @Override public int onStartCommand(Intent in, int flags, int id) {
    // The stop action comes back to this same service through the notification's PendingIntent and
    // ends playback with ok false.
    if (in != null && "stop".equals(in.getAction())) { finish(false); return START_NOT_STICKY; }
    name = in != null && in.getStringExtra("name") != null ? in.getStringExtra("name") : "";
    long t = in != null ? in.getLongExtra("t", 0) : 0;
    voiceId = AdhanPick.resolve(this, AdhanPick.voiceFor(this, name, t));
    Alarms.channel(this);
    Intent full = new Intent(this, AdhanActivity.class).putExtra("name", name)
      .putExtra("t", t).putExtra("voice", voiceId)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pfull = PendingIntent.getActivity(this, 21, full, Alarms.fl());
    PendingIntent stop = PendingIntent.getService(this, 22,
      new Intent(this, AdhanService.class).setAction("stop"), Alarms.fl());
    Notification.Builder nb;
    if (Build.VERSION.SDK_INT >= 26) nb = new Notification.Builder(this, Alarms.CH_PLAY);
    else nb = new Notification.Builder(this);
    nb.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
      .setContentTitle("حان الآن موعد صلاة " + name)
      .setContentText("يُرفع الأذان الآن")
      .setContentIntent(Alarms.show(this))
      .setFullScreenIntent(pfull, true)
      .setOngoing(true)
      .addAction(android.R.drawable.ic_media_pause, "إيقاف الأذان", stop);
    nb.setCategory(Notification.CATEGORY_ALARM);
    startForeground(55, nb.build());
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    // The lock is taken once per instance, and its six-minute timeout lets it lapse even if finish
    // is never reached.
    if (wl == null) { wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nour:adhan"); wl.acquire(6 * 60 * 1000L); }
    start();
    return START_NOT_STICKY;
  }

  void start() {
    try {
      // A second start while the first adhan plays replaces its player and keeps the first saved volume.
      cur = null;
      if (mp != null) { mp.release(); mp = null; }
      am = (AudioManager) getSystemService(AUDIO_SERVICE);
      if (getSharedPreferences("cfg", MODE_PRIVATE).getBoolean("boost", false)) {
        if (oldVol < 0) oldVol = am.getStreamVolume(AudioManager.STREAM_ALARM);
        // The target is 70% of the maximum, rounded up: a maximum of 7 gives 4.9, which becomes 5.
        // Volume is raised only when below the target; otherwise oldVol is reset so finish leaves
        // the user's higher setting alone.
        int target = (int) Math.ceil(am.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 0.7);
        if (oldVol < target) am.setStreamVolume(AudioManager.STREAM_ALARM, target, 0);
        else oldVol = -1;
      }
      mp = new MediaPlayer();
      MediaPlayer.OnCompletionListener done = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer p) { finish(true); } };
      MediaPlayer.OnErrorListener err = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer a, int b, int c) { finish(false); return true; } };
      AudioAttributes aa = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
      mp.setAudioAttributes(aa);
      String fp = AdhanPick.fileFor(this, voiceId);
      if (fp != null) { mp.setDataSource(fp); }
      else {
        // With no downloaded file, voice id "imadi" selects the second bundled recording and any
        // other id the default one.
        AssetFileDescriptor afd = getResources().openRawResourceFd("imadi".equals(voiceId) ? R.raw.adhan2 : R.raw.adhan);
        mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
      }
      mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
      mp.setOnCompletionListener(done);
      mp.setOnErrorListener(err);
      mp.prepare();
      mp.start();
      cur = mp;
    } catch (Exception e) { finish(false); }
  }

  void finish(boolean ok) {
    cur = null;
    try { if (mp != null) { mp.stop(); mp.release(); } } catch (Exception ignored) {}
    mp = null;
    // Restoring before oldVol is reset means a boost is undone once and a repeated finish does
    // nothing.
    try { if (oldVol >= 0 && am != null) am.setStreamVolume(AudioManager.STREAM_ALARM, oldVol, 0); } catch (Exception ignored) {}
    oldVol = -1;
    try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception ignored) {}
    wl = null;
    sendBroadcast(new Intent("com.belnorio.nour.ADHAN_DONE").setPackage(getPackageName()));
    stopForeground(true); stopSelf();
  }

  @Override public void onDestroy() {
    try { if (mp != null) mp.release(); } catch (Exception e) {}
    try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception e) {}
    super.onDestroy();
  }
}
