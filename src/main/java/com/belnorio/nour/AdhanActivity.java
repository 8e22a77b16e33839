/*
 * Shows a lock-screen page while the adhan plays, with the prayer name and time, a scrolling
 * column of the PHR phrases, and buttons to stop the sound or open MainActivity. Colors and font
 * come from the theme JSON stored in the "cfg" preferences. For the "commons" voice, or when no
 * voice extra is given, a ticker polls AdhanService.posMs() every 200 ms. lineAt turns that
 * position into a phrase index, and the ticker enlarges and recolors that line and scrolls it to
 * the centre. The page closes on the ADHAN_DONE broadcast or on either button, and onDestroy stops
 * the ticker and unregisters the receiver.
 */
package com.belnorio.nour;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * شاشة ملء الشاشة أثناء الأذان: تعرض عبارات الأذان وتُبرز العبارة الحالية
 * بحسب موضع التشغيل؛ عند «الفجر» تُضاف «الصلاة خير من النوم» مرّتين.
 */
public class AdhanActivity extends Activity {
    /**
     * PHR holds 15 entries, and the indices returned by lineAt (0 to 14) point straight into this
     * array and into the parallel lines list.
     */
    final static String[] PHR = {
        "\u0627\u0644\u0644\u064e\u0651\u0647\u064f \u0623\u064e\u0643\u0652\u0628\u064e\u0631\u064f","\u0627\u0644\u0644\u064e\u0651\u0647\u064f \u0623\u064e\u0643\u0652\u0628\u064e\u0631\u064f","\u0627\u0644\u0644\u064e\u0651\u0647\u064f \u0623\u064e\u0643\u0652\u0628\u064e\u0631\u064f","\u0627\u0644\u0644\u064e\u0651\u0647\u064f \u0623\u064e\u0643\u0652\u0628\u064e\u0631\u064f",
        "\u0623\u064e\u0634\u0652\u0647\u064e\u062f\u064f \u0623\u064e\u0646\u0652 \u0644\u064e\u0627 \u0625\u0650\u0644\u064e\u0647\u064e \u0625\u0650\u0644\u064e\u0651\u0627 \u0627\u0644\u0644\u064e\u0651\u0647\u064f","\u0623\u064e\u0634\u0652\u0647\u064e\u062f\u064f \u0623\u064e\u0646\u0652 \u0644\u064e\u0627 \u0625\u0650\u0644\u064e\u0647\u064e \u0625\u0650\u0644\u064e\u0651\u0627 \u0627\u0644\u0644\u064e\u0651\u0647\u064f",
        "\u0623\u064e\u0634\u0652\u0647\u064e\u062f\u064f \u0623\u064e\u0646\u064e\u0651 \u0645\u064f\u062d\u064e\u0645\u064e\u0651\u062f\u064b\u0627 \u0631\u064e\u0633\u064f\u0648\u0644\u064f \u0627\u0644\u0644\u064e\u0651\u0647\u0650","\u0623\u064e\u0634\u0652\u0647\u064e\u062f\u064f \u0623\u064e\u0646\u064e\u0651 \u0645\u064f\u062d\u064e\u0645\u064e\u0651\u062f\u064b\u0627 \u0631\u064e\u0633\u064f\u0648\u0644\u064f \u0627\u0644\u0644\u064e\u0651\u0647\u0650",
        "\u062d\u064e\u064a\u064e\u0651 \u0639\u064e\u0644\u064e\u0649 \u0627\u0644\u0635\u064e\u0651\u0644\u064e\u0627\u0629\u0650","\u062d\u064e\u064a\u064e\u0651 \u0639\u064e\u0644\u064e\u0649 \u0627\u0644\u0635\u064e\u0651\u0644\u064e\u0627\u0629\u0650",
        "\u062d\u064e\u064a\u064e\u0651 \u0639\u064e\u0644\u064e\u0649 \u0627\u0644\u0652\u0641\u064e\u0644\u064e\u0627\u062d\u0650","\u062d\u064e\u064a\u064e\u0651 \u0639\u064e\u0644\u064e\u0649 \u0627\u0644\u0652\u0641\u064e\u0644\u064e\u0627\u062d\u0650",
        "\u0627\u0644\u0644\u064e\u0651\u0647\u064f \u0623\u064e\u0643\u0652\u0628\u064e\u0631\u064f","\u0627\u0644\u0644\u064e\u0651\u0647\u064f \u0623\u064e\u0643\u0652\u0628\u064e\u0631\u064f","\u0644\u064e\u0627 \u0625\u0650\u0644\u064e\u0647\u064e \u0625\u0650\u0644\u064e\u0651\u0627 \u0627\u0644\u0644\u064e\u0651\u0647\u064f"
    };
    // حدود المقاطع بالملّي ثانية مع عدد «سطور» كل مقطع والسطر الأوّل فيه
    final static int[] SEG_END = {16500,30500,43000,57500,68500,81500,90500,101500,111500,122500,137500,Integer.MAX_VALUE};
    /**
     * SEG_LINE[i] is the first PHR index of segment i, and SEG_N[i] is how many consecutive
     * phrases share it, so 0 with 2 covers phrases 0 and 1, and the last segment, 14 with 1,
     * covers phrase 14.
     */
    final static int[] SEG_LINE = {0,2,4,5,6,7,8,9,10,11,12,14};
    /**
     * The SEG_N values sum to 15, matching PHR.length; changing one of the three arrays requires
     * updating the other two in step.
     */
    final static int[] SEG_N = {2,2,1,1,1,1,1,1,1,1,2,1};

