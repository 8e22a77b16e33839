/*
 * Keeps background playback running with a foreground service. Each start posts an ongoing
 * low-importance notification showing the given title, which reopens the main activity when
 * tapped. It takes a partial wake lock on the first start, capped at four hours. A start with
 * action "stop" releases the lock and ends the service, and onDestroy releases it too.
 */
package com.belnorio.nour;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

// يُبقي التشغيل في الخلفية بإشعار أمامي وقفل إيقاظ جزئي.
public class PlayService extends Service {
  PowerManager.WakeLock wl;
  @Override public IBinder onBind(Intent i) { return null; }
  @Override public int onStartCommand(Intent in, int flags, int id) {
    if (in != null && "stop".equals(in.getAction())) { release(); stopForeground(true); stopSelf(); return START_NOT_STICKY; }
    String title = in != null ? in.getStringExtra("title") : "";
    if (Build.VERSION.SDK_INT >= 26) {
      // Creating a channel that already exists does not reset it, so doing this on every start
      // keeps the user's channel settings.
      NotificationChannel ch = new NotificationChannel("play", "التشغيل", NotificationManager.IMPORTANCE_LOW);
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }
    Intent open = new Intent(this, MainActivity.class); open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent pi = PendingIntent.getActivity(this, 8, open, Alarms.fl());
    Notification.Builder nb = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, "play") : new Notification.Builder(this);
    nb.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle("رفيق الأوّابين").setContentText(title)
      .setContentIntent(pi).setOngoing(true);
    startForeground(41, nb.build());
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    if (wl == null) { wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nour:play"); wl.acquire(4 * 60 * 60 * 1000L); }
    return START_NOT_STICKY;
  }
  /**
   * Clearing wl after release lets a later start take a fresh lock.
   */
  void release() { try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception e) {} wl = null; }
  @Override public void onDestroy() { release(); super.onDestroy(); }
}
