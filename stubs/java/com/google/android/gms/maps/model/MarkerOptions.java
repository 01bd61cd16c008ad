/* Stand-in for the Google Maps SDK's MarkerOptions (see com.google.android.gms.maps.MapFragment). */
package com.google.android.gms.maps.model;

/**
 * Records chained options for Marker; draggable ignores its argument, unlike the SDK, which keeps
 * it.
 */
public final class MarkerOptions {
	LatLng position;
	BitmapDescriptor icon;
	String title, snippet;
	float rotation;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions rotation(float rotation) {
		this.rotation = rotation;
		return this;
	}
}
