/*
 * Stateless math: both methods take degrees, convert them to radians inline, and use target
 * coordinates KAABA_LAT and KAABA_LON.
 */
package com.ralvovia.video;

/**
 * Pure-Java geodesy.
 *
 *   - {@link #bearing(double, double)}: the bearing in degrees clockwise from
 *     true north the user must face to point at the Kaabah (21.4225° N, 39.8262° E).
 *   - {@link #distanceKm(double, double)}: great-circle distance to the Kaabah
 *     in kilometres, using the Haversine formula.
 */
public final class QiblaMath {
    public static final double KAABA_LAT = 21.4225;
    public static final double KAABA_LON = 39.8262;
    public static final QiblaMath INSTANCE = new QiblaMath();

    private QiblaMath() {}

    public final double bearing(double lat, double lon) {
        double φ1 = lat * Math.PI / 180.0d;
        double φ2 = KAABA_LAT * Math.PI / 180.0d;
        double Δλ = ((KAABA_LON - lon) * Math.PI) / 180.0d;

        double y = (Math.sin(Δλ) * Math.cos(φ2));
        double x = ((Math.cos(φ1) * Math.sin(φ2)) - ((Math.sin(φ1) * Math.cos(φ2)) * Math.cos(Δλ)));
        // atan2 gives -180 to 180 degrees; adding 360 and taking % 360 maps this to 0 up to 360,
        // so -90 becomes 270. At the target itself, y and x are both 0 and the result is 0.
        return ((((Math.atan2(y, x) * 180.0d) / Math.PI) + 360.0d) % 360.0d);
    }

    public final double distanceKm(double lat, double lon) {
        double R = 6371.0d;
        double φ1 = lat * Math.PI / 180.0d;
        double φ2 = KAABA_LAT * Math.PI / 180.0d;
        // Δφ and Δλ are already halved, so the sine terms are the haversines of the differences. R
        // is 6371 km, and the result is 0 at the target itself.
        double Δφ = (φ2 - φ1) / 2.0d;
        double Δλ = ((KAABA_LON - lon) * Math.PI) / 180.0d / 2.0d;

        double a = (Math.sin(Δφ) * Math.sin(Δφ)) + (((Math.cos(φ1) * Math.cos(φ2)) * Math.sin(Δλ)) * Math.sin(Δλ));
        double c = 2.0d * Math.asin(Math.sqrt(a));
        return R * c;
    }
}
