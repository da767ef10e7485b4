/*
 * Loads the city list, the calculation methods and the prayer names from two JSON assets and
 * offers lookups over them. The constructor reads each asset to text once and hands the text to
 * the Companion parsers. It then replaces each list that came back empty with its built-in
 * default, one list at a time. So a prayer.json holding methods but no prayers yields parsed
 * methods together with the default prayer names. The three lists are fixed after construction,
 * and city and method fall back to index 0 of whichever list is in use.
 */
package com.ralvovia.video;

import android.content.res.AssetManager;


import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Bundles the data that ships as assets:
 *   - assets/cities.json   (cities list with lat/lon)
 *   - assets/prayer.json   (calculation methods + prayer names)
 *
 * Both are optional; if a file is missing, malformed or yields nothing we fall
 * back to built-in defaults (Cairo, three calculation methods, six prayer names).
 */
@SuppressWarnings({"ConstantConditions", "ArraysAsListWithZeroOrOneArgument", "unchecked", "rawtypes"})
public final class PrayerData {
    // Immutable named coordinate pair; parseCities builds one only when both lat and lon were
    // present as numbers.
    public static final class City {
        private final String name;
        private final double lat;
        private final double lon;

        public City(String name, double lat, double lon) {
            Intrinsics.checkNotNullParameter(name, "name");
            this.name = name;
            this.lat = lat;
            this.lon = lon;
        }

        public final double getLat() {
            return this.lat;
        }

        public final double getLon() {
            return this.lon;
        }

        public final String getName() {
            return this.name;
        }
    }

    // Immutable calculation settings. ishaMinutes is 90 when the parsed entry set isha90, and 0
    // otherwise and for every default. A parsed method with only the 90-minute rule stores
    // ishaAngle as 0.0, so callers must check ishaMinutes to tell which rule applies.
    public static final class Method {
        private final double fajr;
        private final String key;
        private final String label;
        private final double ishaAngle;
        private final int ishaMinutes;

        public Method(String key, String label, double fajr, double ishaAngle, int ishaMinutes) {
            Intrinsics.checkNotNullParameter(key, "key");
            Intrinsics.checkNotNullParameter(label, "label");
            this.key = key;
            this.label = label;
            this.fajr = fajr;
            this.ishaAngle = ishaAngle;
            this.ishaMinutes = ishaMinutes;
        }

        public final double getFajr() {
            return this.fajr;
        }

        public final double getIshaAngle() {
            return this.ishaAngle;
        }

        public final int getIshaMinutes() {
            return this.ishaMinutes;
        }

        public final String getKey() {
            return this.key;
        }

        public final String getLabel() {
            return this.label;
        }
    }

    private static final List<City> DEFAULT_CITIES = CollectionsKt.listOf(new City("القاهرة", 30.0444, 31.2358));

    // Each default has a fajr value, an isha angle and zero isha minutes. The first entry is what
    // method returns for an unknown key when prayer.json gives no methods.
    private static final List<Method> DEFAULT_METHODS = CollectionsKt.listOf(new Method[]{
            new Method("egyptian", "الهيئة المصرية العامة للمساحة", 19.5, 17.5, 0),
            new Method("mwl", "رابطة العالم الإسلامي", 18.0, 17.0, 0),
            new Method("isna", "ISNA (أمريكا)", 15.0, 15.0, 0)});

    // Pairs a prayer name with a flag that mirrors the noPrayer field read by parsePrayerNames;
    // among the defaults only the second entry sets it to true.
    private static final List<Pair<String, Boolean>> DEFAULT_PRAYERS = CollectionsKt.listOf(new Pair[]{TuplesKt.to("الفجر", Boolean.FALSE), TuplesKt.to("الشروق", Boolean.TRUE), TuplesKt.to("الظهر", Boolean.FALSE), TuplesKt.to("العصر", Boolean.FALSE), TuplesKt.to("المغرب", Boolean.FALSE), TuplesKt.to("العشاء", Boolean.FALSE)});
    private final List<City> cities;
    private final List<Method> methods;
    private final List<Pair<String, Boolean>> prayerNames;

    public static final Companion Companion = new Companion(null);

