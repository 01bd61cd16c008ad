/* Stand-in for the Google Maps SDK's Circle (see com.google.android.gms.maps.MapFragment): only a field's type in the app. */
package com.google.android.gms.maps.model;

public final class Circle {
}
