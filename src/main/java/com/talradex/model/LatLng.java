package com.talradex.model;

/**
 * LatLng Model Class
 */
public final class LatLng {
    /**
     * Latitude of the point
     */
    public final double latitude;
    /**
     * Longitude of the point
     */
    public final double longitude;

    /**
     * Constructs a point
     *
     * @param latitude  Latitude of the point
     * @param longitude Longitude of the point
     */
    public LatLng(final double latitude, final double longitude) {
        // Out-of-range values are clamped, not wrapped. A longitude of 190 becomes 180, not -170.
        this.latitude = clamp(latitude, -90.0d, 90.0d);
        this.longitude = clamp(longitude, -180.0d, 180.0d);
    }

    /**
     * The value comes first, then the lower and upper bounds. If min exceeds max, the result is always
     * min.
     */
    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public String toString() {
        // Uses six decimals and the default locale, so the decimal separator can be a comma.
        return String.format("%f, %f", latitude, longitude);
    }
}