    /** السطر المناسب لموضع t (ms) من مؤشر الأذان. */
    static int lineAt(int t){
        // prev holds the start of the current segment, which is the previous segment's end, or 0
        // for the first.
        int prev = 0;
        for(int i = 0; i < SEG_END.length; i++){
            int end = SEG_END[i];
            if(t < end){
                // The final segment has no real end, so a nominal 12000 ms length is used for
                // splitting it; with SEG_N of 1 the index is 0 anyway.
                int e = (end == Integer.MAX_VALUE) ? prev + 12000 : end;
                int n = SEG_N[i];
                // وزّع بالتساوي داخل المقطع
                int idx = (int) Math.min(n - 1, ((long)(t - prev) * n) / Math.max(1, e - prev));
                // Math.max guards against a negative idx, which a negative t would produce.
                return SEG_LINE[i] + Math.max(0, idx);
            }
            prev = end;
        }
        return -1; // انتهى الأذان
    }

    Handler handler; Runnable ticker;

    /**
     * Closes the page when the ADHAN_DONE broadcast registered at the end of onCreate arrives.
     */
    BroadcastReceiver done = new BroadcastReceiver(){ public void onReceive(Context c, Intent i){ finish(); } };

    static int col(JSONObject th, String k, String d){
        // An unparsable stored color falls back to the default string d, so every d passed here
        // must itself be a valid color.
        try { return Color.parseColor(th.optString(k, d)); } catch (Exception e) { return Color.parseColor(d); }
    }
    static String arDigits(String s){
        StringBuilder b = new StringBuilder();
        // Each ASCII digit is shifted to the Arabic-Indic digit block starting at U+0660, so
        // "5:30" becomes "٥:٣٠"; all other characters pass through.
        for(char ch : s.toCharArray()) b.append((ch >= '0' && ch <= '9') ? (char)(ch - '0' + 0x0660) : ch);
        return b.toString();
    }
    /** ملف الخط (مدمَج) للمعرّف المطلوب. */
    static String fontFile(String id){
        // A null id is treated as empty and falls to the default font; "sys" returns null, which
        // leaves the system typeface in place.
        switch(id==null?"":id){
            case "cairo":    return "Cairo-Bold.ttf";
            case "almarai":  return "Almarai-Bold.ttf";
            case "plex":     return "Plex-Bold.ttf";
            case "sys":      return null; // خط النظام
            case "naskh":    return "Naskh.ttf";
            case "kufi":     return "Kufi.ttf";
            case "changa":   return "Changa.ttf";
            case "rubik":    return "Rubik.ttf";
            case "messiri":  return "Messiri.ttf";
            case "readex":   return "Readex.ttf";
            case "mada":     return "Mada.ttf";
            case "lemonada": return "Lemonada.ttf";
            default:         return "Tajawal-Bold.ttf";
        }
    }

