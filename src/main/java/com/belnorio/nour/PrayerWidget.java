/*
 * Draws the home-screen widget from the private "widget" preferences. onUpdate puts four saved
 * strings (city, next prayer name, time, subtitle) into one RemoteViews and pushes it to the given
 * widget ids. refresh runs the same onUpdate on a new instance for every placed copy of this
 * provider.
 */
package com.belnorio.nour;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

// ودجت الشاشة الرئيسية: المدينة والصلاة القادمة ووقتها كما حفظها setWidgetData.
public class PrayerWidget extends AppWidgetProvider {
  @Override public void onUpdate(Context ctx, AppWidgetManager wm, int[] ids) {
    SharedPreferences p = ctx.getSharedPreferences("widget", Context.MODE_PRIVATE);
    RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget);
    // A missing key falls back to a default: a fixed city label, an empty name and subtitle, and a
    // dash for the time, so a widget placed before any data is saved still draws.
    v.setTextViewText(R.id.city, p.getString("city", "رفيق الأوّابين"));
    v.setTextViewText(R.id.name, p.getString("name", ""));
    v.setTextViewText(R.id.time, p.getString("time", "—"));
    v.setTextViewText(R.id.sub, p.getString("sub", ""));
    wm.updateAppWidget(ids, v);
  }

  // يعيد رسم كل نسخ الودجت الموضوعة على الشاشة.
  public static void refresh(Context ctx) {
    AppWidgetManager wm = AppWidgetManager.getInstance(ctx);
    // Calling onUpdate on a fresh instance works because the provider keeps no fields; all its
    // data comes from the preferences.
    new PrayerWidget().onUpdate(ctx, wm, wm.getAppWidgetIds(new ComponentName(ctx, PrayerWidget.class)));
  }
}
