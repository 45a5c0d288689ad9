/*
 * Approximate area as two shorts in tenths of a degree: latitude -900..900 and longitude
 * -1800..1800. The constructor throws IllegalArgumentException for anything outside that range,
 * so the 9999 default that SosService reads for a missing extra is never a valid area.
 */
package unnamed;

public final class GeoPoint {
    public final short latitude;
    public final short longitude;

    public GeoPoint(short latitude, short longitude) {
        if (latitude < -900 || latitude > 900 || longitude < -1800 || longitude > 1800) {
            throw new IllegalArgumentException();
        }
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Rounds a location fix in degrees to the nearest tenth of a degree.
     */
    public static GeoPoint from(double latitude, double longitude) {
        return new GeoPoint((short) Math.round(latitude * 10.0), (short) Math.round(longitude * 10.0));
    }
}
