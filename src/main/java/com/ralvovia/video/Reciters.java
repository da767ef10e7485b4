/*
 * Loads the reciter catalogue from the reciters.json asset in the constructor and serves lookups
 * and searches from that list. Reciter holds one entry; its folder field holds either the folder
 * or the base value from the JSON, depending on kind, and surahUrl appends a file name to it. The
 * list is never empty, because a built-in entry is added when the asset yields none.
 */
package com.ralvovia.video;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class Reciters {
    private final List<Reciter> list;

    public Reciters(AssetManager am){
        ArrayList<Reciter> tmp = new ArrayList<>();
        try (InputStream is = am.open("reciters.json");
             BufferedReader br = new BufferedReader(new InputStreamReader(is, Charsets.UTF_8))){

            JSONObject root = new JSONObject(TextStreamsKt.readText(br));
            JSONArray arr = root.optJSONArray("reciters");
            // A missing array throws into the catch below, leaving the list empty so the fallback
            // entry is used.
            if (arr == null) throw new IllegalStateException("no list");

            for (int i=0,n=arr.length(); i<n; i++){
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String key = o.optString("key","");
                String ar  = o.optString("ar","");
                String en  = o.optString("en","");
                String kind= o.optString("kind","ayah");
                // Kind "ayah" reads folder and other kinds read base; both end up in the Reciter's
                // folder field.
                String base= "ayah".equals(kind) ? o.optString("folder","") : o.optString("base","");
                int pad    = o.optInt("pad",0);
                // Entries lacking a key or a folder/base value are skipped, and a missing Arabic
                // name falls back to the English one.
                if (StringsKt.isBlank(key) || StringsKt.isBlank(base)) continue;
                if (StringsKt.isBlank(ar)) ar = en;
                tmp.add(new Reciter(key, ar, en, kind, base, pad));
            }
        }catch (Exception ignore){}

        if (tmp.isEmpty()) tmp.add(new Reciter(
                "abdulbasit",
                "\u0639\u0628\u062f \u0627\u0644\u0628\u0627\u0633\u0637 \u0639\u0628\u062f \u0627\u0644\u0635\u0645\u062f",
                "Abdul Basit",
                "ayah",
                "Abdul_Basit_Murattal_192kbps",
                0));
        this.list = tmp;
    }

    public List<Reciter> getList(){ return list; }

    public Reciter byKey(String k){
        for (Reciter c : list) if (c.getKey().equals(k)) return c;
        // An unknown key returns the first reciter. The result is never null because the list is
        // never empty.
        return list.get(0);
    }

    public List<Reciter> search(String q){
        String s = StringsKt.trim(q).toString();
        // An empty query returns the stored list itself, not a copy.
        if (s.isEmpty()) return list;

        ArrayList<Reciter> out = new ArrayList<>();
        for (Reciter r : list){
            boolean m = false;
            // The name, English name and key are checked in that order, stopping at the first
            // match, and the case flag is passed as true.
            if (StringsKt.contains(r.getName(), s, true)) m = true;
            if (!m && StringsKt.contains(r.getEnglish(), s, true)) m = true;
            if (!m && StringsKt.contains(r.getKey(), s, true)) m = true;
            if (m) out.add(r);
        }
        return out;
    }

    public static final class Reciter {
        private final String key, name, english, kind, folder;
        private final int pad;

        public Reciter(String key, String name, String english, String kind, String folder, int pad) {
            this.key = key;
            this.name = name;
            this.english = english;
            this.kind = kind;
            this.folder = folder;
            this.pad = pad;
        }

        public String getKey() { return key; }
        public String getName() { return name; }
        public String getEnglish() { return english; }
        public String getKind() { return kind; }
        public String getFolder() { return folder; }
        public int getPad(){ return pad; }
        public boolean getAyahByAyah(){ return "ayah".equals(kind); }

        public String surahUrl(int s){
            // With pad 3 and s 7 the result is folder + "007.mp3", and with pad 0 it is folder +
            // "7.mp3". folder is concatenated with no separator.
            String name = pad > 0 ? String.format(Locale.US, "%0" + pad + "d", s) : String.valueOf(s);
            return folder + name + ".mp3";
        }
    }
}
