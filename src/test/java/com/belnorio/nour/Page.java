package com.belnorio.nour;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

// يفتح التطبيق كما يفتحه المشغّل ويكلّمه كما تكلّمه صفحته: جسر Native وما نفّذه من JavaScript.
class Page {
  // لا يبلغ أيّ اختبار خادم التحديث الحقيقي.
  static { if (System.getProperty("nour.update") == null) System.setProperty("nour.update", "http://127.0.0.1:1/none"); }
  final ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
  final MainActivity a = c.get();
  final MainActivity.Bridge n = (MainActivity.Bridge) shadowOf(a.wv).getJavascriptInterface("Native");
  // كل ما طلب التطبيق من الصفحة تنفيذه، بالترتيب.
  final List<String> said = new ArrayList<>();

  String js() {
    ShadowLooper l = shadowOf(Looper.getMainLooper());
    for (boolean more = true; more; ) {
      String j = shadowOf(a.wv).getLastEvaluatedJavascript();
      if (j != null && (said.isEmpty() || j != said.get(said.size() - 1))) said.add(j);
      if (more = !l.isIdle()) l.runOneTask();
    }
    return shadowOf(a.wv).getLastEvaluatedJavascript();
  }

  // ينتظر بحدّ، لأن الشبكة والنسخ تعمل في خيوط خلفية.
  static boolean until(BooleanSupplier ok) throws InterruptedException {
    for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) Thread.sleep(50);
    return ok.getAsBoolean();
  }

  // آخر ما قاله التطبيق للصفحة وفيه part.
  String await(String part) throws InterruptedException {
    String[] hit = { null };
    until(() -> {
      js();
      for (String j : said) if (j.contains(part)) hit[0] = j;
      return hit[0] != null;
    });
    return hit[0];
  }
}
