/*
 * Keeps clip metadata as a JSON array in clips.json, with the audio files in a clips folder under
 * app storage. Every operation reloads the list with all(), changes it in memory and rewrites the
 * whole index with save(), so there is no cached state. all() drops entries whose audio file is
 * missing, and add, remove and updateNote persist that pruning.
 */
package com.bellebex.voice;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * حفظ التسجيلات. الملفات في files/clips/ والسجل في clips.json.
 * لو الملف اتحذف لأي سبب، التسجيل بيتشال من القايمة.
 */
public class VoiceStore {

    /**
     * A plain holder whose audio path is always derived from id.
     */
    public static class Clip {
        public String id;       // = اسم الملف من غير .m4a
        public long created;    // وقت التسجيل (epoch ms)
        public long millis;     // المدة
        public String note = "";

        public File file(Context c) {
            return new File(dir(c), id + ".m4a");
        }
    }

    private final Context ctx;

    public VoiceStore(Context c) {
        this.ctx = c;
    }

    /**
     * Creates the folder on demand; both recording and lookup go through it.
     */
    public static File dir(Context c) {
        File d = new File(c.getFilesDir(), "clips");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private File index() { return new File(ctx.getFilesDir(), "clips.json"); }

    /** القايمة مرتبة من الأحدث للأقدم، وبتشيل أي تسجيل ملفه اتحذف. */
    public List<Clip> all() {
        // A missing index gives an empty list; one that can't be read or parsed throws, so no
        // caller saves a partial list over it.
        List<Clip> out = new ArrayList<>();
        try {
            File f = index();
            if (!f.exists()) return out;
            String raw = new String(Store.read(f), "UTF-8");
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Clip c = new Clip();
                // Missing keys read as an empty string or 0.
                c.id = o.optString("id");
                c.note = o.optString("note");
                c.created = o.optLong("created");
                c.millis = o.optLong("millis");
                // Orphans leave only the returned list; the file keeps them until the next save.
                if (c.file(ctx).exists()) out.add(c); // شيل اليتيم
            }
        } catch (Exception e) { throw new IllegalStateException(e); }
        return out;
    }

    /**
     * Rewrites the whole index; a failure throws IllegalStateException and leaves the old index.
     */
    public void save(List<Clip> clips) {
        try {
            JSONArray arr = new JSONArray();
            for (Clip c : clips) {
                JSONObject o = new JSONObject();
                o.put("id", c.id);
                o.put("note", c.note);
                o.put("created", c.created);
                o.put("millis", c.millis);
                arr.put(o);
            }
            Store.write(index(), arr.toString().getBytes("UTF-8"));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public void add(Clip c) {
        List<Clip> l = all();
        // Index 0 keeps the newest clip first.
        l.add(0, c);
        save(l);
    }

    public void remove(Clip c) {
        List<Clip> l = all();
        for (int i = 0; i < l.size(); i++) {
            // Matches by id and removes only the first match.
            if (l.get(i).id.equals(c.id)) { l.remove(i); break; }
        }
        // The audio file is deleted even if no entry matched.
        c.file(ctx).delete();
        save(l);
    }

    public void updateNote(Clip c, String note) {
        List<Clip> l = all();
        for (Clip x : l) if (x.id.equals(c.id)) { x.note = note; break; }
        // The caller's object is updated too, so a redraw sees the note without a reload.
        c.note = note;
        save(l);
    }
}
