/*
 * Hosts a single-page web UI in a WebView and exposes a JavaScript object named Native through
 * which the page reaches device services: prayer alarms and adhan settings, location, compass,
 * speech recognition, audio import, file downloads and app self-update. Slow work runs on plain
 * threads or the two-thread pool. Results come back as JavaScript source built by string
 * concatenation and passed to js(), which calls optional window callbacks such as onNativeLoc,
 * onSpeech or onDlProgress on the UI thread. Permission prompts use request code 12 for location
 * and REQ_MIC for the microphone, and onRequestPermissionsResult resumes the matching action.
 * Updates flow from checkUpdate through dlUpdate to launchInstaller, and pendingInstall lets
 * onResume finish an install after the user grants install permission.
 */
package com.belnorio.nour;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Static, so it outlives this activity instance. startPlay sets it after starting the playback
     * service and stopPlay clears it.
     */
    static boolean svcOn = false;
    /**
     * Request code shared by startListen's permission request and the matching branch in
     * onRequestPermissionsResult.
     */
    static final int REQ_MIC = 13;
    /**
     * Current speech recognizer, or null. startListen destroys any previous one before creating a
     * new one, and onError and stopListen null it.
     */
    SpeechRecognizer sr;
    /**
     * Request code for the audio picker; onActivityResult ignores every other code.
     */
    static final int REQ_ADHAN = 21;
    /**
     * Created in onCreate; js() and onBackPressed assume it is already set.
     */
    WebView wv;

    /**
     * evaluateJavascript must run on the UI thread, so posting through runOnUiThread lets worker
     * and bridge threads call this. The script's result is discarded. Any text spliced into code
     * must already be quoted with q, JSONObject.quote or esc.
     */
    void js(final String code) {
        runOnUiThread(new Runnable() { public void run() { wv.evaluateJavascript(code, null); }});
    }
    /**
     * Download status per relative path: "p:<percent>" while running, then "done" or "err". Pool
     * threads write it while bridge calls read it, hence the concurrent map. dlStatus reads it and
     * deleteFile removes an entry.
     */
    final java.util.concurrent.ConcurrentHashMap<String,String> dl =
        new java.util.concurrent.ConcurrentHashMap<String,String>();
    /**
     * Two worker threads shared by fetchFeed, fetchTo and download, so at most two of those
     * transfers run at once and the rest queue. onDestroy shuts the pool down.
     */
    final java.util.concurrent.ExecutorService pool =
        java.util.concurrent.Executors.newFixedThreadPool(2);

    /**
     * Builds the whole UI: a full-screen WebView with script, DOM storage and file access enabled,
     * the Native bridge attached, and the bundled page loaded from assets.
     */
    @SuppressWarnings("deprecation")
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        getWindow().setStatusBarColor(android.graphics.Color.parseColor("#0b3d2e"));
        getWindow().setNavigationBarColor(android.graphics.Color.parseColor("#17241f"));
        Alarms.channel(this);
        wv = new WebView(this);
        setContentView(wv);
        WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setAllowFileAccessFromFileURLs(true);
        ws.setAllowUniversalAccessFromFileURLs(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setTextZoom(100);
        wv.setBackgroundColor(0xFFF6F3EA);
        // Every @JavascriptInterface method on Bridge is called on a WebView background thread,
        // not the UI thread. That is why UI-bound work in it goes through js() or runOnUiThread.
        wv.addJavascriptInterface(new Bridge(), "Native");
        wv.setWebChromeClient(new WebChromeClient());
        wv.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                if (url == null) return false;
                if (url.startsWith("file://")) return false;
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception e) {}
                    return true;
                }
                return true;
            }
        });
        wv.loadUrl("file:///android_asset/www/index.html");
        // On API 33 and above, posting notifications needs a runtime grant. Code 11 has no branch
        // in onRequestPermissionsResult, so the user's answer triggers nothing further here.
        if (Build.VERSION.SDK_INT >= 33)
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 11);
    }

    /**
     * Lets the page handle Back first. evaluateJavascript delivers the result as JSON text, so a
     * handled back yields "1". Anything else, including a page without window.onBack, finishes the
     * activity.
     */
    @Override public void onBackPressed() {
        wv.evaluateJavascript("(window.onBack&&window.onBack())?1:0", new android.webkit.ValueCallback<String>() {
            public void onReceiveValue(String v) {
                if (!"1".equals(v)) finish();
            }
        });
    }
    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Code 12 comes from Bridge.requestLocation. Only res[0], the coarse-location entry, is
        // checked. A denial reports 0,0 with the tag 'denied'.
        if (code == 12) {
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) fetchLoc();
            else js("window.onNativeLoc&&onNativeLoc(0,0,'denied')");
        }
        // A granted microphone permission re-enters startListen, which now passes its permission
        // check. A denial reports speech error 9.
        if (code == REQ_MIC) {
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) startListen();
            else js("window.onSpeechErr&&onSpeechErr(9)");
        }
    }
    /**
     * Compass state shared by startCompass, stopCompass and onPause: the registered listener, a
     * guard against registering twice, and the latest sensor accuracy.
     */
    SensorEventListener cmpSel;
    boolean cmpOn = false;
    /**
     * Sent with every heading. It starts at MEDIUM until the sensor first reports
     * onAccuracyChanged.
     */
    int cmpAcc = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;

    @Override protected void onResume() {
        super.onResume();
        // Throttles automatic update checks to one per 1,800,000 ms (30 minutes) of resumes.
        // lastUpdCheck starts at 0, so the first resume always checks.
        if (System.currentTimeMillis() - lastUpdCheck > 1800000L) {
            lastUpdCheck = System.currentTimeMillis();
            checkUpdate();
        }
        // Finishes an install that launchInstaller deferred while the user visited the
        // install-permission screen, once canInstallNow reports the permission is granted.
        if (pendingInstall && canInstallNow()) {
            pendingInstall = false;
            File f = updFile();
            if (f.exists()) { updLog("رجع من شاشة السماح — بفتح المثبّت"); launchInstaller(f); }
        }
    }

    /**
     * shutdown lets queued pool tasks finish but rejects new ones.
     */
    @Override protected void onDestroy() { pool.shutdown(); super.onDestroy(); }

    /**
     * Unregisters the compass so the sensor does not run while the activity is paused. The page
     * must call startCompass again after resuming, because cmpOn is reset here.
     */
    @Override protected void onPause() {
        super.onPause();
        try { if (cmpSel != null) ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(cmpSel); } catch (Exception e) {}
        cmpSel = null; cmpOn = false;
    }

    /**
     * Returns "versionName|versionCode", for example "2.0|15". It falls back to "1.0|1" when the
     * package lookup throws.
     */
    String appVer() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pi.versionName + "|" + pi.versionCode;
        } catch (Exception e) { return "1.0|1"; }
    }

    /**
     * Default update manifest location. checkUpdate uses the system property nour.update instead
     * when it is set.
     */
    static final String UPDATE_URL = "https://updates.example/rafeeq/version.json";
    /**
     * Epoch milliseconds of the last automatic check. Only onResume updates it, so checkUpdate
     * calls from the page do not affect the throttle.
     */
    long lastUpdCheck = 0;
    /**
     * Volatile because dlUpdate sets it on the calling thread and its worker thread clears it.
     */
    volatile boolean updBusy = false;

    /**
     * Fetches the update manifest on a new thread with 8 s connect and read timeouts. Only a 200
     * response is read.
     */
    void checkUpdate() {
        new Thread(new Runnable() { public void run() {
            String body = null;
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                    new java.net.URL(System.getProperty("nour.update", UPDATE_URL)).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                c.setRequestProperty("Cache-Control", "no-cache");
                if (c.getResponseCode() == 200) {
                    java.io.InputStream r = c.getInputStream();
                    java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
                    byte[] b = new byte[4096]; int n;
                    while ((n = r.read(b)) > 0) o.write(b, 0, n);
                    r.close();
                    // Parsing into JSONObject and re-serialising guarantees that what is spliced
                    // into the script is an object literal. A body that is not a JSON object
                    // throws and is dropped.
                    body = new JSONObject(new String(o.toByteArray(), "UTF-8")).toString();
                }
                c.disconnect();
            } catch (Exception e) {}
            // On any non-200 status, network error or parse failure the page gets no callback at
            // all.
            if (body == null) return;
            // The page reads the manifest from window.__update, then onUpdate is called if it is
            // defined.
            js("window.__update=" + body + ";if(window.onUpdate)onUpdate();");
        }}).start();
    }

    /**
     * Sends a progress or diagnostic line to the page's onUpdLog, quoted through q.
     */
    void updLog(String m) { js("window.onUpdLog&&onUpdLog(" + q(m) + ")"); }
    /**
     * Builds a single-quoted JavaScript string literal. Backslash and single quote get a backslash
     * prefix, and CR and LF become spaces. For example, it's plus a newline becomes 'it\'s '.
     */
    static String q(String s) {
        StringBuilder o = new StringBuilder("'");
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '\'') o.append('\\').append(c);
            else if (c == '\n' || c == '\r') o.append(' ');
            else o.append(c);
        }
        return o.append("'").toString();
    }

    /**
     * Fixed location of the downloaded update inside private storage. dlUpdate writes it, and
     * onResume, openApkAgain and Bridge.installPending read it. launchInstaller exposes it through
     * MiniProvider by file name.
     */
    File updFile() {
        return new File(new File(getFilesDir(), "update"), "Rafeeq-new.apk");
    }

    /**
     * Downloads the update APK on a new thread. Progress goes to onDlProgress, success hands the
     * file to launchInstaller, and failure goes to onDlFail with the HTTP status, -3 or -1.
     * updBusy makes overlapping calls return immediately.
     */
    void dlUpdate(final String url) {
        if (updBusy) return;
        updBusy = true;
        updLog("بدأ التنزيل");
        new Thread(new Runnable() { public void run() {
            try {
                File d = new File(getFilesDir(), "update");
                d.mkdirs();
                // Empties the update folder first, so a stale or partial APK from an earlier run
                // can never reach the installer.
                File[] old = d.listFiles();
                if (old != null) for (File f : old) f.delete();
                File out = updFile();
                java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                    new java.net.URL(url).openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(30000);
                // HttpURLConnection follows redirects only within the same protocol, so an
                // http-to-https hop ends with a 3xx status that is reported as a failure.
                c.setInstanceFollowRedirects(true);
                int code = c.getResponseCode();
                updLog("رد الخادم: " + code);
                if (code == 200) {
                    // getContentLength is -1 when the server sends no length or it exceeds int
                    // range. Then no percentages are sent and the size check below is skipped.
                    long total = c.getContentLength();
                    java.io.InputStream in = c.getInputStream();
                    java.io.FileOutputStream fo = new java.io.FileOutputStream(out);
                    byte[] b = new byte[16384]; int n; long done = 0; int lastPct = -1;
                    try {
                        while ((n = in.read(b)) > 0) {
                            fo.write(b, 0, n); done += n;
                            if (total > 0) {
                                // For example, 3,000,000 of 12,000,000 bytes gives 25. A value is
                                // sent only when the percent changes, so the page gets at most
                                // about 101 progress calls.
                                int pct = (int)(done * 100 / total);
                                if (pct != lastPct) { lastPct = pct; js("window.onDlProgress&&onDlProgress(" + pct + ")"); }
                            }
                        }
                    } finally { fo.close(); in.close(); }
                    updLog("نزل " + done + " بايت، المتوقع " + total);
                    // 1 marks a complete download, -3 a truncated one
                    if (total > 0 && out.length() != total) {
                        out.delete();
                        code = -3;
                    } else {
                        code = 1;
                    }
                }
                c.disconnect();
                if (code == 1) {
                    // Forces 100 because, with an unknown length, the loop never sends any
                    // percentage.
                    js("window.onDlProgress&&onDlProgress(100)");
                    // Runs on this worker thread, so the installer intents are started from off
                    // the UI thread.
                    launchInstaller(out);
                } else {
                    updLog("فشل التنزيل، كود " + code);
                    js("window.onDlFail&&onDlFail(" + code + ")");
                }
            } catch (Exception e) {
                updLog("استثناء في التنزيل: " + e.getClass().getSimpleName() + " " + e.getMessage());
                js("window.onDlFail&&onDlFail(-1)");
            }
            // Reached after success and after any caught exception, so a new download can start
            // afterwards.
            updBusy = false;
        }}).start();
    }

    /**
     * Set when an install waits for the user to allow installs from this app. onResume retries
     * once permission is granted, and a successfully started installer clears it.
     */
    volatile boolean pendingInstall = false;

    /**
     * On API 26 and above this asks PackageManager whether this app may request installs. Below
     * 26, or if the query throws, it answers true.
     */
    boolean canInstallNow() {
        try {
            if (Build.VERSION.SDK_INT >= 26)
                return getPackageManager().canRequestPackageInstalls();
        } catch (Exception e) {}
        return true;
    }

    /**
     * Checks in order: the file exists (-11), the signer matches (-13), then install permission.
     * It then tries ACTION_VIEW, then ACTION_INSTALL_PACKAGE. If neither can start, it copies the
     * APK to Downloads and reports -12, or -2 if the copy fails.
     */
    void launchInstaller(File apk) {
        if (apk == null || !apk.exists()) {
            updLog("ملف التحديث مش موجود");
            js("window.onUpdFail&&onUpdFail(-11)");
            return;
        }
        updLog("حجم الملف: " + apk.length() + " بايت");
        // The signature check comes before the permission step, so a mismatched file is deleted
        // and never offered to the user or kept for a retry.
        if (!sameSigner(apk)) {
            updLog("ملف التحديث مش موقّع بنفس توقيع التطبيق");
            apk.delete();
            js("window.onUpdFail&&onUpdFail(-13)");
            return;
        }
        // Returns without installing. The file stays in place, and onResume or openApkAgain picks
        // it up later.
        if (!canInstallNow()) {
            updLog("التثبيت من التطبيق غير مسموح — بفتح شاشة السماح");
            pendingInstall = true;
            js("window.onNeedPerm&&onNeedPerm()");
            openInstallPerm();
            return;
        }
        // The APK lives in private storage, so it is handed out as a content URI under
        // MiniProvider's authority. FLAG_GRANT_READ_URI_PERMISSION lets the installer read it.
        Uri uri = Uri.parse(
            "content://" + MiniProvider.AUTH + "/apk/" + apk.getName());
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setDataAndType(uri, "application/vnd.android.package-archive");
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // Checking resolveActivity first separates "no handler" from a launch that throws, and
            // each case logs its own message.
            if (it.resolveActivity(getPackageManager()) != null) {
                startActivity(it); updLog("فتحت المثبّت (ACTION_VIEW)");
                pendingInstall = false;
                return;
            } else updLog("مفيش تطبيق يفتح ACTION_VIEW");
        } catch (Exception e) { updLog("ACTION_VIEW فشل: " + e.getClass().getSimpleName()); }
        Intent it2 = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        it2.setDataAndType(uri, "application/vnd.android.package-archive");
        it2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Extras only for the older install action: mark the source as known and ask for no
        // result, since the activity is started without expecting one.
        it2.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        it2.putExtra(Intent.EXTRA_RETURN_RESULT, false);
        try {
            if (it2.resolveActivity(getPackageManager()) != null) {
                startActivity(it2); updLog("فتحت المثبّت (ACTION_INSTALL_PACKAGE)");
                pendingInstall = false;
                return;
            } else updLog("مفيش تطبيق يفتح ACTION_INSTALL_PACKAGE");
        } catch (Exception e) { updLog("ACTION_INSTALL_PACKAGE فشل: " + e.getClass().getSimpleName()); }
        // No installer could be opened: leave a copy in Downloads for manual install
        String name = copyToDownloads(apk);
        // On API 29 and above name is the display name in Downloads; on older versions it is the
        // full file path.
        if (name != null) {
            updLog("اتنسخ لمجلد التنزيلات: " + name);
            js("window.onUpdFail&&onUpdFail(-12)");
            openDownloadsFolder();
        } else {
            updLog("تعذّر نسخ الملف لمجلد التنزيلات");
            js("window.onUpdFail&&onUpdFail(-2)");
        }
    }

    @SuppressWarnings("deprecation")
    private boolean sameSigner(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo a = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo me = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (a == null || a.signatures == null || a.signatures.length == 0 || me.signatures == null) return false;
            if (!getPackageName().equals(a.packageName)) return false;
            return java.util.Arrays.equals(a.signatures, me.signatures);
        } catch (Exception e) { return false; }
    }

    /**
     * Names the copy with the current epoch seconds, so repeated fallbacks do not collide. It
     * returns that name, or the full path below API 29, and null on any failure.
     */
    String copyToDownloads(File src) {
        try {
            String name = "Rafeeq-Awwabeen-" + (System.currentTimeMillis() / 1000L) + ".apk";
            if (Build.VERSION.SDK_INT >= 29) {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, "application/vnd.android.package-archive");
                cv.put(MediaStore.Downloads.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS + "/");
                // IS_PENDING 1 hides the new Downloads entry from other apps until the write
                // finishes. It is set back to 0 after the copy.
                cv.put(MediaStore.Downloads.IS_PENDING, 1);
                Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (u == null) return null;
                java.io.OutputStream os = getContentResolver().openOutputStream(u);
                java.io.FileInputStream in = new java.io.FileInputStream(src);
                byte[] b = new byte[16384]; int n;
                try { while ((n = in.read(b)) > 0) os.write(b, 0, n); }
                catch (java.io.IOException e) { getContentResolver().delete(u, null, null); throw e; }
                finally { in.close(); os.close(); }
                cv.clear(); cv.put(MediaStore.Downloads.IS_PENDING, 0);
                getContentResolver().update(u, cv, null, null);
                return name;
            } else {
                // Below API 29 the file goes directly into the public Downloads/Rafeeq folder
                // through the file system.
                File dl = new File(android.os.Environment
                    .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "Rafeeq");
                dl.mkdirs();
                File trg = new File(dl, name);
                java.io.FileInputStream in = new java.io.FileInputStream(src);
                java.io.FileOutputStream out = new java.io.FileOutputStream(trg);
                byte[] b = new byte[16384]; int n;
                try { while ((n = in.read(b)) > 0) out.write(b, 0, n); }
                finally { in.close(); out.close(); }
                return trg.getAbsolutePath();
            }
        } catch (Exception e) { updLog("نسخ للتنزيلات فشل: " + e.getClass().getSimpleName()); return null; }
    }

    /**
     * Stores the four widget fields in the "widget" preferences, with defaults for missing keys,
     * then asks PrayerWidget to redraw. Invalid JSON stores nothing and skips the refresh.
     */
    void setWidgetData(String json) {
        try {
            JSONObject o = new JSONObject(json);
            SharedPreferences.Editor e =
                getSharedPreferences("widget", MODE_PRIVATE).edit();
            e.putString("city", o.optString("city", "رفيق الأوّابين"));
            e.putString("name", o.optString("name", ""));
            e.putString("time", o.optString("time", "—"));
            e.putString("sub", o.optString("sub", ""));
            e.apply();
            PrayerWidget.refresh(this);
        } catch (Exception e) {}
    }

    /**
     * Opens the system Downloads view. If no activity handles that action, the failure is only
     * logged.
     */
    void openDownloadsFolder() {
        try { startActivity(new Intent("android.intent.action.VIEW_DOWNLOADS")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (Exception e) { updLog("تعذّر فتح مجلد التنزيلات"); }
    }

    /**
     * Retries the install of a previously downloaded update. If no file is kept, it reports -11.
     */
    void openApkAgain() {
        File f = updFile();
        if (f.exists()) launchInstaller(f);
        else { updLog("مفيش ملف تحديث محفوظ"); js("window.onUpdFail&&onUpdFail(-11)"); }
    }

    /**
     * Tries three settings screens in order and stops at the first that starts: this app's
     * unknown-sources page, its app-details page, then the general security settings.
     */
    void openInstallPerm() {
        try {
            Intent it = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getPackageName()));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
            updLog("فتحت شاشة «تثبيت تطبيقات غير معروفة»");
            return;
        } catch (Exception e) { updLog("شاشة السماح غير متاحة: " + e.getClass().getSimpleName()); }
        try {
            Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
            updLog("فتحت شاشة معلومات التطبيق (ColorOS)");
            return;
        } catch (Exception e) { updLog("تعذّر فتح الإعدادات"); }
        try {
            startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            updLog("فتحت إعدادات الأمان");
        } catch (Exception e) { updLog("تعذّر فتح أي شاشة إعدادات"); }
    }

    /**
     * Alternative update path through the system DownloadManager into the app-specific external
     * Downloads folder. It only queues the download and saves its id under "dlid" in the "nour"
     * preferences. Nothing in this class opens the installer for that file.
     */
    void installUpdate(String url) {
        try {
            File extDir = getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
            File fixed = new File(extDir, "Rafeeq-update.apk");
            // Removes any earlier file with this name before the new download is queued.
            try { fixed.delete(); } catch (Exception ex) {}
            android.app.DownloadManager.Request r =
                new android.app.DownloadManager.Request(Uri.parse(url));
            r.setTitle("رفيق الأوّابين");
            r.setDescription("تحديث التطبيق");
            r.setMimeType("application/vnd.android.package-archive");
            r.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            r.setDestinationInExternalFilesDir(this, android.os.Environment.DIRECTORY_DOWNLOADS,
                fixed.getName());
            android.app.DownloadManager dm = (android.app.DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            long id = dm.enqueue(r);
            getSharedPreferences("nour", MODE_PRIVATE).edit().putLong("dlid", id).apply();
        } catch (Exception e) {
            updLog("استثناء في التنزيل: " + e.getClass().getSimpleName() + " " + e.getMessage());
            js("window.onDlFail&&onDlFail(-1)");
        }
    }

    /**
     * Picks the newest last-known fix across enabled providers. If it is under 6 hours old it is
     * reported at once; otherwise a single fresh fix is requested. Any exception, including a
     * missing permission, reports 0,0 with the tag 'err'.
     */
    void fetchLoc() {
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location best = null;
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            // 6L*3600000 is 21,600,000 ms. A fix 2 hours old is used directly, while one 7 hours
            // old leads to a fresh request below.
            if (best != null && System.currentTimeMillis() - best.getTime() < 6L*3600000) {
                js("window.onNativeLoc&&onNativeLoc(" + best.getLatitude()
                    + "," + best.getLongitude() + ",'')");
                return;
            }
            // Prefers the network provider over GPS. With neither enabled, a stale fix is still
            // better than nothing, and only no fix at all reports 'off'.
            String prov = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER
                : lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : null;
            if (prov == null) {
                String st = best != null
                    ? "window.onNativeLoc&&onNativeLoc(" + best.getLatitude() + "," + best.getLongitude() + ",'')"
                    : "window.onNativeLoc&&onNativeLoc(0,0,'off')";
                js(st);
                return;
            }
            // The callback runs on the main looper and answers once. No timeout is set, so the
            // page hears nothing until the provider delivers.
            lm.requestSingleUpdate(prov, new LocationListener() {
                public void onLocationChanged(Location l) {
                    js("window.onNativeLoc&&onNativeLoc(" + l.getLatitude() + "," + l.getLongitude() + ",'')");
                }
                public void onStatusChanged(String p, int st, Bundle e) {}
                public void onProviderEnabled(String p) {}
                public void onProviderDisabled(String p) {}
            }, Looper.getMainLooper());
        } catch (Exception e) { js("window.onNativeLoc&&onNativeLoc(0,0,'err')"); }
    }

    /**
     * Inner class so every method can reach the activity's fields and helpers. An instance is
     * registered as window.Native in onCreate.
     */
    class Bridge {
        @JavascriptInterface public void schedulePrayers(String j) { Alarms.schedule(MainActivity.this, j); }
        @JavascriptInterface public String appVersion() { return MainActivity.this.appVer(); }
        /**
         * Any value other than 2 is stored as 1, so only voices 1 and 2 are ever saved.
         */
        @JavascriptInterface public void setAdhanVoice(int v) {
            getSharedPreferences("nour", MODE_PRIVATE).edit().putInt("adhanVoice", v == 2 ? 2 : 1).apply();
        }
        @JavascriptInterface public int getAdhanVoice() {
            return getSharedPreferences("nour", MODE_PRIVATE).getInt("adhanVoice", 1);
        }

        /**
         * Returns the adhan settings as JSON, with defaults for unset keys. The list is stored as
         * JSON array text; if that text fails to parse, the result keeps the earlier keys and
         * omits list.
         */
        @JavascriptInterface public String adhanCfg() {
            SharedPreferences sp = getSharedPreferences("nour", MODE_PRIVATE);
            JSONObject o = new JSONObject();
            try {
                o.put("id", sp.getString("adhanVoiceId", "commons"));
                o.put("mode", sp.getString("adhanMode", "one"));
                o.put("fajr", sp.getString("adhanFajr", ""));
                o.put("list", new org.json.JSONArray(
                    sp.getString("adhanList", "[\"commons\"]")));
            } catch (Exception e) {}
            return o.toString();
        }
        /**
         * Updates only the keys present in the input, leaving the others as they are. A list that
         * is not an array is stored as ["commons"]. Malformed JSON stores nothing.
         */
        @JavascriptInterface public void setAdhanCfg(String j) {
            try {
                JSONObject o = new JSONObject(j);
                SharedPreferences.Editor e = getSharedPreferences("nour", MODE_PRIVATE).edit();
                if (o.has("id"))   e.putString("adhanVoiceId", o.optString("id", "commons"));
                if (o.has("mode")) e.putString("adhanMode", o.optString("mode", "one"));
                if (o.has("fajr")) e.putString("adhanFajr", o.optString("fajr", ""));
                if (o.has("list")) e.putString("adhanList",
                    o.optJSONArray("list") != null
                        ? o.optJSONArray("list").toString() : "[\"commons\"]");
                e.apply();
            } catch (Exception e) {}
        }

        @JavascriptInterface public boolean speechAvailable() { return MainActivity.this.speechAvailable(); }
        @JavascriptInterface public void startListen() { MainActivity.this.startListen(); }
        @JavascriptInterface public void stopListen() { MainActivity.this.stopListen(); }
        @JavascriptInterface public void pickAdhan() { MainActivity.this.pickAdhanFile(); }
        @JavascriptInterface public String adhanImports() { return AdhanPick.importsJson(MainActivity.this); }
        @JavascriptInterface public void deleteAdhanImport(String id) { AdhanPick.deleteImport(MainActivity.this, id); }
        @JavascriptInterface public void checkUpdate() { MainActivity.this.checkUpdate(); }
        @JavascriptInterface public void installUpdate(String url) { MainActivity.this.installUpdate(url); }
        @JavascriptInterface public void dlUpdate(String url) { MainActivity.this.dlUpdate(url); }
        @JavascriptInterface public void openInstallPerm() { MainActivity.this.openInstallPerm(); }
        @JavascriptInterface public void openApkAgain() { MainActivity.this.openApkAgain(); }
        @JavascriptInterface public void setWidgetData(String j) { MainActivity.this.setWidgetData(j); }
        @JavascriptInterface public void openDownloads() { MainActivity.this.openDownloadsFolder(); }
        /**
         * Same as openApkAgain, but does nothing when no downloaded update exists.
         */
        @JavascriptInterface public void installPending() {
            File f = updFile();
            if (f.exists()) launchInstaller(f);
        }
        /**
         * Mirrors canInstallNow without its exception guard.
         */
        @JavascriptInterface public boolean canInstall() {
            if (Build.VERSION.SDK_INT < 26) return true;
            return getPackageManager().canRequestPackageInstalls();
        }

        /**
         * On API 26 and above this opens the settings page of the Alarms.CH channel; older
         * versions get the app-details page. There is no catch, so a missing settings activity
         * throws back to the bridge.
         */
        @JavascriptInterface public void openNotifSettings() {
            Intent it;
            if (Build.VERSION.SDK_INT >= 26) {
                it = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, Alarms.CH)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            } else {
                it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            }
            startActivity(it);
        }

        /**
         * Opens the exact-alarm permission screen only on API 31 and above when Alarms.canExact
         * says exact alarms are not allowed. Otherwise it evaluates the no-op script "0".
         */
        @JavascriptInterface public void requestExact() {
            if (Build.VERSION.SDK_INT >= 31 && !Alarms.canExact(MainActivity.this))
                startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getPackageName())));
            else js("0");
        }

        @JavascriptInterface public void testAdhan() {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Schedules a single adhan-type alarm 60,000 ms (one minute) from now through
            // Alarms.setOne.
            Alarms.setOne(MainActivity.this, am, System.currentTimeMillis() + 60000L, "تجريبي", Alarms.A_ADHAN);
        }

        /**
         * True if either the rotation-vector sensor or the older orientation sensor exists; false
         * on any error.
         */
        @JavascriptInterface public boolean hasCompass() {
            try {
                SensorManager s = (SensorManager) getSystemService(SENSOR_SERVICE);
                if (s == null) return false;
                return s.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null
                    || s.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null;
            } catch (Exception e) { return false; }
        }

        /**
         * Registers one heading listener, preferring the rotation vector and falling back to the
         * orientation sensor. It reports -1,-1 when neither exists. A second call while cmpOn is
         * set does nothing.
         */
        @JavascriptInterface public void startCompass() {
            try {
                if (cmpOn) return;
                SensorManager s = (SensorManager) getSystemService(SENSOR_SERVICE);
                if (s == null) { js("window.onHeading&&onHeading(-1,-1)"); return; }
                Sensor rv = s.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                if (rv == null) rv = s.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                if (rv == null) { js("window.onHeading&&onHeading(-1,-1)"); return; }
                // Scratch arrays are allocated once and reused by every event. The one-element
                // last array is a mutable timestamp the anonymous listener can update.
                final float[] rvals = new float[3];
                final float[] R = new float[9];
                final float[] ori = new float[3];
                final long[] last = { 0L };
                cmpSel = new SensorEventListener() {
                    public void onSensorChanged(SensorEvent e) {
                        long now = System.currentTimeMillis();
                        // Drops events that arrive under 60 ms after the last one handled, so the
                        // page gets at most about 16 headings a second.
                        if (now - last[0] < 60) return; last[0] = now;
                        float az = 0f;
                        try {
                            if (e.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                                // Only the x, y and z components are copied, and the rotation
                                // matrix is built from those three.
                                System.arraycopy(e.values, 0, rvals, 0, Math.min(3, e.values.length));
                                SensorManager.getRotationMatrixFromVector(R, rvals);
                                SensorManager.getOrientation(R, ori);
                                // getOrientation gives the azimuth in radians in the range -pi to
                                // pi, so the degrees here run from -180 to 180. The orientation
                                // sensor already reports degrees in values[0].
                                az = (float) Math.toDegrees(ori[0]);
                            } else {
                                az = e.values[0];
                            }
                        } catch (Exception ex) { return; }
                        // Maps any angle into [0, 360). For example, -90 gives ((-90 % 360) + 360)
                        // % 360 = 270.
                        float deg = ((az % 360f) + 360f) % 360f;
                        js("window.onHeading&&onHeading(" + deg + "," + cmpAcc + ")");
                    }
                    public void onAccuracyChanged(Sensor sen, int a) { cmpAcc = a; }
                };
                s.registerListener(cmpSel, rv, SensorManager.SENSOR_DELAY_UI);
                cmpOn = true;
            } catch (Exception e) {}
        }

        /**
         * Same teardown as onPause; it is safe to call when no compass is running.
         */
        @JavascriptInterface public void stopCompass() {
            try { if (cmpSel != null) ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(cmpSel); } catch (Exception e) {}
            cmpSel = null; cmpOn = false;
        }

        @JavascriptInterface public void stopAdhan() {
            // Sends the "stop" action to AdhanService; a failure to start the service is ignored.
            try { startService(new Intent(MainActivity.this, AdhanService.class).setAction("stop")); } catch (Exception e) {}
        }
        @JavascriptInterface public String upcoming(int days) { return Alarms.upcoming(MainActivity.this, days); }
        @JavascriptInterface public void setThemeCfg(String t) {
            getSharedPreferences("cfg", MODE_PRIVATE).edit().putString("theme", t).apply();
        }
        @JavascriptInterface public void setBoost(boolean v) {
            getSharedPreferences("cfg", MODE_PRIVATE).edit().putBoolean("boost", v).apply();
        }
        /**
         * Reports alarm-health facts as JSON. Checks that do not exist on older APIs count as
         * true: battery below API 23, notifications below 24. nextClock is the next alarm clock
         * set by any app, or 0 when none is set. Any exception returns "{}".
         */
        @JavascriptInterface public String getStatus() {
            try {
                JSONObject o = new JSONObject();
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                o.put("exact", Alarms.canExact(MainActivity.this));
                o.put("battery", Build.VERSION.SDK_INT < 23
                    || pm.isIgnoringBatteryOptimizations(getPackageName()));
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                o.put("notif", Build.VERSION.SDK_INT < 24 || nm.areNotificationsEnabled());
                AlarmManager.AlarmClockInfo ac = am.getNextAlarmClock();
                o.put("nextClock", ac == null ? 0L : ac.getTriggerTime());
                o.put("count", Alarms.remaining(MainActivity.this));
                o.put("sdk", Build.VERSION.SDK_INT);
                o.put("brand", Build.MANUFACTURER + " " + Build.MODEL);
                o.put("boost", getSharedPreferences("cfg", MODE_PRIVATE).getBoolean("boost", false));
                return o.toString();
            } catch (Exception e) { return "{}"; }
        }

        /**
         * Tries the per-app battery exemption request first, then the general battery-optimization
         * list, then the app-details page.
         */
        @JavascriptInterface public void openBatteryExempt() {
            try { startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName()))); }
            catch (Exception e) {
                try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
                catch (Exception e2) { openAppDetails(); }
            }
        }

        @JavascriptInterface public void openAppDetails() {
            try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()))); } catch (Exception e) {}
        }

        @JavascriptInterface public void openSoundSettings() {
            try { startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS)); } catch (Exception e) {}
        }

        // Tries the vendor autostart / battery screens in order, falling back to app details
        @JavascriptInterface public boolean openAutoStart() {
            // Each target is a package and activity pair, tried in order. The first startActivity
            // that does not throw wins and returns true. When all throw, it opens app details and
            // returns false.
            String[][] targets = {
                {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
                {"com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
                {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
                {"com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"},
                {"com.oplus.battery", "com.oplus.powermanager.fuelgaue.PowerUsageModelActivity"},
                {"com.coloros.safecenter", "com.coloros.safecenter.permission.PermissionManagerActivity"},
            };
            for (String[] t : targets) {
                try {
                    Intent it = new Intent().setComponent(
                        new android.content.ComponentName(t[0], t[1]))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                    return true;
                } catch (Exception e) {}
            }
            openAppDetails();
            return false;
        }

        /**
         * Fetches a URL on the pool. A 200 body is decoded as UTF-8 and passed through
         * JSONObject.quote, so it arrives as a valid JavaScript string. Anything else reports the
         * status code, or -1 for an exception, to onFeedErr.
         */
        @JavascriptInterface
        public void fetchFeed(final String url) {
            pool.execute(new Runnable() { public void run() {
                String body = null; int code = -1;
                try {
                    java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                        new java.net.URL(url).openConnection();
                    c.setConnectTimeout(12000); c.setReadTimeout(15000);
                    c.setRequestProperty("User-Agent", "RafeeqAwwabeen/1.4 (Android)");
                    code = c.getResponseCode();
                    if (code == 200) {
                        java.io.InputStream r = c.getInputStream();
                        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
                        byte[] b = new byte[8192]; int n;
                        while ((n = r.read(b)) > 0) o.write(b, 0, n);
                        r.close(); body = o.toString("UTF-8");
                    }
                    c.disconnect();
                } catch (Exception e) { code = -1; }
                if (body != null)
                    js("window.onFeed&&onFeed(" + JSONObject.quote(body) + ")");
                else
                    js("window.onFeedErr&&onFeedErr(" + code + ")");
            }});
        }

        /**
         * Maps a page-supplied name into the private txt folder. Every character other than
         * letters, digits, underscore, dot and hyphen becomes an underscore. For example, ../x
         * becomes .._x, so the name cannot leave the folder. Different names can map to the same
         * file.
         */
        File txtFile(String name) {
            File d = new File(getFilesDir(), "txt");
            d.mkdirs();
            return new File(d, name.replaceAll("[^A-Za-z0-9_.-]", "_"));
        }

        /**
         * A file only counts as present when it holds more than 1000 bytes, the same threshold
         * fetchTo uses to accept a download.
         */
        @JavascriptInterface
        public boolean hasTxt(String name) {
            File f = txtFile(name);
            return f.exists() && f.length() > 1000;
        }

        @JavascriptInterface
        public void delTxt(String name) {
            txtFile(name).delete();
        }

        /**
         * Returns "" both for a missing file and for a read error, so the caller cannot tell these
         * apart from an empty file.
         */
        @JavascriptInterface
        public String readTxt(String name) {
            try {
                File f = txtFile(name);
                if (!f.exists()) return "";
                java.io.FileInputStream in = new java.io.FileInputStream(f);
                java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
                byte[] b = new byte[8192]; int n;
                while ((n = in.read(b)) > 0) o.write(b, 0, n);
                in.close();
                return o.toString("UTF-8");
            } catch (Exception e) { return ""; }
        }

        /**
         * Downloads to a .part file, then renames it into place, so a partial transfer never
         * replaces the saved text. A result under 1000 bytes or a failed rename gives -2, an
         * exception gives -1, and success passes 200 to onTxt.
         */
        @JavascriptInterface
        public void fetchTo(final String url, final String name) {
            pool.execute(new Runnable() { public void run() {
                int code = -1;
                try {
                    java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                        new java.net.URL(url).openConnection();
                    c.setConnectTimeout(12000); c.setReadTimeout(30000);
                    c.setRequestProperty("User-Agent", "RafeeqAwwabeen/1.4 (Android personal app)");
                    code = c.getResponseCode();
                    if (code == 200) {
                        File t = txtFile(name);
                        File tmp = new File(t.getAbsolutePath() + ".part");
                        java.io.InputStream r = c.getInputStream();
                        java.io.FileOutputStream o = new java.io.FileOutputStream(tmp);
                        byte[] b = new byte[8192]; int n;
                        try { while ((n = r.read(b)) > 0) o.write(b, 0, n); }
                        finally { o.close(); r.close(); }
                        if (tmp.length() < 1000) { tmp.delete(); code = -2; }
                        else if (!tmp.renameTo(txtFile(name))) code = -2;
                    }
                    c.disconnect();
                } catch (Exception e) { code = -1; }
                js("window.onTxt&&onTxt(" + JSONObject.quote(name) + "," + code + ")");
            }});
        }

        /**
         * Opens any URI in an external app; a missing handler is ignored.
         */
        @JavascriptInterface public void openUrl(String url) {
            try {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            } catch (Exception e) {}
        }
        @JavascriptInterface public void testNotif() { AdhanReceiver.notify(MainActivity.this, "تجريبي", System.currentTimeMillis()); }

        /**
         * On API 31 and above a second start is skipped while svcOn is set. On API 26 and above
         * the service is started as a foreground service.
         */
        @JavascriptInterface public void startPlay(String title) {
            try {
                Intent it = new Intent(MainActivity.this, PlayService.class).putExtra("title", title);
                if (svcOn && Build.VERSION.SDK_INT >= 31) return;
                if (Build.VERSION.SDK_INT >= 26) startForegroundService(it);
                else startService(it);
                svcOn = true;
            } catch (Exception e) {}
        }

        /**
         * svcOn is cleared even if sending the stop action throws.
         */
        @JavascriptInterface public void stopPlay() {
            try { startService(new Intent(MainActivity.this, PlayService.class).setAction("stop")); }
            catch (Exception e) {}
            svcOn = false;
        }

        /**
         * Like hasTxt, a file of 1000 bytes or less counts as absent.
         */
        @JavascriptInterface public boolean fileExists(String rel) {
            File f = fileFor(rel);
            return f.exists() && f.length() > 1000;
        }
        @JavascriptInterface public String fileUrl(String rel) {
            return "file://" + fileFor(rel).getAbsolutePath();
        }
        /**
         * Also forgets the path's download status, so dlStatus returns "" afterwards.
         */
        @JavascriptInterface public void deleteFile(String rel) {
            fileFor(rel).delete();
            dl.remove(rel);
        }
        @JavascriptInterface public String dlStatus(String rel) {
            String s = dl.get(rel);
            return s == null ? "" : s;
        }
        @JavascriptInterface public long fileSize(String rel) {
            File f = fileFor(rel);
            return f.exists() ? f.length() : 0L;
        }

        /**
         * Totals the whole base() tree, not only the two folders that clearCache removes.
         */
        @JavascriptInterface public long cacheBytes() {
            return dirSize(base());
        }
        /**
         * Removes only the "a" and "ay" subtrees under base(); other files stay.
         */
        @JavascriptInterface public void clearCache() {
            try {
                deleteTree(new File(base(), "a"));
                deleteTree(new File(base(), "ay"));
            } catch (Exception e) {}
        }

        /**
         * Skips the request while a download for the same path is in progress, marked by a "p:"
         * status. Otherwise it runs on the pool, writes to a .part file, checks the length and
         * renames it into place, ending with "done" or "err".
         */
        @JavascriptInterface public void download(String url, final String rel) {
            if (dl.containsKey(rel) && dl.get(rel).startsWith("p:")) return;
            dl.put(rel, "p:0");
            pool.execute(() -> {
                try {
                    File dst = fileFor(rel);
                    File tmp = new File(dst.getPath() + ".part");
                    dst.getParentFile().mkdirs();
                    java.net.HttpURLConnection c =
                        (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                    c.setConnectTimeout(20000); c.setReadTimeout(30000);
                    // A non-200 status throws, so it lands in the catch and becomes "err".
                    if (c.getResponseCode() != 200) throw new java.io.IOException("http " + c.getResponseCode());
                    long total = c.getContentLengthLong();
                    long done = 0;
                    try (java.io.InputStream in = c.getInputStream();
                         java.io.OutputStream out = new java.io.FileOutputStream(tmp)) {
                        byte[] b = new byte[65536]; int n;
                        int lastPct = -1;
                        while ((n = in.read(b)) > 0) {
                            out.write(b, 0, n); done += n;
                            // With an unknown length the status stays at "p:0" until the end. For
                            // example, 30 MB of 120 MB gives "p:25".
                            int pct = total > 0 ? (int)(done * 100 / total) : 0;
                            if (pct != lastPct) { lastPct = pct; dl.put(rel, "p:" + pct); }
                        }
                    }
                    // A body shorter than the declared length is a failure, and the rename is
                    // skipped.
                    if (total > 0 && done != total) throw new java.io.IOException("short");
                    if (!tmp.renameTo(dst)) throw new java.io.IOException("rename");
                    dl.put(rel, "done");
                } catch (Exception e) {
                    // Any failure removes the partial file, so a retry starts clean.
                    new File(fileFor(rel).getPath() + ".part").delete();
                    dl.put(rel, "err");
                }
            });
        }

        /**
         * Copies plain text with a fixed clip label.
         */
        @JavascriptInterface public void copy(String t) {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("رفيق الأوّابين", t));
        }
        /**
         * Uses VibrationEffect on API 26 and above and the deprecated millisecond overload below.
         * Errors are ignored.
         */
        @JavascriptInterface public void vibrate(int ms) {
            try {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= 26)
                    v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
                else v.vibrate(ms);
            } catch (Exception e) {}
        }
        /**
         * Runs on the UI thread. If coarse location is not granted it asks for coarse and fine
         * under code 12, and onRequestPermissionsResult continues from there; otherwise it fetches
         * at once.
         */
        @JavascriptInterface public void requestLocation() {
            runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)
                    requestPermissions(new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION}, 12);
                else fetchLoc();
            });
        }
    }

    /**
     * False both when no recognition service exists and when the check throws.
     */
    boolean speechAvailable() {
        try { return SpeechRecognizer.isRecognitionAvailable(this); }
        catch (Exception e) { return false; }
    }

    /**
     * Asks for the microphone first and returns; onRequestPermissionsResult calls back here once
     * it is granted. The recognizer is created on the UI thread, and any previous one is destroyed
     * so only one exists. Errors reach the page as -1 (no service), -2 (setup failed), 9 (denied)
     * or the recognizer's own codes.
     */
    void startListen() {
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            return;
        }
        runOnUiThread(new Runnable() { public void run() {
            try {
                if (!speechAvailable()) { js("window.onSpeechErr&&onSpeechErr(-1)"); return; }
                if (sr != null) {
                    try { sr.destroy(); } catch (Exception e) {}
                    sr = null;
                }
                sr = SpeechRecognizer.createSpeechRecognizer(MainActivity.this);
                sr.setRecognitionListener(new RecognitionListener() {
                    public void onReadyForSpeech(Bundle p) { js("window.onSpeechState&&onSpeechState('ready')"); }
                    public void onBeginningOfSpeech() { js("window.onSpeechState&&onSpeechState('speaking')"); }
                    public void onRmsChanged(float v) {}
                    public void onBufferReceived(byte[] b) {}
                    public void onEndOfSpeech() { js("window.onSpeechState&&onSpeechState('end')"); }
                    public void onError(int err) {
                        // After an error the recognizer is discarded. After results it is kept
                        // until the next startListen or stopListen.
                        try { sr.destroy(); } catch (Exception e) {}
                        sr = null;
                        js("window.onSpeechErr&&onSpeechErr(" + err + ")");
                    }
                    public void onResults(Bundle r) {
                        String t = first(r);
                        // esc blanks out quotes rather than escaping them, so the text can sit
                        // safely inside this hand-written single-quoted literal.
                        js("window.onSpeech&&onSpeech('" + esc(t) + "')");
                    }
                    public void onPartialResults(Bundle r) {
                        String t = first(r);
                        if (t.length() > 0)
                            js("window.onSpeechPartial&&onSpeechPartial('" + esc(t) + "')");
                    }
                    public void onEvent(int t, Bundle b) {}
                });
                // Free-form Arabic (ar-SA) recognition with partial results, a single best result
                // and a preference for on-device recognition.
                Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-SA");
                it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ar-SA");
                it.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                it.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                it.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
                sr.startListening(it);
            } catch (Exception e) {
                js("window.onSpeechErr&&onSpeechErr(-2)");
            }
        }});
    }

    /**
     * Returns the top recognition hypothesis, or "" when the bundle has none or reading it throws.
     */
    String first(Bundle r) {
        try {
            java.util.ArrayList<String> a =
                r.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (a != null && a.size() > 0 && a.get(0) != null) return a.get(0);
        } catch (Exception e) {}
        return "";
    }
    /**
     * Turns backslash, single quote, CR and LF into spaces; for example it's becomes it s. Unlike
     * q, the original characters are lost.
     */
    String esc(String s) {
        if (s == null) return "";
        return s.replace("\\", " ").replace("'", " ").replace("\n", " ").replace("\r", " ");
    }
    /**
     * Stops and destroys the recognizer if one is active. Errors are ignored and sr may stay set
     * if stopListening throws.
     */
    void stopListen() {
        try {
            if (sr != null) { sr.stopListening(); sr.destroy(); sr = null; }
        } catch (Exception e) {}
    }

    /**
     * Opens a chooser for any openable audio file. The result arrives in onActivityResult under
     * REQ_ADHAN.
     */
    void pickAdhanFile() {
        try {
            Intent it = new Intent(Intent.ACTION_GET_CONTENT);
            it.setType("audio/*");
            it.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(it, "اختر ملف الأذان"), REQ_ADHAN);
        } catch (Exception e) {
            js("window.onAdhanImported&&onAdhanImported('','err')");
        }
    }
    /**
     * Handles only the REQ_ADHAN result. A cancelled pick or missing URI returns silently, with no
     * callback to the page.
     */
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_ADHAN) return;
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        final Uri u = data.getData();
        // Copying can be slow, so the query, copy and registration run on a new thread and report
        // through onAdhanImported.
        new Thread(new Runnable() { public void run() {
            String name = "أذان من ملفاتي";
            try {
                android.database.Cursor cur = getContentResolver().query(u, null, null, null, null);
                if (cur != null) {
                    int ni = cur.getColumnIndex(
                        android.provider.OpenableColumns.DISPLAY_NAME);
                    if (cur.moveToFirst() && ni >= 0) {
                        String n = cur.getString(ni);
                        if (n != null && n.length() > 0) name = n;
                    }
                    cur.close();
                }
            } catch (Exception ignore) {}
            // The extension comes from the display name only, with mp3 as the default. For
            // example, Takbir.M4A gives m4a, while x.flac is saved as .mp3 with unchanged content.
            String ext = "mp3";
            String low = name.toLowerCase();
            if (low.endsWith(".ogg") || low.endsWith(".oga")) ext = "ogg";
            else if (low.endsWith(".wav")) ext = "wav";
            else if (low.endsWith(".m4a") || low.endsWith(".aac")) ext = "m4a";
            // The id is "imp" plus epoch milliseconds. It names the stored file and is what the
            // page later passes to deleteAdhanImport.
            String id = "imp" + System.currentTimeMillis();
            File dir = AdhanPick.dir(MainActivity.this);
            if (!dir.exists()) dir.mkdirs();
            File out = new File(dir, id + "." + ext);
            long size = 0;
            boolean ok = false;
            java.io.InputStream in = null; java.io.OutputStream os = null;
            try {
                in = getContentResolver().openInputStream(u);
                os = new java.io.FileOutputStream(out);
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) > 0) os.write(b, 0, n);
                size = out.length();
                // A copy of 20,000 bytes or less is rejected and deleted.
                ok = size > 20000;
            } catch (Exception e) { ok = false; }
            finally {
                try { if (in != null) in.close(); } catch (Exception e) {}
                try { if (os != null) os.close(); } catch (Exception e) {}
            }
            if (!ok) { out.delete(); js("window.onAdhanImported&&onAdhanImported('','err')"); return; }
            // Registers the copy with AdhanPick only after the size check passes, so rejected
            // files are never listed.
            AdhanPick.addImport(MainActivity.this, id, name, out.getAbsolutePath(), size);
            // Strips quote characters before splicing the name into the single-quoted callback.
            String safe = name.replace("'", " ").replace("\\", " ");
            js("window.onAdhanImported&&onAdhanImported('" + safe + "','" + id + "')");
        }}).start();
    }

    /**
     * App-specific external storage, falling back to internal storage when getExternalFilesDir
     * returns null because external storage is unavailable.
     */
    File base() {
        File b = getExternalFilesDir(null);
        return b == null ? getFilesDir() : b;
    }
    /**
     * Removes every ".." substring before resolving against base(). For example, a/../b.mp3
     * becomes a//b.mp3.
     */
    File fileFor(String rel) { return new File(base(), rel.replace("..", "")); }
    /**
     * Recursive byte total: a file returns its length, a directory returns the sum of its
     * children, and a missing path returns 0.
     */
    long dirSize(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long s = 0; File[] fs = f.listFiles();
        if (fs != null) for (File c : fs) s += dirSize(c);
        return s;
    }
    /**
     * Deletes children first because File.delete fails on a non-empty directory. A missing path is
     * ignored.
     */
    void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) { File[] fs = f.listFiles(); if (fs != null) for (File c : fs) deleteTree(c); }
        f.delete();
    }
}
