/*
 * Shows the account's vehicles as markers on a full-screen Google map and refreshes them on a
 * countdown. onCreateView places a MapFragment, reads credentials and intervals from the default
 * SharedPreferences, and polls until the map exists. It then starts a one-second MyTimerTask,
 * which counts down in the action bar. At zero the task clears the map, fetches the vehicle list
 * over HTTP, stores it in users and posts add地圖標記 calls to the UI thread. Each marker title holds
 * an index into users, which the info window adapter, marker clicks and the search filter rely on;
 * isPause is shared by the menu, search and timer and is saved in onDestroyView.
 */
package tw.talmelio.gprs.fragment;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.talmelio.gprs.RESTful;
import tw.talmelio.gprs.Tools;
import tw.talmelio.gprs.old.R;

public class fragmentThirdFullMap extends Fragment implements GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener,
		SearchView.OnQueryTextListener, AdapterView.OnItemSelectedListener {
	private String username, passwd;
	/**
	 * time counts the seconds left until the next fetch; timeOrigin is the reset value taken from
	 * the "time" preference.
	 */
	private int time, timeOrigin;
	private MapFragment mapFragment;
	private GoogleMap map;
	private SharedPreferences preferences;
	private Tools tools;
	private int speedLimit;
	private JSONObject jsonObject;
	/**
	 * Vehicles from the last successful fetch; a vehicle's position in this list is the number
	 * stored in its marker title.
	 */
	private ArrayList<JSONObject> users = new ArrayList<JSONObject>();
	private boolean isPause, isLoop;
	private int pagelimit;
	private ActionBar bar;
	private MyTimerTask mTimerTask;
	private int pagesinglelimit;
	private Spinner mapSpinner;
	String[] mapSpinnerString = { "街道圖", "衛星圖" };
	/**
	 * Index of the last clicked marker, or -1 for none. When a refresh redraws the marker with
	 * this index, the camera recentres on it and its info window reopens.
	 */
	private int userClickMarkerIndex = -1;
	/**
	 * Holds the vehicles matching the current search; only its size is read, against users.size().
	 */
	private ArrayList<JSONObject> filteredData = new ArrayList<JSONObject>();

	private int idSum;

	Timer tm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		tools = new Tools(getActivity());
		View v = inflater.inflate(R.layout.fragment_third_full_map, null, false);

		CameraPosition camera = new CameraPosition.Builder().target(new LatLng(23.678708, 120.911107)).zoom(8).build();
		mapFragment = MapFragment.newInstance(new GoogleMapOptions().camera(camera));
		getChildFragmentManager().beginTransaction().replace(R.id.fragment_third_full_map_content, mapFragment).commit();
		set標題狀態();

		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Credentials fall back to string resources; the "123" is passed as a format argument to
		// getString(int, Object...).
		username = preferences.getString("username", getResources().getString(R.string.igps_setting_user_name_default, "123"));
		passwd = preferences.getString("passwd", getResources().getString(R.string.igps_setting_user_passwd_default, "123"));
		// These preferences are stored as strings, so a non-numeric value makes parseInt throw
		// NumberFormatException here.
		timeOrigin = Integer.parseInt(preferences.getString("time", "30"));
		speedLimit = Integer.parseInt(preferences.getString("speed", "105"));
		pagesinglelimit = Integer.parseInt(preferences.getString("paging", "10"));
		// Starting at 1 means the first tick brings time to 0 and fetches at once, instead of
		// waiting a full interval.
		time = 1;

		// The map from a just-committed MapFragment may not exist yet, so this waits 2 s and then
		// retries every second until getMap returns non-null.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// The view, and the map fragment with it, may be gone before the map came.
				if (getView() == null)
					return;
				map = mapFragment.getMap();
				if (map != null) {
					CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(23.678708, 120.911107))
							.zoom(8.0f).bearing(0.0f).tilt(0.0f).build();
					map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					map.setOnInfoWindowClickListener(fragmentThirdFullMap.this);
					map.setInfoWindowAdapter(new CCultureAdapter());
					map.setOnMarkerClickListener(fragmentThirdFullMap.this);
					mTimerTask = new MyTimerTask();
					// The flag is stored as String.valueOf(boolean); the default "0" parses as
					// false, so refreshing starts unpaused.
					isPause = Boolean.parseBoolean(preferences.getString("pause", "0"));
					try {
						// A new timer for each view, since onDestroyView cancels the last one.
						tm = new Timer();
						// schedule throws IllegalStateException if the timer was already cancelled
						// or the task already scheduled; that case is swallowed and no refresh
						// runs.
						tm.schedule(mTimerTask, 0, 1000);// 每一秒更新
					} catch (IllegalStateException e) {

					}

				} else {
					// Reposts this same runnable, so polling continues until the map is ready.
					new Handler().postDelayed(this, 1000);
				}

			}
		}, 2000);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			if (mTimerTask != null) {
				mTimerTask.cancel();
			}
			if (tm != null) {
				tm.cancel();
			}
			// Saved as "true" or "false", which Boolean.parseBoolean reads back in onCreateView.
			preferences.edit().putString("pause", String.valueOf(isPause)).commit();
			Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.fragment_third_full_map_content);
			if (mapFragment != null) {
				getChildFragmentManager().beginTransaction().remove(mapFragment).commit();
			}
		} catch (NullPointerException e) {

		}
	}

	private void set標題狀態() {
		bar = getActivity().getActionBar();
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayUseLogoEnabled(false);
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		// Blank placeholder title until the first timer tick writes the countdown.
		bar.setTitle("      ");
		bar.show();
	}

	/**
	 * Asks the server for the account's total with the extra ",1,1" parameters; it returns "total"
	 * when state is "ok", and 0 otherwise.
	 */
	private int get總車機數量() throws ClientProtocolException, IOException, JSONException {
		HttpGet get = new HttpGet(RESTful.server() + "/gprs/httphgappx.ashx?h=" + username + "," + passwd + ",1,1");
		HttpResponse response = new DefaultHttpClient().execute(get);
		String result = EntityUtils.toString(response.getEntity(), "UTF-8");
		JSONObject jsonObject = new JSONObject(result);
		if (jsonObject.getString("state").equals("ok"))
			return jsonObject.getInt("total");
		else
			return 0;
	}

	/**
	 * Must run on the UI thread because it calls map.addMarker. Speed is tenths of a knot: 600 /
	 * 10 = 60, × 1.852 = 111.12, truncated to 111 km/h, which beats the default limit of 105 and
	 * picks the over icon over the acc icon. Direction 1800 becomes 180 degrees of marker
	 * rotation.
	 */
	private void add地圖標記(LatLng positionLatLng, JSONObject json, int index) {
		MarkerOptions options = new MarkerOptions().position(positionLatLng).draggable(false)
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
		// Defaults apply if a field is missing; fields read before the failing one keep their
		// parsed values.
		String acc = "ON";
		int speed = 0;
		int dir = 0;
		try {
			acc = json.getString("acc");
			speed = json.getInt("speed");
			dir = json.getInt("dir");
			if (dir > 0) {
				dir = dir / 10;
			}
			speed = (int) (speed / 10 * 1.852);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		if (acc.equals("NO")) {
			options.icon(BitmapDescriptorFactory.fromResource(R.drawable.normal));
		} else if (acc.equals("ON")) {
			options.icon(BitmapDescriptorFactory.fromResource(R.drawable.normal));
		} else if (acc.equals("OFF")) {
			options.icon(BitmapDescriptorFactory.fromResource(R.drawable.stop));
		}
		if (speed > speedLimit) {
			options.icon(BitmapDescriptorFactory.fromResource(R.drawable.over));
		}

		Marker marker = map.addMarker(options);
		marker.setRotation(dir);
		try {
			marker.setSnippet(json.getString("name"));
		} catch (JSONException e) {

			e.printStackTrace();
		}
		// The title carries the index as text; onMarkerClick and getInfoWindow parse it back with
		// Integer.parseInt.
		marker.setTitle(String.valueOf(index));

		// Keeps the current zoom and only moves the centre, so refreshes don't undo the user's
		// zoom.
		if (userClickMarkerIndex == index) {
			// 把地圖中心點移至 mark 點
			CameraPosition cameraPosition = new CameraPosition.Builder().target(marker.getPosition()).zoom(map.getCameraPosition().zoom)
					.bearing(0.0f).tilt(0.0f).build();
			map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			marker.showInfoWindow();

		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		/** Search */
		inflater.inflate(R.menu.fragment_third_full_map, menu);
		SearchView mSearchView = (SearchView) menu.findItem(R.id.fragment_third_seach).getActionView();
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setSubmitButtonEnabled(false);

		/** Spinner */
		MenuItem mSpinnerItem1 = menu.findItem(R.id.menu_third_spinner);
		mapSpinner = (Spinner) mSpinnerItem1.getActionView();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, mapSpinnerString);
		mapSpinner.setAdapter(adapter);
		mapSpinner.setOnItemSelectedListener(this);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			break;

		case R.id.fragment_third_pause:
			if (!isPause) {
				item.setIcon(R.drawable.start);
				isPause = true;
			} else if (isPause) {
				item.setIcon(R.drawable.pause);
				isPause = false;
			}
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {

	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false keeps the map's default handling, which centres the marker and opens its
		// info window.
		userClickMarkerIndex = Integer.parseInt(marker.getTitle());
		return false;
	}

	/**
	 * Runs on the Timer thread: the network and address lookups happen here, and every map or
	 * action bar change is posted with runOnUiThread. If the fragment is detached, getActivity()
	 * returns null and the NullPointerException ends that tick silently.
	 */
	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			try {
				// While paused, time is not decremented, so the countdown resumes where it
				// stopped.
				if (isPause) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bar.setTitle("暫停中...");
						}
					});
				} else {

					time--;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// time is read when the runnable runs on the UI thread, not when it is
							// posted.
							bar.setTitle(time + "秒");
						}
					});
					if (time <= 0) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Posted before any marker runnable, so the UI queue clears the
								// old markers before the new ones are added.
								map.clear();
							}
						});
						// Reset before the request, so a failed fetch still waits a full interval
						// before the next try.
						time = timeOrigin;
						HttpGet get = new HttpGet(RESTful.server() + "/gprs/httphgapp.ashx?h=" + URLEncoder.encode(username, "UTF-8") + "," + URLEncoder.encode(passwd, "UTF-8"));

						HttpResponse response = new DefaultHttpClient().execute(get);
						String result = EntityUtils.toString(response.getEntity(), "UTF-8");
						JSONObject json = new JSONObject(result);
						String state = json.getString("state");
						if (state.equals("ok")) {
							JSONArray jsonarr = json.getJSONArray("gps");
							// A new list is built as vehicles arrive; the old list object is not
							// changed.
							users = new ArrayList<JSONObject>();

							for (int i = 0; i < jsonarr.length(); i++) {
								final JSONObject vehicle = jsonarr.getJSONObject(i);

								final double lat = vehicle.getDouble("lat");
								final double lng = vehicle.getDouble("lng");
								// Fallback text is kept when the address lookup throws
								// IndexOutOfBoundsException; either way it is stored under
								// "address" for the info window.
								String address = "查無地址!";
								try {
									address = tools.get地址From經緯度(lat, lng);
								} catch (IndexOutOfBoundsException e) {

								}
								vehicle.put("address", address);
								// Equals the vehicle's position in users, because each vehicle is
								// added in array order.
								final int markerIndex = i;
								users.add(vehicle);
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {

										add地圖標記(new LatLng(lat, lng), vehicle, markerIndex);

									}
								});

							}

						}
					}

				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {

			}

		}

	}

	/**
	 * Pauses refreshing and redraws only the vehicles whose name contains the query, ignoring
	 * case. It keeps their original indices so marker titles still point into users. Refreshing
	 * resumes only when every vehicle matches: an empty query matches all, so with 5 users 5 == 5
	 * and isPause goes false. It returns true when the map is not ready yet.
	 */
	@Override
	public boolean onQueryTextChange(String query) {
		boolean result = true;

		isPause = true;
		filteredData.clear();
		if (map != null) {
			map.clear();

			query = query.toUpperCase();
			for (int i = 0; i < users.size(); i++) {
				try {
					String filterableString = users.get(i).get("name").toString();
					if (filterableString.toUpperCase().contains(query)) {
						filteredData.add(users.get(i));
						final JSONObject vehicle = users.get(i);
						final double lat = vehicle.getDouble("lat");
						final double lng = vehicle.getDouble("lng");
						final int markerIndex = i;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								add地圖標記(new LatLng(lat, lng), vehicle, markerIndex);

							}
						});
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (filteredData.size() == users.size()) {
				isPause = false;
			}
			result = false;

		}

		return result;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	/**
	 * getInfoWindow returns the whole custom view; because it never returns null, getInfoContents
	 * is not consulted.
	 */
	class CCultureAdapter implements GoogleMap.InfoWindowAdapter {

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			int index = Integer.parseInt(marker.getTitle());
			// Looks up the vehicle by the title index and keeps it in the shared jsonObject field.
			jsonObject = users.get(index);
			View v = getActivity().getLayoutInflater().inflate(R.layout.cus_info_culture, null);
			try {
				TextView subTextview = (TextView) v.findViewById(R.id.cus_info_subtitle);
				String name = jsonObject.getString("name");
				String id = jsonObject.getString("id");
				String rectime = jsonObject.getString("rectime");
				String gpstime = jsonObject.getString("gpstime");
				// The same conversion as the markers: raw 600 gives 60 × 1.852 = 111 km/h.
				int ss = Integer.parseInt(jsonObject.getString("speed"));
				ss = ss / 10;
				ss = (int) (ss * 1.852);
				String speed = ss + "公里";

				float vv = 0;
				try {
					// Voltage is in tenths: 124 is shown as 12.4V. A non-numeric "v" leaves 0 and
					// shows 0.0V.
					vv = Integer.parseInt(jsonObject.getString("v"));
				} catch (NumberFormatException e) {

				}
				vv = vv / 10;
				DecimalFormat formatter = new DecimalFormat("0.0");
				String v2 = formatter.format(vv) + "V ";
				double lat = jsonObject.getDouble("lat");
				double lng = jsonObject.getDouble("lng");
				String dir_str = "";
				double dir = jsonObject.getDouble("dir");

				// Splits degrees into eight 45-degree sectors centred on north. For example, raw
				// 900 becomes 90, which lands in the 67.5 to 112.5 sector. Values of 0 and below
				// fall into the first branch.
				if (dir > 0) {
					dir = dir / 10;

				}
				if (dir <= 22.5 || dir >= 337.5) {
					dir_str = "北";
				} else if (dir > 22.5 && dir <= 67.5) {
					dir_str = "東北";
				} else if (dir > 67.5 && dir <= 112.5) {
					dir_str = "東";
				} else if (dir > 112.5 && dir <= 157.5) {
					dir_str = "東南";
				} else if (dir > 157.5 && dir <= 202.5) {
					dir_str = "南";
				} else if (dir > 202.5 && dir <= 247.5) {
					dir_str = "西南";
				} else if (dir > 247.5 && dir <= 292.5) {
					dir_str = "西";
				} else if (dir > 292.5 && dir < 337.5) {
					dir_str = "西北";
				}

				String address = jsonObject.getString("address");
				String acc = jsonObject.getString("acc");
				// "NO" gives an empty acc, which the isEmpty check below leaves without its
				// prefix.
				if (acc.equals("NO")) {
					acc = "";

				} else if (acc.equals("ON")) {
					acc = "開啟";

				} else if (acc.equals("OFF")) {
					acc = "熄火";

				}
				if (!acc.isEmpty()) {
					acc = "ACC：" + acc;
				}
				String cp = jsonObject.getString("cp");
				String cp_string;
				// Codes 0, 1 and 2 map to fixed labels; any other code gets "Unknow".
				if (cp.equals("0")) {
					cp_string = "GPS供電";

				} else if (cp.equals("1")) {
					cp_string = "GPS省電";

				} else if (cp.equals("2")) {
					cp_string = "GPS超省電";

				} else {
					cp_string = "Unknow";
				}
				String temp_str = "";
				String temp = jsonObject.getString("t");
				if (!temp.equals(""))
					temp_str = " 溫度: " + temp + "℃";

				// A value of 1 selects the first label and any other number the second; a
				// non-numeric value throws NumberFormatException, which this method does not
				// catch.
				int gps = Integer.parseInt(jsonObject.getString("gps"));
				String gpString;
				if (gps == 1) {
					gpString = "即時位置";
				} else {
					gpString = "最後位置";
				}
				String sub = name + "\n內碼：" + id + "\n衛星時間：" + gpstime + "\n接收時間：" + rectime + "\n衛星狀態：" + gpString + "/" + cp_string
						+ "\n北緯：" + lat + "  東經：" + lng + "\n速度：" + speed + " 方向：" + dir_str + "\n電壓：" + v2 + " " + acc + "\n" + temp_str
						+ "地址：" + address;

				subTextview.setText(sub);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return v;
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 selects the normal map and position 1 the hybrid one. Selections made before
		// the map exists are ignored.
		if (map != null) {
			switch (position) {
			case 0:
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
			case 1:
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				break;

			default:
				break;
			}
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

}
