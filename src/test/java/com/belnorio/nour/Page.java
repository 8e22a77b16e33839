package com.belnorio.nour;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;

// يفتح التطبيق كما يفتحه المشغّل ويكلّمه كما تكلّمه صفحته: جسر Native وآخر JavaScript نفّذه.
class Page {
  static { System.setProperty("nour.update", "http://127.0.0.1:1/none"); }
  final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
  final MainActivity.Bridge n = (MainActivity.Bridge) shadowOf(a.wv).getJavascriptInterface("Native");

  String js() {
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(a.wv).getLastEvaluatedJavascript();
  }

  // ينتظر (بحدّ) حتى يطلب التطبيق من الصفحة نصًّا فيه part، لأن الشبكة تعمل في خيوط خلفية.
  String await(String part) throws InterruptedException {
    for (int i = 0; i < 200; i++) {
      String j = js();
      if (j != null && j.contains(part)) return j;
      Thread.sleep(50);
    }
    return js();
  }
}
