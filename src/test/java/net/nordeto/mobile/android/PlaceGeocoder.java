package net.nordeto.mobile.android;

import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow of Geocoder (set in robolectric.properties) whose addresses a test sets for
 * every Geocoder that the app creates; Robolectric's own keeps them per instance.
 */
@Implements(Geocoder.class)
public class PlaceGeocoder {

	public static final List<Address> addresses = new CopyOnWriteArrayList<>();

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		return addresses.subList(0, Math.min(maxResults, addresses.size()));
	}
}
