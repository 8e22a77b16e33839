package com.belnorio.nour;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * اختيار صوت الأذان وإدارة ملفاته: الأصوات المنزَّلة في مجلّد adhan،
 * وسجلّ الملفات المستوردة محفوظ في SharedPreferences بصيغة JSON.
 */
public class AdhanPick {
    static final String IMP = "adhanImports"; // JSON: [{id,n,f,size}]

    /**
     * Any id not listed here is looked up with an ogg extension.
     */
    static String extFor(String id){
        if("fakhry".equals(id)||"aaqib".equals(id)||"fajr_haram".equals(id)) return "mp3";
        if("worship".equals(id)) return "oga";
        if("hassan".equals(id)) return "wav";
        return "ogg";
    }
    static boolean bundled(String id){ return "commons".equals(id)||"imadi".equals(id); }

    static File dir(Context c){
        // External app storage can be unavailable and return null, in which case the internal
        // files dir is used.
        File b = c.getExternalFilesDir(null); if(b==null) b=c.getFilesDir();
        return new File(b, "adhan");
    }

    /** فهرس الصلاة من اسمها العربي: 0الفجر 1الظهر 2العصر 3المغرب 4العشاء. */
    static int prayerIndex(String prayer){
        // Matches by substring. A null or unrecognized name yields 0, the same as fajr.
        if(prayer==null) return 0;
        if(prayer.indexOf("الفجر")>=0) return 0;
        if(prayer.indexOf("الظهر")>=0) return 1;
        if(prayer.indexOf("العصر")>=0) return 2;
        if(prayer.indexOf("المغرب")>=0) return 3;
        if(prayer.indexOf("العشاء")>=0) return 4;
        return 0;
    }

    /**
     * مُعرِّف الصوت الواجب استخدامه لهذه الصلاة/التنبيه وفق إعداد الجدولة:
     * الصوت المخصّص لـ"الفجر" إن ضُبِط (adhanFajr) وإلا فالمتبَع.
     *   one   → adhanVoiceId (الصوت الواحد المُختار).
     *   day   → صوت واحد يومي: يدور على adhanList بحسب رقم اليوم.
     *   prayer→ صوت مختلف لكل صلاة (موزَّع على adhanList).
     * عند أيّ خلل يُعاد adhanVoiceId، أو commons إن كان فارغًا.
     */
    public static String voiceFor(Context c, String prayer, long ts){
        SharedPreferences p=c.getSharedPreferences("nour",Context.MODE_PRIVATE);
        boolean fajr=(prayer!=null && prayer.indexOf("الفجر")>=0);
        String fa=p.getString("adhanFajr","");
        // A fajr voice counts as set only when it is longer than one character, and it then
        // overrides every mode.
        if(fajr && fa!=null && fa.length()>1) return fa;
        String fb=p.getString("adhanVoiceId","commons"), mode=p.getString("adhanMode","one");
        if(mode==null||"one".equals(mode)) return (fb==null||fb.length()==0)?"commons":fb;
        try{
            JSONArray list=new JSONArray(p.getString("adhanList","[]"));
            int n=list.length(); if(n<=0) return (fb==null||fb.length()==0)?"commons":fb;
            if(ts<=0) ts=System.currentTimeMillis();
            // The day number is whole UTC days since the epoch, so the rotation changes at UTC
            // midnight, not local midnight.
            long day=ts/86400000L; int idx;
            if("day".equals(mode)) idx=(int)(day%n);
            else idx=(int)((day*5+prayerIndex(prayer))%n);
            // An empty list entry, bad JSON or any other failure falls through to adhanVoiceId.
            String v=list.optString(idx,""); if(v.length()>0) return v;
        }catch(Exception e){}
        return (fb==null||fb.length()==0)?"commons":fb;
    }

    /** يسجّل ملفًا مستوردًا. */
    public static synchronized void addImport(Context c, String id, String n, String fpath, long size){
        // Synchronized with deleteImport so that their read-modify-write of the list does not
        // interleave within this process.
        SharedPreferences p=c.getSharedPreferences("nour",Context.MODE_PRIVATE);
        try{
            JSONArray a=new JSONArray(p.getString(IMP,"[]"));
            JSONArray b=new JSONArray();
            // Null entries are dropped while copying. An existing entry with the same id is kept,
            // so ids can repeat.
            for(int i=0;i<a.length();i++) if(a.opt(i)!=null) b.put(a.opt(i));
            JSONObject o=new JSONObject(); o.put("id",id); o.put("n",n); o.put("f",fpath); o.put("size",size);
            b.put(o);
            p.edit().putString(IMP,b.toString()).apply();
        }catch(Exception e){}
    }

    /** قائمة الملفات المستوردة (JSON) لواجهة الإعدادات. */
    public static String importsJson(Context c){
        return c.getSharedPreferences("nour",Context.MODE_PRIVATE).getString(IMP,"[]");
    }

    /** حذف ملف مستورد (الملف + السجلّ). */
    public static synchronized void deleteImport(Context c, String id){
        SharedPreferences p=c.getSharedPreferences("nour",Context.MODE_PRIVATE);
        try{
            JSONArray a=new JSONArray(p.getString(IMP,"[]"));
            JSONArray b=new JSONArray();
            for(int i=0;i<a.length();i++){
                JSONObject o=a.optJSONObject(i); if(o==null) continue;
                // Every entry with this id is removed and its file deleted, and non-object entries
                // are dropped. A null id removes no object entries.
                if(id!=null && id.equals(o.optString("id"))) { try{ new File(o.optString("f")).delete(); }catch(Exception e){} }
                else b.put(o);
            }
            p.edit().putString(IMP,b.toString()).apply();
        }catch(Exception e){}
    }

    static String importPath(Context c, String id){
        try{
            JSONArray a=new JSONArray(importsJson(c));
            for(int i=0;i<a.length();i++){ JSONObject o=a.optJSONObject(i);
                // The first matching entry whose file still exists wins. If the file is missing,
                // the method returns null.
                if(o!=null && id.equals(o.optString("id"))){ String f=o.optString("f");
                    if(f!=null && f.length()>0 && new File(f).exists()) return f; } }
        }catch(Exception e){}
        return null;
    }

    /**
     * مسار الملف (لتشغيل بديل غير مدمج) أم null ⇒ يُستخدم المدمج.
     */
    public static String fileFor(Context c, String id){
        if(id==null || bundled(id)) return null;
        // Ids starting with "imp" are looked up in the import registry, not in the adhan
        // directory.
        if(id.startsWith("imp")) return importPath(c, id); // ملف مستورد
        File f=new File(dir(c), id+"."+extFor(id));
        // A file of 50000 bytes or less counts as absent, as does a missing one.
        if(!(f.exists() && f.length()>50000)) return null;
        return f.getAbsolutePath();
    }

    /**
     * الصوت المختار فعليًا بعد فحص الوجود: مدمج ⇒ كما هو، ملف موجود ⇒ هو،
     * مُختار ولم يُنزَّل بعد ⇒ commons.
     */
    public static String resolve(Context c, String id){
        if(id==null || id.length()==0) return "commons";
        if(bundled(id)) return id;
        // An id whose file is absent or too small resolves to commons, the same as a null or empty
        // id.
        return (fileFor(c,id)==null) ? "commons" : id;
    }
}
