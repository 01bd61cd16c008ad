/* Stand-in for the Google Maps SDK's UiSettings (see MapFragment): keeps the one setting the app sets. */
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean myLocationButtonEnabled;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
