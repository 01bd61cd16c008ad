/* Stand-in for the Google Maps SDK's BitmapDescriptor (see com.google.android.gms.maps.MapFragment). */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	/** The drawable it was made from, or 0 for a default marker. */
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
