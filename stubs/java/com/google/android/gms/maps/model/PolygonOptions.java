/* Stand-in for the Google Maps SDK's PolygonOptions (see com.google.android.gms.maps.MapFragment). */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers polygon points in the order added, along with stroke width and colour.
 */
public final class PolygonOptions {
	private final List<LatLng> points = new ArrayList<LatLng>();
	private float strokeWidth;
	private int strokeColor;

	public PolygonOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolygonOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}

	public PolygonOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
