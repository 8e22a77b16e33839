/*
 * Checks that MainActivity loads its bundled page with the Native bridge and creates its three
 * notification channels. Also checks that it requests notification permission, forwards back
 * presses to the page, and feeds the widget from setWidgetData.
 */
package com.belnorio.nour;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void opensItsPageWithBridgeChannelsAndPermission() throws Exception {
    Page p = new Page();
    assertEquals("file:///android_asset/www/index.html", shadowOf(p.a.wv).getLastLoadedUrl());
    assertNotNull(p.n);
    String html = new Scanner(p.a.getAssets().open("www/index.html"), "UTF-8").useDelimiter("\\A").next();
    assertTrue(html.contains("schedulePrayers"));
    NotificationManager nm = p.a.getSystemService(NotificationManager.class);
    for (String ch : new String[] { Alarms.CH, Alarms.CH_NUDGE, Alarms.CH_PLAY }) assertNotNull(nm.getNotificationChannel(ch));
    assertTrue(Arrays.asList(shadowOf(p.a).getLastRequestedPermission().requestedPermissions)
      .contains(Manifest.permission.POST_NOTIFICATIONS));
    // Back is not handled natively; it is passed to the page's window.onBack.
    p.a.onBackPressed();
    assertTrue(p.js().contains("window.onBack"));
  }

  @Test public void widgetShowsWhatThePageSets() {
    Page p = new Page();
    ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(p.a));
    int id = wm.createWidget(PrayerWidget.class, R.layout.widget);
    p.n.setWidgetData("{\"city\":\"مكة\",\"name\":\"العصر\",\"time\":\"3:30\",\"sub\":\"بعد ساعة\"}");
    // Malformed JSON is ignored and the earlier values stay on the widget.
    p.n.setWidgetData("{bad");
    String shown = "";
    for (int v : new int[] { R.id.city, R.id.name, R.id.time, R.id.sub })
      shown += ((TextView) wm.getViewFor(id).findViewById(v)).getText() + "|";
    assertEquals("مكة|العصر|3:30|بعد ساعة|", shown);
  }
}
