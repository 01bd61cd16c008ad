/*
 * Stand-in for the Google Maps SDK's MapFragment (a map renderer, not rebuilt here): a plain view
 * whose GoogleMap keeps what the app gives it, so the app's own code runs and its results show.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;

public class MapFragment extends Fragment {
	private CameraPosition camera;
	private GoogleMap map;

	public static MapFragment newInstance(GoogleMapOptions options) {
		MapFragment fragment = new MapFragment();
		fragment.camera = options.camera;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xE0));
		map = new GoogleMap(view, camera);
		return view;
	}

	/** The map once this fragment's view exists, else null. */
	public GoogleMap getMap() {
		return map;
	}
}
