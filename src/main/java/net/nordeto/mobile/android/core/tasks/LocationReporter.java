/*
 * Reports the user's position in two steps. A run first sends the coordinates already stored in
 * the ChatSession, plus the city and country when both are known, as a request of code 107. It
 * then reads the last known location, reverse-geocodes it and stores the new values in the
 * session. So each run sends what an earlier run stored, and a run with no stored location only
 * collects. All state is shared through the ChatSession singleton, and requests go to the
 * ServerClient queue.
 */
package net.nordeto.mobile.android.core.tasks;

import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import net.nordeto.mobile.android.core.ChatSession;
import net.nordeto.mobile.android.core.remote.client.ServerClient;
import net.nordeto.mobile.android.core.request.Request;

/**
 * task of reporting user's location to server
 */
public class LocationReporter implements Runnable {

  public static final String TAG = LocationReporter.class.getSimpleName();
  private LocationManager locationManager;
  private Geocoder geocoder;
  private ServerClient connection = ServerClient.getInstance();

  public LocationReporter(final LocationManager locationManager, final Geocoder geocoder) {
    this.locationManager = locationManager;
    this.geocoder = geocoder;
  }

  private void requestLocation() {
    Criteria criteria = new Criteria();
    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
    criteria.setAltitudeRequired(false);
    criteria.setBearingRequired(false);
    criteria.setCostAllowed(false);
    criteria.setPowerRequirement(Criteria.POWER_LOW);

    // Asks for an enabled, low-power, coarse provider and falls back to the network provider if
    // none matches. A null last known location makes handleLocation do nothing.
    String provider = locationManager.getBestProvider(criteria, true);
    if (provider == null) {
      provider = LocationManager.NETWORK_PROVIDER;
    }
    Location location = locationManager.getLastKnownLocation(provider);
    handleLocation(location);
  }

  /**
   * get country&city from gps info
   */
  private void reverseGeocode(final Geocoder geocoder, final Location loc) {
    if (null == geocoder || null == loc) {
      return;
    }
    try {
      // if lat>90, loc info be swapped
      double lat = loc.getLatitude();
      double lon = loc.getLongitude();
      // A valid latitude never exceeds 90, so a larger value is taken as swapped: a location
      // reporting latitude 120 and longitude 30 is queried as latitude 30, longitude 120.
      if (loc.getLatitude() > 90) {
        lon = loc.getLatitude();
        lat = loc.getLongitude();
      }
      List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
      if (null != addresses && addresses.size() > 0) {
        Address address = addresses.get(0);
        StringBuilder sb = new StringBuilder();
        // All address lines are joined with no separator and stored as the city; the country comes
        // from getCountryName. Any exception, such as a geocoder I/O failure, is logged and leaves
        // the session unchanged.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
          sb.append(address.getAddressLine(i));
        }
        // if we got result save city&country into the session
        ChatSession.getInstance().setCountry(address.getCountryName());
        ChatSession.getInstance().setCity(sb.toString());
      }
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e.getCause());
    }
  }

  private void handleLocation(final Location location) {
    // refresh CITY/Country if latest gps info data exist
    if (location != null) {
      Log.d(TAG, location.getLongitude() + "," + location.getLatitude());
      // Geocoding runs first, with the same swap rule, and the coordinates are stored even when it
      // fails.
      reverseGeocode(geocoder, location);
      // received location is swapped , lat <-> lon
      double lat = location.getLatitude();
      double lon = location.getLongitude();
      if (location.getLatitude() > 90) {
        lon = location.getLatitude();
        lat = location.getLongitude();
      }
      // keep for later use
      ChatSession.getInstance().setLatitude(lat);
      ChatSession.getInstance().setLongitude(lon);
    }
  }

  /**
   * send location data to server
   */
  private void sendLocationRequest() {
    Request request = new Request((short) 107);
    // Only city and country are URL-encoded as UTF-8; the key and the coordinates are added as
    // they are.
    request.put("_token_id_", ChatSession.getInstance().getUserKey());
    request.put("_long_", ChatSession.getInstance().getLongitude());
    request.put("_lant_", ChatSession.getInstance().getLatitude());
    if (ChatSession.getInstance().hasCityAndCountry()) {
      try {
        // URLEncoder.encode throws on a null string, so this relies on hasCityAndCountry implying
        // both values are set.
        request.put("_city_", URLEncoder.encode(ChatSession.getInstance().getCity(), "utf-8"));
        request.put("_country_", URLEncoder.encode(ChatSession.getInstance().getCountry(), "utf-8"));
      } catch (UnsupportedEncodingException e) {
        Log.w(TAG, "error while sending location.", e);
      }
    }
    connection.enqueue(request);
  }

  @Override
  public void run() {
    if (ChatSession.getInstance().hasLocation()) {
      sendLocationRequest();
    }
    requestLocation();
  }
}
