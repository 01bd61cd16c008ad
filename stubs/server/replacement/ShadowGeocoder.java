/*
 * The host's geocoding service: a Robolectric shadow of android.location.Geocoder, which on a phone
 * asks the platform's geocoder and under Robolectric answers nothing. getFromLocation hands the
 * position on to the geocoder replacement (TrackingServer) at RESTful.geocoder() and returns its
 * formatted_address as the address line, or an empty list when it finds nothing near. Registered
 * for every test and the start in src/test/resources/robolectric.properties.
 */
package replacement;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tw.talmelio.gprs.RESTful;

@Implements(Geocoder.class)
public class ShadowGeocoder {
	private Locale locale;

	@Implementation
	protected void __constructor__(Context context, Locale locale) {
		this.locale = locale;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		URL url = new URL(String.format(Locale.ROOT, "%s/maps/api/geocode/json?latlng=%f,%f&language=%s",
				RESTful.geocoder(), latitude, longitude, locale.toLanguageTag()));
		List<Address> found = new ArrayList<>();
		try (InputStream in = url.openStream()) {
			JSONArray results = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
					.getJSONArray("results");
			for (int i = 0; i < results.length() && i < maxResults; i++) {
				Address address = new Address(locale);
				address.setLatitude(latitude);
				address.setLongitude(longitude);
				address.setAddressLine(0, results.getJSONObject(i).getString("formatted_address"));
				found.add(address);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return found;
	}
}
