/*
 * Holds the surah index parsed from quran/index.json at construction and keeps the AssetManager
 * for later text requests, which it forwards to QuranText.INSTANCE. Unlike PrayerData it swallows
 * no failures. An asset that cannot be opened, or an index without a surahs array, makes the
 * constructor throw. The checked IOException or JSONException passes through sneakyThrow without
 * being declared.
 */
package com.ralvovia.video;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

/**
 * Reads the bundled Quran JSON assets — the index is loaded once on
 * construction, per-surah texts are loaded on demand via {@link #texts(int)}.
 */
public final class QuranData {
    public static final class Surah {
        private final int ayahCount;
        private final String name;
        private final int number;

        public Surah(int number, String name, int ayahCount) {
            Intrinsics.checkNotNullParameter(name, "name");
            this.number = number;
            this.name = name;
            this.ayahCount = ayahCount;
        }

        public final int getAyahCount() {
            return this.ayahCount;
        }

        public final String getName() {
            return this.name;
        }

        public final int getNumber() {
            return this.number;
        }
    }

    public static final Companion Companion = new Companion(null);
    private final AssetManager assets;

    private final List<Surah> surahs;

    public QuranData(AssetManager assets) {
        Intrinsics.checkNotNullParameter(assets, "assets");
        this.assets = assets;
        String indexJson = read("quran/index.json");
        this.surahs = Companion.parseIndex(indexJson);
    }

    /**
     * Same reading steps as in PrayerData, except that an IOException is rethrown unchecked
     * instead of becoming an empty string.
     */
    private String read(String path) {
        try {
            InputStream is = this.assets.open(path);
            Intrinsics.checkNotNullExpressionValue(is, "assets.open(path)");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charsets.UTF_8), 8192);
            String text;
            try {
                text = TextStreamsKt.readText(reader);
            } catch (Throwable th) {
                CloseableKt.closeFinally(reader, th);
                throw th;
            }
            CloseableKt.closeFinally(reader, null);
            return text;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the list built once in the constructor; the index is not read again.
     */
    public final List<Surah> getSurahs() {
        return this.surahs;
    }

    /** Loads the per-ayah strings array for the given surah number. */
    public final List<String> texts(int n) {
        return QuranText.INSTANCE.texts(this.assets, n);
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so callers need no throws clause. The
        // cast is unchecked, so the original exception object is thrown as it is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e), since the
        // method never returns.
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * A missing surahs array or a non-object entry throws. Within an entry, a missing n falls
         * back to the 1-based position, so a third entry without n gets number 3. A missing name
         * or count becomes "" or 0.
         */
        public final List<Surah> parseIndex(String json) {
            Intrinsics.checkNotNullParameter(json, "json");
            try {
                JSONObject obj = new JSONObject(json);
                JSONArray arr = obj.getJSONArray("surahs");
                List<Surah> arrayList = new ArrayList<>(arr.length());
                int n = arr.length();
                for (int i = 0; i < n; i++) {
                    JSONObject s = arr.getJSONObject(i);
                    int number = s.optInt("n", i + 1);
                    String name = s.optString("name", "");
                    Intrinsics.checkNotNullExpressionValue(name, "s.optString(\"name\", \"\")");
                    int count = s.optInt("count", 0);
                    arrayList.add(new Surah(number, name, count));
                }
                return arrayList;
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
        }

        /**
         * Expects a top-level JSON array and, unlike parseIndex, declares JSONException. Each
         * element is kept at its own index, so list position i matches array position i.
         */
        public final List<String> parseTexts(String json) throws JSONException {
            Intrinsics.checkNotNullParameter(json, "json");
            JSONArray arr = new JSONArray(json);
            List<String> arrayList = new ArrayList<>(arr.length());
            int n = arr.length();
            for (int i = 0; i < n; i++) {
                arrayList.add(arr.optString(i, ""));
            }
            return arrayList;
        }
    }
}
