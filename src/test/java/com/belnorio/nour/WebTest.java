/*
 * Tests the network features against a local Web server started before each test and stopped after
 * it. These cover media downloads into the external files folder, stored texts with result codes,
 * feed fetching, and the update flow: check, download, signature check, install permission and a
 * FileProvider handoff.
 */
package com.belnorio.nour;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
  Web web;

  @Before public void serve() throws Exception { web = new Web(); }
  @After public void stop() { web.s.stop(0); }

  /**
   * Non-zero filler, so a body of n bytes is exactly n bytes long.
   */
  static byte[] bytes(int n) { byte[] b = new byte[n]; Arrays.fill(b, (byte) 'x'); return b; }

  @Test public void downloadsMediaFiles() throws Exception {
    Page p = new Page();
    p.n.download(web.put("/a.mp3", bytes(5000)), "a/1.mp3");
    p.n.download(web.put("/b.mp3", bytes(3000)), "ay/2.mp3");
    // The missing path gets a 404, which ends as "err" and leaves no .part file behind.
    p.n.download(web.url("/missing.mp3"), "ay/3.mp3");
    assertTrue(Page.until(() -> "done".equals(p.n.dlStatus("a/1.mp3")) && "done".equals(p.n.dlStatus("ay/2.mp3"))
      && "err".equals(p.n.dlStatus("ay/3.mp3"))));
    assertTrue(p.n.fileExists("a/1.mp3"));
    assertEquals(5000, p.n.fileSize("a/1.mp3"));
    assertEquals("file://" + new File(p.a.getExternalFilesDir(null), "a/1.mp3"), p.n.fileUrl("a/1.mp3"));
    assertFalse(new File(p.a.getExternalFilesDir(null), "ay/3.mp3.part").exists());
    // 5000 + 3000 from the two finished downloads.
    assertEquals(8000, p.n.cacheBytes());
    p.n.deleteFile("a/1.mp3");
    assertFalse(p.n.fileExists("a/1.mp3"));
    // Deleting the file also clears its download status.
    assertEquals("", p.n.dlStatus("a/1.mp3"));
    p.n.clearCache();
    assertEquals(0, p.n.cacheBytes());
  }

  @Test public void storesTexts() throws Exception {
    Page p = new Page();
    String text = "بسم الله الرحمن الرحيم\n".repeat(100);
    p.n.fetchTo(web.put("/t.txt", text.getBytes(UTF_8)), "tafsir");
    assertTrue(p.await("\"tafsir\"").endsWith("onTxt(\"tafsir\",200)"));
    assertTrue(p.n.hasTxt("tafsir"));
    assertEquals(text, p.n.readTxt("tafsir"));
    p.n.delTxt("tafsir");
    assertFalse(p.n.hasTxt("tafsir"));
    // 999 bytes is reported as -2 and nothing is stored, unlike the large text above.
    p.n.fetchTo(web.put("/s.txt", bytes(999)), "short");
    assertTrue(p.await("\"short\"").endsWith("onTxt(\"short\",-2)"));
    assertEquals("", p.n.readTxt("short"));
    // Port 1 refuses connections, which gives -1.
    p.n.fetchTo("http://127.0.0.1:1/", "down");
    assertTrue(p.await("\"down\"").endsWith("onTxt(\"down\",-1)"));
  }

  @Test public void readsAFeed() throws Exception {
    Page p = new Page();
    String feed = "<rss>'خبر' \"جديد\"</rss>";
    p.n.fetchFeed(web.put("/f.xml", feed.getBytes(UTF_8)));
    // The feed is passed to the page JSON-quoted, so its quotes cannot break the call.
    assertTrue(p.await("onFeed(").endsWith("onFeed(" + JSONObject.quote(feed) + ")"));
    p.n.fetchFeed(web.url("/none.xml"));
    assertTrue(p.await("onFeedErr").endsWith("onFeedErr(404)"));
  }

  @Test public void updateIsCheckedDownloadedVerifiedAndInstalled() throws Exception {
    // Set before Page is built, so the launch check already reads this URL.
    System.setProperty("nour.update", web.put("/v.json", "{\"versionCode\":15,\"url\":\"u\"}".getBytes()));
    Page p = new Page();
    assertTrue(p.await("__update").startsWith("window.__update={\"versionCode\":15,"));
    // صفحة دخول شبكة بدل الملف: ليست JSON، فلا تُنفَّذ في الصفحة.
    web.put("/v.json", "<html><body>سجّل دخولك إلى الشبكة</body></html>".getBytes(UTF_8));
    int s0 = web.served;
    p.n.checkUpdate();
    // Waits until the server has answered the login page, so the later check that no html reached
    // the page is meaningful.
    assertTrue(Page.until(() -> web.served > s0));
    web.put("/v.json", "{\"versionCode\":16}".getBytes());
    p.n.checkUpdate();
    assertTrue(p.await("16").startsWith("window.__update={\"versionCode\":16}"));
    assertFalse(p.said.toString().contains("<html>"));

    shadowOf(p.a).clearNextStartedActivities();
    p.n.openApkAgain();
    // With nothing downloaded yet, reopening the file fails with -11.
    assertNotNull(p.await("onUpdFail(-11)"));
    String pkg = p.a.getPackageName();
    ShadowPackageManager pm = shadowOf(p.a.getPackageManager());
    pm.getInternalMutablePackageInfo(pkg).signatures = new Signature[] { new Signature("0102") };
    PackageInfo apk = new PackageInfo();
    apk.packageName = pkg;
    // The archive's signature differs from the installed one, so the finished download ends with
    // -13 and the file is deleted.
    apk.signatures = new Signature[] { new Signature("0303") };
    File f = p.a.updFile();
    pm.setPackageArchiveInfo(f.getAbsolutePath(), apk);
    String url = web.put("/new.apk", bytes(40000));
    p.n.dlUpdate(url);
    assertNotNull(p.await("onUpdFail(-13)"));
    assertTrue(p.said.contains("window.onDlProgress&&onDlProgress(100)"));
    assertFalse(f.exists());

    // A new download waits until updBusy clears.
    assertTrue(Page.until(() -> !p.a.updBusy));
    // Content-Length claims 40000 but only 1000 bytes are sent, which fails with -3 or -1 and
    // opens no installer.
    p.n.dlUpdate(web.put("/cut.apk", bytes(1000), 40000));
    assertTrue(p.await("onDlFail").matches(".*onDlFail\\((-3|-1)\\)"));
    assertNull(shadowOf(p.a).getNextStartedActivity());

    apk.signatures = new Signature[] { new Signature("0102") };
    // With matching signatures but no install permission, the app asks for the permission by
    // opening the unknown-sources setting. After the grant, resume tries again, and with no
    // installer resolving it fails with -12 and opens the downloads screen.
    pm.setCanRequestPackageInstalls(false);
    assertTrue(Page.until(() -> !p.a.updBusy));
    p.n.dlUpdate(url);
    assertNotNull(p.await("onNeedPerm"));
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(p.a).getNextStartedActivity().getAction());
    assertFalse(p.n.canInstall());
    pm.setCanRequestPackageInstalls(true);
    p.c.pause().resume();
    assertNotNull(p.await("onUpdFail(-12)"));
    assertEquals("android.intent.action.VIEW_DOWNLOADS", shadowOf(p.a).getNextStartedActivity().getAction());

    Uri u = Uri.parse("content://com.belnorio.nour.fileprovider/apk/Rafeeq-new.apk");
    ResolveInfo installer = new ResolveInfo();
    installer.activityInfo = new ActivityInfo();
    installer.activityInfo.packageName = installer.activityInfo.name = "installer";
    // Once an installer resolves the FileProvider URI for the package archive type, installPending
    // opens it.
    pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(u, "application/vnd.android.package-archive"), installer);
    p.n.installPending();
    assertEquals(u, shadowOf(p.a).getNextStartedActivity().getData());

    try (InputStream in = p.a.getContentResolver().openInputStream(u)) { assertEquals(40000, in.readAllBytes().length); }
    assertEquals("application/vnd.android.package-archive", p.a.getContentResolver().getType(u));
    // The provider's query returns the file name and its 40000-byte size.
    try (Cursor c = p.a.getContentResolver().query(u, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals("Rafeeq-new.apk", c.getString(0));
      assertEquals(40000, c.getLong(1));
    }
    // Any other name under apk/ is refused with FileNotFoundException.
    try { p.a.getContentResolver().openInputStream(Uri.parse("content://com.belnorio.nour.fileprovider/apk/a%20b")); fail(); }
    catch (FileNotFoundException e) { }

    p.n.installUpdate(url);
    DownloadManager dm = p.a.getSystemService(DownloadManager.class);
    // installUpdate enqueues the URL with DownloadManager and stores the download id under "dlid"
    // in the "nour" preferences.
    assertEquals(Uri.parse(url), shadowOf(shadowOf(dm).getRequest(p.a.getSharedPreferences("nour", 0).getLong("dlid", -1))).getUri());
  }
}
