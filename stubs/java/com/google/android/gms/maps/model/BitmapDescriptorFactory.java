/* Stand-in for the Google Maps SDK's BitmapDescriptorFactory (see com.google.android.gms.maps.MapFragment). */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static final float HUE_YELLOW = 60.0f;

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(0);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
