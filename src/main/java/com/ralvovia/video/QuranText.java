/*
 * Reads the Quran text asset quran/pages.json once, keeps the parsed object in a static field, and
 * answers lookups from it. ayahs walks the ayat array of every page and keeps entries whose s
 * field matches the surah. It also strips the leading basmala words from first ayahs, and
 * ayahText, count and texts are built on top of it. surahs reads a separate surahs array from the
 * same object. When the asset cannot be read or parsed, list lookups return CollectionsKt.emptyList() and
 * ayahText returns an empty string. normalize and normalizeWithMap drop marks and fold letter
 * variants so texts can be compared, and normalizeWithMap also records where each kept character
 * came from.
 */
package com.ralvovia.video;

import android.content.res.AssetManager;


import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;


public final class QuranText {
    /**
     * Single shared instance; the private constructor keeps callers on it.
     */
    public static final QuranText INSTANCE = new QuranText();

    private QuranText() {
    }

    private static final String BASMALA = "\u0628\u0650\u0633\u0652\u0645\u0650 \u0671\u0644\u0644\u064e\u0651\u0647\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u0652\u0645\u064e\u0670\u0646\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u0650\u064a\u0645\u0650";

    /**
     * Parsed asset shared by all callers. It is null both before the first load and after a failed
     * one, so load tries the asset again on the next call.
     */
    private static JSONObject json;

    /* ---------- عرض ---------- */
    public final String ayahText(AssetManager assets, int surah, int ayah) {
        // Scans the whole list that ayahs builds, and ayahs rescans the entire document on every
        // call.
        List<Pair<Integer, String>> list = ayahs(assets, surah);
        for (Pair<Integer, String> row : list) {
            if (row.getFirst() == ayah) {
                String t = row.getSecond();
                return (t != null) ? t : "";
            }
        }
        return "";
    }

    public final List<Pair<Integer, String>> ayahs(AssetManager assets, int surah) {
        JSONObject root = load(assets);
        if (root == null) return CollectionsKt.emptyList();

        JSONArray pages = root.optJSONArray("pages");
        if (pages == null) return CollectionsKt.emptyList();

        ArrayList<Pair<Integer, String>> out = new ArrayList<>();
        for (int i = 0, n = pages.length(); i < n; i++) {
            JSONObject p = pages.optJSONObject(i);
            if (p == null) continue;
            JSONArray ayat = p.optJSONArray("ayat");
            if (ayat == null) continue;

            for (int j = 0, m = ayat.length(); j < m; j++) {
                JSONObject a = ayat.optJSONObject(j);
                if (a == null) continue;
                // optInt gives 0 when s is missing, so such entries match only when surah is 0.
                if (a.optInt("s") != surah) continue;
                int an = a.optInt("a");
                String raw = a.optString("t");
                out.add(TuplesKt.to(an, stripBasmala(surah, an, raw)));
            }
        }
        // With two or more rows, the list is passed to CollectionsKt.sortWith together with a comparator on the
        // ayah numbers. A list of zero or one row skips the call.
        if (out.size() > 1)
            CollectionsKt.sortWith(out, (x, y) -> ComparisonsKt.compareValues(x.getFirst(), y.getFirst()));
        return out;
    }

    public final int count(AssetManager assets, int surah){
        return ayahs(assets, surah).size();
    }
    public final List<String> texts(AssetManager assets, int surah) {
        ArrayList<String> r = new ArrayList<>();
        for (Pair<Integer, String> x : ayahs(assets, surah)) r.add(x.getSecond());
        return r;
    }

    public final List<Pair<Integer, String>> surahs(AssetManager assets) {
        JSONObject root = load(assets);
        if (root == null) return CollectionsKt.emptyList();
        JSONArray s = root.optJSONArray("surahs");
        if (s == null) return CollectionsKt.emptyList();
        ArrayList<Pair<Integer, String>> out = new ArrayList<>(s.length());
        for (int i = 0, n = s.length(); i < n; i++) {
            JSONObject o = s.optJSONObject(i);
            if (o == null) continue;
            out.add(TuplesKt.to(Integer.valueOf(o.optInt("n")), o.optString("name")));
        }
        return out;
    }

