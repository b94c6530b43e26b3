/*
 * Stand-in for the platform geocoding service behind android.location.Geocoder (a server on a
 * device). A Robolectric shadow of Geocoder that answers the look-ups the app makes from a small
 * place table of its own: isPresent, getFromLocationName (place name or address text) and
 * getFromLocation (the nearest place). Registered for all tests and the start in
 * src/test/resources/robolectric.properties (shadows=...).
 */
package stubs.robolectric;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class PlaceGeocoderShadow {
    /** A reverse look-up farther than this from every place finds nothing. */
    private static final double MAX_REVERSE_METRES = 20000;

    /** name, station (a station is also found as name + "駅"), lat, lng, admin area, locality, thoroughfare, rest. */
    private static final Object[][] PLACES = {
        { "東京", true, 35.681236, 139.767125, "東京都", "千代田区", "丸の内1丁目", "9" },
        { "有楽町", true, 35.675069, 139.763328, "東京都", "千代田区", "有楽町2丁目", "9" },
        { "神田", true, 35.691690, 139.770883, "東京都", "千代田区", "鍛冶町2丁目", "13" },
        { "秋葉原", true, 35.698353, 139.773114, "東京都", "千代田区", "外神田1丁目", "17" },
        { "銀座", true, 35.671989, 139.763965, "東京都", "中央区", "銀座4丁目", "1" },
        { "日本橋", true, 35.682078, 139.773516, "東京都", "中央区", "日本橋1丁目", "3" },
        { "新宿", true, 35.690921, 139.700258, "東京都", "新宿区", "新宿3丁目", "38" },
        { "渋谷", true, 35.658034, 139.701636, "東京都", "渋谷区", "道玄坂1丁目", "1" },
        { "東京タワー", false, 35.658581, 139.745433, "東京都", "港区", "芝公園4丁目", "2-8" },
        { "東京ドーム", false, 35.705639, 139.751891, "東京都", "文京区", "後楽1丁目", "3-61" },
        { "皇居", false, 35.685175, 139.752800, "東京都", "千代田区", "千代田", "1" },
        { "横浜", true, 35.465798, 139.622314, "神奈川県", "横浜市西区", "高島2丁目", "16" },
        { "みなとみらい", true, 35.457800, 139.632400, "神奈川県", "横浜市西区", "みなとみらい3丁目", "5" },
        { "大阪", true, 34.702485, 135.495951, "大阪府", "大阪市北区", "梅田3丁目", "1" },
        { "なんば", true, 34.666500, 135.500200, "大阪府", "大阪市中央区", "難波5丁目", "1" },
        { "大阪城", false, 34.687315, 135.526201, "大阪府", "大阪市中央区", "大阪城", "1-1" },
    };

    @Implementation
    protected static boolean isPresent() {
        // Always true here, while the real Geocoder reports whether a geocoding backend exists on
        // the device.
        return true;
    }

    /** Places by name: exact names first (a station also as name + "駅"), then names, then addresses containing the text. */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> result = new ArrayList<Address>();
        // A null name throws NullPointerException here, where the real Geocoder throws
        // IllegalArgumentException; answers come only from PLACES, never from a network service.
        String text = locationName.trim();
        for (int pass = 0; pass < 3 && !text.isEmpty(); pass++) {
            for (Object[] p : PLACES) {
                Address a = address(p, (Double) p[2], (Double) p[3]);
                boolean match = pass == 0 ? text.equals(p[0]) || text.equals(a.getFeatureName())
                        : pass == 1 ? a.getFeatureName().contains(text) : a.getAddressLine(1).contains(text);
                if (match && result.size() < maxResults && !contains(result, a)) {
                    result.add(a);
                }
            }
        }
        return result;
    }

    /** The address of the nearest place, at the point asked for; none when every place is far. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Coordinates out of range are not checked here, where the real Geocoder throws
        // IllegalArgumentException; the answer is the nearest table place within 20 km.
        List<Address> result = new ArrayList<Address>();
        Object[] nearest = null;
        double best = MAX_REVERSE_METRES;
        for (Object[] p : PLACES) {
            float[] d = new float[1];
            Location.distanceBetween(latitude, longitude, (Double) p[2], (Double) p[3], d);
            if (d[0] <= best) {
                best = d[0];
                nearest = p;
            }
        }
        if (nearest != null && maxResults > 0) {
            result.add(address(nearest, latitude, longitude));
        }
        return result;
    }

    /** Line 0 the country, line 1 the address, as the app reads them. */
    private static Address address(Object[] p, double latitude, double longitude) {
        Address a = new Address(Locale.JAPAN);
        a.setFeatureName((Boolean) p[1] ? p[0] + "駅" : (String) p[0]);
        a.setCountryName("日本");
        a.setCountryCode("JP");
        a.setAdminArea((String) p[4]);
        a.setLocality((String) p[5]);
        a.setThoroughfare((String) p[6]);
        a.setAddressLine(0, "日本");
        a.setAddressLine(1, p[4] + "" + p[5] + p[6] + p[7]);
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        return a;
    }

    private static boolean contains(List<Address> list, Address a) {
        for (Address b : list) {
            if (b.getFeatureName().equals(a.getFeatureName())) {
                return true;
            }
        }
        return false;
    }
}