    public PrayerData(AssetManager assets) {
        Intrinsics.checkNotNullParameter(assets, "assets");

        // A missing or unreadable asset comes back from read as an empty string instead of an
        // exception, so construction goes on to the parsers either way.
        String cityJson = read(assets, "cities.json");
        String prayerJson = read(assets, "prayer.json");
        List<City> parsedCities = Companion.parseCities(cityJson);
        this.cities = parsedCities.isEmpty() ? DEFAULT_CITIES : parsedCities;
        List<Method> parsedMethods = Companion.parseMethods(prayerJson);
        this.methods = parsedMethods.isEmpty() ? DEFAULT_METHODS : parsedMethods;
        List<Pair<String, Boolean>> parsedPrayers = Companion.parsePrayerNames(prayerJson);
        this.prayerNames = parsedPrayers.isEmpty() ? DEFAULT_PRAYERS : parsedPrayers;
    }

    /** Reads a whole asset as text; returns "" when it cannot be opened or read. */
    private String read(AssetManager am, String path) {
        // Exceptions from open and from reading both end in the outer catch. The inner catch only
        // passes the failure and the reader to CloseableKt.closeFinally before rethrowing, and the success path
        // makes the same call with null, so CloseableKt.closeFinally sees the reader on both paths.
        try {
            InputStream is = am.open(path);
            Intrinsics.checkNotNullExpressionValue(is, "assets.open(path)");
            BufferedReader br = new BufferedReader(new InputStreamReader(is, Charsets.UTF_8), 8192);
            String text;
            try {
                text = TextStreamsKt.readText(br);
            } catch (Throwable th) {
                CloseableKt.closeFinally(br, th);
                throw th;
            }
            CloseableKt.closeFinally(br, null);
            return text;
        } catch (Exception ignored) {
            return "";
        }
    }

    // Linear search by name through Intrinsics.areEqual, where the first match wins, so a duplicate name
    // later in cities.json is never returned. An unknown name returns cities.get(0) instead of
    // null.
    public final City city(String name) {
        Intrinsics.checkNotNullParameter(name, "name");

        City city = null;
        for (City c : this.cities) {
            if (Intrinsics.areEqual(c.getName(), name)) {
                city = c;
                break;
            }
        }
        if (city == null) {
            return this.cities.get(0);
        }
        return city;
    }

    public final List<City> getCities() {
        return this.cities;
    }

    public final List<Method> getMethods() {
        return this.methods;
    }

    public final List<Pair<String, Boolean>> getPrayerNames() {
        return this.prayerNames;
    }