    /* ---------- مساعدة ---------- */
    private static String stripBasmala(int surah, int ayah, String t) {
        // Ayah 1 of surahs 1 and 9, and every ayah other than 1, pass through unchanged. Only the
        // first ayah of the remaining surahs is checked.
        if (ayah != 1 || surah == 1 || surah == 9) return t;
        List<String> parts = new ArrayList<>();
        for (String w : StringsKt.split(t, new String[]{" "}, false, 0))
            if (!StringsKt.isBlank(w)) parts.add(w);
        // Text of four words or fewer is kept as is, so an ayah holding only those words is never
        // emptied.
        if (parts.size() <= 4) return t;

        // The first four words are joined with no separator and stripped of marks. This is
        // compared with BASMALA after its spaces and marks are removed, so differences in
        // diacritics or spacing do not block a match. On a match, the words after the first four
        // are rejoined with single spaces; otherwise the original text is returned.
        String head = bare(CollectionsKt.joinToString(CollectionsKt.take(parts, 4), "", "", "", -1, "...", null));
        String basmala = bare(StringsKt.replace(BASMALA, " ", "", false));
        return head.equals(basmala) ? CollectionsKt.joinToString(CollectionsKt.drop(parts, 4), " ", "", "", -1, "...", null) : t;
    }

    /**
     * Drops the same mark ranges as normalize but folds no letters, which is enough for the
     * equality check in stripBasmala.
     */
    private static String bare(String w) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, n = w.length(); i < n; i++) {
            char c = w.charAt(i);
            if (('\u064B' <= c && c < '\u0653') || c == '\u0670' || ('\u06D6' <= c && c < '\u06EE') || c == '\u0640')
                continue;
            sb.append(c);
        }
        return sb.toString();
    }

    /* ---------- JSON ---------- */
    public final JSONObject load(AssetManager assets){
        // Once a parse has succeeded, every later call returns the same object without touching
        // the asset.
        if (json != null) return json;
        try {
            String s;
            // Reads the whole asset as text using charset Charsets.UTF_8. Try-with-resources closes both
            // streams before the JSON is parsed.
            try (InputStream is = assets.open("quran/pages.json");
                 BufferedReader br = new BufferedReader(new InputStreamReader(is, Charsets.UTF_8))) {
                s = TextStreamsKt.readText(br);
            }
            json = new JSONObject(s);
        } catch (Exception e) {
            json = null;
        }
        return json;
    }

    /* ---------- تطبيع ---------- */
    public final String normalize(String t) {
        StringBuilder sb = new StringBuilder(t.length());
        for (int i = 0, n = t.length(); i < n; i++) {
            char c = t.charAt(i);
            if ('\u064B' <= c && c < '\u0653' || c=='\u0670' || '\u06D6' <= c && c<'\u06EE' || c=='\u0640') continue;
            if (c=='\u0623'||c=='\u0625'||c=='\u0622'||c=='\u0671'||c=='\u0672'||c=='\u0673') c='\u0627';
            else if (c=='\u0649'||c=='\u064A'||c=='\u0626') c='\u064A';
            else if (c=='\u0629') c='\u0647';
            else if (c=='\u0624') c='\u0648';
            else if (c=='\u0621') c='\u0621';
            sb.append(c);
        }
        String s = sb.toString();
        s = StringsKt.replace(s, "\u200F", "", false);
        s = StringsKt.replace(s, "\u200E", "", false);
        s = StringsKt.replace(s, "\u00A0", " ", false);
        return s;
    }

    public final Pair<String, int[]> normalizeWithMap(String t) {
        StringBuilder sb = new StringBuilder(t.length());
        int[] map = new int[t.length()];
        int w = 0;

        for (int i = 0, n = t.length(); i < n; i++) {
            char c = t.charAt(i);

            // افصل التحركات والرموز الشائعة
            if ('\u064B' <= c && c < '\u0653' || c=='\u0670' || '\u06D6' <= c && c<'\u06EE' || c=='\u0640'
                    || c=='\u200E' || c=='\u200F') continue;

            char out = c;
            if (out=='\u0623'||out=='\u0625'||out=='\u0622'||out=='\u0671'||out=='\u0672'||out=='\u0673') out='\u0627';
            else if (out=='\u0649'||out=='\u064A'||out=='\u0626') out='\u064A';
            else if (out=='\u0629') out='\u0647';
            else if (out=='\u0624') out='\u0648';
            else if (out=='\u00A0') out=' '; // مسافة عادية زي normalize

            sb.append(out);
            // w counts the kept characters and never exceeds i + 1, so map stays within
            // t.length().
            map[w++] = i; // موضع الحرف الأصلي
        }
        // copyOf trims the map to the w entries actually filled, matching the length of the
        // string.
        return TuplesKt.to(sb.toString(), Arrays.copyOf(map, w));
    }
}
