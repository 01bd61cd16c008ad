/*
 * Stand-in for the Google Maps SDK's SupportStreetViewPanoramaFragment (a renderer, not rebuilt
 * here): a support fragment with a plain view and a StreetViewPanorama that keeps its position.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportStreetViewPanoramaFragment extends Fragment {
	private final StreetViewPanorama panorama = new StreetViewPanorama();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(Color.rgb(0xD0, 0xD8, 0xE8));
		return view;
	}

	public StreetViewPanorama getStreetViewPanorama() {
		return panorama;
	}
}