    // Uses the same rule as city. For parsed methods the fallback is whichever key methodsJson.keys()
    // produced first.
    public final Method method(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        Method selectedMethod = null;
        for (Method m : this.methods) {
            if (Intrinsics.areEqual(m.getKey(), key)) {
                selectedMethod = m;
                break;  // Found the match, exit loop early.
            }
        }
        // If no match is found, return the first method in the list.
        return selectedMethod != null ? selectedMethod : this.methods.get(0);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Expects an object whose cities array holds objects with ar, lat and lon. An entry is
         * skipped if it is not an object, if its ar name fails the StringsKt.isBlank test, or if it lacks a
         * numeric lat or lon. So {"cities":[{"ar":"x","lat":1}]} gives no city.
         */
        public final List<City> parseCities(String json) {
            Intrinsics.checkNotNullParameter(json, "json");
            List arrayList;
            if (StringsKt.isBlank(json)) {
                return CollectionsKt.emptyList();
            }
            try {
                JSONArray arr = new JSONObject(json).optJSONArray("cities");
                if (arr == null) {
                    return CollectionsKt.emptyList();
                }
                arrayList = new ArrayList(arr.length());
                int n = arr.length();
                for (int i = 0; i < n; i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj != null) {
                        String name = obj.optString("ar", "");
                        Intrinsics.checkNotNullExpressionValue(name, "name");
                        if (!StringsKt.isBlank(name)) {
                            // NaN marks a missing value because 0.0 is a real coordinate; a city
                            // at longitude 0 is kept.
                            double lat = obj.optDouble("lat", Double.NaN);
                            double lon = obj.optDouble("lon", Double.NaN);
                            if (!(Double.isNaN(lat) || Double.isNaN(lon))) {
                                arrayList.add(new City(name, lat, lon));
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                // Any exception, such as text that is not a JSON object, drops the entries
                // collected so far and returns the same CollectionsKt.emptyList() result as the early exits.
                arrayList = CollectionsKt.emptyList();
            }
            return arrayList;
        }

        /**
         * Reads the methods object: its keys become Method keys, and its values are objects with
         * optional label, fajr, isha or isha_angle, and isha90. Values that are not objects are
         * skipped, and any exception discards the partial list as in parseCities.
         */
        public final List<Method> parseMethods(String json) {
            Intrinsics.checkNotNullParameter(json, "json");
            List<Method> list;
            if (StringsKt.isBlank(json)) {
                return CollectionsKt.emptyList();
            }
            try {
                JSONObject methodsJson = new JSONObject(json).optJSONObject("methods");
                if (methodsJson == null) {
                    return CollectionsKt.emptyList();
                }
                list = new ArrayList();
                Iterator<String> iterator = methodsJson.keys();
                Intrinsics.checkNotNullExpressionValue(iterator, "methodsJson.keys()");
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject entry = methodsJson.optJSONObject(key);
                    if (entry != null) {
                        // A missing label falls back to the key, and a label flagged by the StringsKt.isBlank
                        // test below is also replaced by the key.
                        String label = entry.optString("label", key);
                        if (StringsKt.isBlank(label)) {
                            label = key;
                        }
                        // A fajr that is absent or not numeric becomes 19.5 before the bounds step
                        // below.
                        double fajr = entry.optDouble("fajr", Double.NaN);
                        if (Double.isNaN(fajr)) {
                            fajr = 19.5;
                        }
                        int ishaMinutes = 0;
                        if (entry.optBoolean("isha90", false)) {
                            ishaMinutes = 90;
                        }
                        // isha takes precedence; isha_angle is read only when isha is absent or
                        // not numeric.
                        double ishaAngle = entry.optDouble("isha", Double.NaN);
                        if (Double.isNaN(ishaAngle)) {
                            ishaAngle = entry.optDouble("isha_angle", Double.NaN);
                        }
                        // A method needs either an isha angle or the fixed 90-minute rule.
                        if (!Double.isNaN(ishaAngle) || ishaMinutes != 0) {
                            Intrinsics.checkNotNullExpressionValue(key, "key");
                            Intrinsics.checkNotNullExpressionValue(label, "label");
                            // fajr and a present isha angle both go through RangesKt.coerceIn with 10 and
                            // 25, while a missing angle is stored as 0.0 without that step. For
                            // example, {"isha90":true} gives 19.5 through that step, an angle of
                            // 0.0 and 90 minutes.
                            list.add(new Method(key, label, RangesKt.coerceIn(fajr, 10.0d, 25.0d), Double.isNaN(ishaAngle) ? 0.0d : RangesKt.coerceIn(ishaAngle, 10.0d, 25.0d), ishaMinutes));
                        }
                    }
                }
            } catch (Exception ignored) {
                list = CollectionsKt.emptyList();
            }
            return list;
        }

        /**
         * Reads the prayers array. Each object needs a name passing the StringsKt.isBlank test and may set
         * noPrayer, which defaults to false, so {"name":"x"} becomes the pair (x, false).
         */
        public final List<Pair<String, Boolean>> parsePrayerNames(String json) {
            Intrinsics.checkNotNullParameter(json, "json");
            if (StringsKt.isBlank(json)) {
                return CollectionsKt.emptyList();
            }
            try {
                JSONArray arr = new JSONObject(json).optJSONArray("prayers");
                if (arr == null) {
                    return CollectionsKt.emptyList();
                }
                List arrayList = new ArrayList(arr.length());
                int n = arr.length();
                for (int i = 0; i < n; i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj != null) {
                        String name = obj.optString("name", "");
                        Intrinsics.checkNotNullExpressionValue(name, "name");
                        if (!StringsKt.isBlank(name)) {
                            arrayList.add(TuplesKt.to(name, Boolean.valueOf(obj.optBoolean("noPrayer", false))));
                        }
                    }
                }
                return arrayList;
            } catch (Exception ignored) {
                return CollectionsKt.emptyList();
            }
        }
    }
}