    @Override protected void onCreate(Bundle s){
        super.onCreate(s);
        // API 27+ uses the activity methods; the window flags below cover older releases that lack
        // them.
        if(Build.VERSION.SDK_INT >= 27){
            setShowWhenLocked(true); setTurnScreenOn(true);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // الألوان والخط من نفس إعدادات المظهر المحفوظة
        JSONObject th = new JSONObject();
        // If the stored theme is missing or not valid JSON, th stays empty and every col call
        // returns its default.
        try { th = new JSONObject(getSharedPreferences("cfg", MODE_PRIVATE).getString("theme", "{}")); }
        catch (Exception e) {}
        final int bg = col(th,"bg","#f6f3ea"), card = col(th,"card","#ffffff"),
                  ink = col(th,"ink","#1d2b24"), mute = col(th,"mute","#6a7a72"),
                  pri = col(th,"pri","#0b6b4d"), onpri = col(th,"onpri","#ffffff"),
                  acc = col(th,"acc","#c9a227");
        Typeface tf = null;
        try { String ff = fontFile(th.optString("font","taj"));
              // Any failure to load the asset leaves tf null, and tv and btn then keep the default
              // typeface.
              tf = ff==null ? null : Typeface.createFromAsset(getAssets(), "www/fonts/"+ff); } catch (Exception e) {}

        final String prayer = getIntent().getStringExtra("name");
        // A time of 0 (extra absent) leaves timeAr empty, so the header shows only the prayer
        // name.
        final long at = getIntent().getLongExtra("t", 0);
        // النصوص بالأرقام العربية
        String timeAr = "";
        if(at > 0){
            timeAr = arDigits(new SimpleDateFormat("h:mm a", new Locale("ar")).format(new Date(at)));
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(bg);
        root.setPadding(48,48,48,48);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // Exact match on the name, unlike AdhanPick.prayerIndex, which searches with indexOf.
        final boolean fajr = "الفجر".equals(prayer);

        // ترويسة: اسم الصلاة والوقت
        root.addView(tv(this, "حان الآن موعد صلاة", 16, mute, tf));
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER);
        head.addView(tv(this, prayer == null ? "" : prayer, 40, acc, tf));
        head.addView(tv(this, timeAr.length() > 0 ? "  ·  " + timeAr : "", 20, ink, tf));
        root.addView(head);

        // المتن القابل للتمرير مع إبراز السطر النشط تلقائيًا
        ScrollView sv = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(0, 24, 0, 24);
        sv.addView(col);
        LinearLayout.LayoutParams svLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        svLp.topMargin = 16;
        root.addView(sv, svLp);
        // Holds exactly one view per PHR entry, in order, so lines.get(lineAt(...)) is the
        // matching phrase.
        final ArrayList<TextView> lines = new ArrayList<TextView>();
        for(int i = 0; i < PHR.length; i++){
            // For fajr, two extra lines and a note go before PHR[12]. They are not added to lines,
            // so they are never highlighted, and lineAt's indices still map onto PHR.
            if(fajr && i == 12){
                for(int k = 0; k < 2; k++){
                    TextView x = tv(this, "\u0627\u0644\u0635\u064e\u0651\u0644\u064e\u0627\u0629\u064f \u062e\u064e\u064a\u0652\u0631\u064c \u0645\u0650\u0646\u064e \u0627\u0644\u0646\u064e\u0651\u0648\u0652\u0645\u0650", 22, mute, tf);
                    x.setPadding(0,10,0,10); col.addView(x);
                }
                TextView nt = tv(this, "(\u062a\u064f\u0642\u0627\u0644 \u0641\u064a \u0623\u0630\u0627\u0646 \u0627\u0644\u0641\u062c\u0631. \u0642\u062f \u0644\u0627 \u064a\u062d\u062a\u0648\u064a \u0627\u0644\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u0645\u0636\u0645\u064e\u0651\u0646 \u0647\u0630\u0647 \u0627\u0644\u0639\u0628\u0627\u0631\u0629)", 13, mute, tf);
                col.addView(nt);
            }
            TextView t = tv(this, PHR[i], 24, mute, tf);
            t.setPadding(0,10,0,10);
            lines.add(t);
            col.addView(t);
        }
        // مزامنة السطر النشط مع موضع مؤشر الأذان
        handler = new Handler(Looper.getMainLooper());
        // Starting at -2, a value lineAt never returns, forces a repaint on the first tick. It is
        // an array so the anonymous Runnable can update it.
        final int[] last = {-2};
        ticker = new Runnable(){ public void run(){
            int p = AdhanService.posMs();
            // A negative position skips repainting, but the ticker still reschedules itself.
            if(p >= 0){
                int active = lineAt(p);
                if(active != last[0]){
                    last[0] = active;
                    for(int i = 0; i < lines.size(); i++){
                        TextView x = lines.get(i);
                        boolean on = (i == active);
                        x.setTextColor(on ? acc : mute);
                        x.setTextSize(on ? 30 : 24);
                    }
                    // When active is -1, every line is muted and no scroll happens.
                    if(active >= 0){
                        final TextView cur = lines.get(active);
                        // Posted so the scroll runs after layout has given cur its position. It
                        // centres the line: top 900, view height 1000, line height 60 gives 900 -
                        // 500 + 30 = 430, and results below 0 are clamped.
                        sv.post(new Runnable(){ public void run(){
                            sv.smoothScrollTo(0, Math.max(0, cur.getTop() - sv.getHeight()/2 + cur.getHeight()/2));
                        }});
                    }
                }
            }
            // Reschedules itself every 200 ms until onDestroy removes the callbacks.
            handler.postDelayed(this, 200);
        }};
        String voice = getIntent().getStringExtra("voice");
        // Phrase timing is applied only for the "commons" voice or no voice extra; for any other
        // voice all lines stay muted.
        boolean bundled = (voice == null || "commons".equals(voice));
        if(bundled) handler.post(ticker);

        // زرّ الإيقاف
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 140);
        lp.topMargin = 12;
        Button stop = btn(this, "إيقاف الأذان", pri, onpri, tf);
        stop.setOnClickListener(v -> {
            // Sends the "stop" action to AdhanService and then closes this page.
            startService(new Intent(this, AdhanService.class).setAction("stop"));
            finish();
        });
        root.addView(stop, lp);
        // فتح التطبيق
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 120);
        lp2.topMargin = 16;
        Button open = btn(this, "فتح رفيق الأوّابين", card, ink, tf);
        open.setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
        root.addView(open, lp2);

        setContentView(root);
        IntentFilter f = new IntentFilter("com.belnorio.nour.ADHAN_DONE");
        // On API 33+ the receiver must declare export status; it is registered as not exported.
        if(Build.VERSION.SDK_INT >= 33) registerReceiver(done, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(done, f);
    }

    static TextView tv(Context c, String s, int sizeSp, int color, Typeface tf){
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sizeSp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        if(tf != null) t.setTypeface(tf);
        return t;
    }
    static Button btn(Context c, String s, int bg, int fg, Typeface tf){
        Button b = new Button(c);
        b.setText(s);
        b.setTextSize(22);
        b.setTextColor(fg);
        b.setAllCaps(false);
        if(tf != null) b.setTypeface(tf);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(bg);
        // The corner radius is in pixels, not dp.
        gd.setCornerRadius(40);
        b.setBackground(gd);
        return b;
    }

    @Override protected void onDestroy(){
        if(handler != null && ticker != null) handler.removeCallbacks(ticker);
        // Wrapped because unregisterReceiver throws if the receiver is not registered.
        try { unregisterReceiver(done); } catch (Exception e) {}
        super.onDestroy();
    }
}
