/*
 * Stands in for the device's geocoder service (android.location.Geocoder): every Geocoder the app
 * makes answers from one shared list of known places, nearest to the asked position first
 * (Robolectric's own ShadowGeocoder keeps a list per instance, which a test cannot reach for the
 * Geocoder the app makes). A test source (Robolectric shadow): a test applies it with
 * @Config(shadows = ShadowPlacesGeocoder.class) and adds places to ShadowPlacesGeocoder.places.
 */
package pl.com.rennemex.android.shadows;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Geocoder.class)
public class ShadowPlacesGeocoder {

    /** The known places, each with its latitude and longitude. */
    public static final List<Address> places = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /** The known places nearest to the position, at most maxResults of them. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> nearest = new ArrayList<>(places);
        nearest.sort((a, b) -> Float.compare(distance(a, latitude, longitude), distance(b, latitude, longitude)));
        return nearest.subList(0, Math.min(maxResults, nearest.size()));
    }

    private static float distance(Address place, double latitude, double longitude) {
        float[] result = new float[1];
        Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), result);
        return result[0];
    }

    @Resetter
    public static void reset() {
        places.clear();
    }
}
