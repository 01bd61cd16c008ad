/*
 * Shows one tracked unit's latest reported position on a Google map and refreshes it on a
 * countdown. onCreateView reads the unit id from the arguments and settings from default
 * preferences, embeds a MapFragment, then waits for the map and starts a one-second TimerTask on
 * the shared Timer. Each tick counts down in the action bar. At zero the task fetches the unit's
 * JSON record, writes the summary text, redraws the single marker and restarts the countdown. The
 * last record, address and marker are kept in fields that the info window, detail toggle, copy
 * action and street-view entry read.
 */
package tw.talmelio.gprs.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

import tw.talmelio.gprs.Tools;
import tw.talmelio.gprs.old.R;

public class fragmentFirstMap extends Fragment implements AdapterView.OnItemSelectedListener {
	private Tools tools;
	private SharedPreferences preferences;
	private GoogleMap map;
	private Marker marker;
	private MapFragment mapFragment;

	private boolean isPause;
	/**
	 * Seconds left before the next fetch; the timer task decrements it once per tick and resets it
	 * to timeOrigin after a successful fetch.
	 */
	private int time;
	Spinner mapSpinner;
	private String idString, username, passwd;
	/**
	 * Street address of the last fetched position, looked up on the timer thread in set下面簡單文字框 and
	 * shown by both the summary text and the info window.
	 */
	private String address;
	private boolean isShowDetail = false;
	private MyTimerTask mTimerTask;
	/**
	 * Shared by all polling; once onDestroy cancels it, Timer.schedule throws
	 * IllegalStateException.
	 */
	Timer tm = new Timer();
	private int speedLimit;
	private int timeOrigin;
	private boolean isLoop;
	private TextView detail_text;
	private ActionBar bar;
	private int pagesinglelimit;

	/**
	 * Last fetched record; written on the UI thread by add地圖標記 and read by CCultureAdapter when an
	 * info window is drawn.
	 */
	private JSONObject jsonObject;
	
	@Override
	public void onResume() {
		Log.i("onResume()", "Test1");
		super.onResume();
		Log.i("onResume()", "Test2");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		isLoop = false;
		// Cancelling discards the scheduled task, so no new fetch starts after the screen is gone.
		tm.cancel();
		map = null;
		jsonObject = null;
		marker = null;
		// preferences is only assigned in onCreateView, so the null case is caught; the stored
		// string is parsed back with Boolean.parseBoolean.
		try{
			preferences.edit().putString("pause", String.valueOf(isPause))
					.commit();
		}catch(NullPointerException e){
			
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		tools = new Tools(getActivity());
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_first_map, null);
		init詳細開關(view);
		detail_text = (TextView) view.findViewById(R.id.detail_text);
		// Wide starting view used while the map loads; wait地圖載入成功開始迴圈json later moves the camera
		// closer.
		CameraPosition camera = new CameraPosition.Builder()
				.target(new LatLng(23.678708, 120.911107)).zoom(8).build();
		this.mapFragment = MapFragment.newInstance(new GoogleMapOptions()
				.camera(camera));
		getFragmentManager().beginTransaction()
				.replace(R.id.fragment_first_full_map_content, mapFragment)
				.commit();
		// The caller must supply an "id" argument; it selects which unit Http.getGPSDataWithID
		// fetches.
		idString = getArguments().get("id").toString();
		set標題狀態();
		this.preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		this.username = this.preferences.getString("username", getResources()
				.getString(R.string.igps_setting_user_name_default, "123"));
		this.passwd = this.preferences.getString("passwd", this.getResources()
				.getString(R.string.igps_setting_user_passwd_default, "123"));
		// Both settings are stored as strings and parsed here, so a non-numeric value throws
		// NumberFormatException; the defaults are a 30-second interval and a limit of 105.
		timeOrigin = Integer.parseInt(preferences.getString("time", "30"));
		speedLimit = Integer.parseInt(preferences.getString("speed", "105"));
		pagesinglelimit = Integer.parseInt(getResources().getString(
				R.string.igps_setting_paging, "10"));
		// Any value but "true" (case-insensitive), including the default "0", parses as false; the
		// flag is set to false again once the map is ready.
		isPause = Boolean.parseBoolean(preferences.getString("pause", "0"));

		// Starting at 1 makes the first tick count down to 0 and fetch at once, instead of waiting
		// a full interval.
		time = 1;
		wait地圖載入成功開始迴圈json();
		return view;
	}

	

	/**
	 * Builds the summary under the map from one record and posts it to the UI thread. It runs on
	 * the timer thread, so JSON parsing and the address lookup stay off the main thread. A missing
	 * key throws JSONException, which is only logged, leaving the previous text in place.
	 */
	private void set下面簡單文字框(JSONObject jobj) {
		try {
			jobj.getString("id");
			final String name = jobj.getString("name");
			String GPSTime = jobj.getString("gpstime");
			double lat = jobj.getDouble("lat");
			double lng = jobj.getDouble("lng");
			address = Tools.get地址From經緯度(lat, lng);
			int gpsInt = Integer.parseInt(jobj.getString("gps"));
			String gpString = gpsInt == 1 ? "即時位置" : "最後位置";// 衛星狀態
			int nowSpeed = Integer.parseInt(jobj.getString("speed"));
			// Integer division drops the last digit before the factor 1.852 is applied: a raw 655
			// becomes 65, then 120.38, truncated to 120.
			nowSpeed = (int) ((nowSpeed / 10) * 1.852);
			final String speedString = "車速：" + String.valueOf(nowSpeed) + "公里";

			String dir = jobj.getString("dir");
			String cp = jobj.getString("cp");
			if (cp.equals("0")) {
				cp = "GPS供電";
			} else if (cp.equals("1")) {
				cp = "GPS省電";
			} else if (cp.equals("2")) {
				cp = "GPS超省電";
			} else {
				cp = "GPS狀態不明";
			}
			final String strCP = cp;

			String acc = jobj.getString("acc");
			if (acc.equals("NO"))
			{
			} else if (acc.equals("ON")) {
			} else if (acc.equals("OFF")) {
			}
			String temp_str = "";
			String temp = jobj.getString("t");
			// An empty temperature field leaves the temperature part out of the text.
			if (!temp.equals("")) {
				temp_str = "溫度：" + temp + "℃";
			}
			final String strTemp = temp_str;
			float vv = 0;
			// A non-numeric voltage falls back to 0, shown as 0.0v; otherwise the raw value is in
			// tenths, so 124 shows as 12.4v.
			try {
				vv = Float.parseFloat(jobj.getString("v"));
			} catch (NumberFormatException e) {
			}
			vv = vv / 10;
			final String voltage = "電壓：" + vv + "v";
			final String rectime = "接收時間：" + jobj.getString("rectime");
			final String gpString_ = "衛星狀態：" + gpString;
			// getActivity() returns null once the fragment is detached, and the timer thread may
			// still reach this point.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						detail_text.setText(name + "\n" + rectime + "\n"
								+ gpString_ + "/" + strCP + "\n" + speedString
								+ " " + voltage + " " + strTemp + "\n"
								+ address);

					}
				});
			}

		} catch (JSONException e) {
			e.printStackTrace();

		}

	}

	/**
	 * The choice is recorded in isShowDetail before the marker is touched. If no marker exists
	 * yet, the caught NullPointerException is harmless, and the next marker drawn by add地圖標記 still
	 * follows the choice.
	 */
	private void init詳細開關(View view) {
		ToggleButton toggleButton = (ToggleButton) view.findViewById(
				R.id.detail_toggle);
		toggleButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView, boolean isChecked) {
						try {
							if (isChecked) {
								isShowDetail = true;
								marker.showInfoWindow();
							} else {
								isShowDetail = false;
								marker.hideInfoWindow();
							}
						} catch (NullPointerException e) {
						}
					}
				});
	}
	
	/**
	 * Clears the title so the timer task can fill it with the countdown or the paused text;
	 * assumes the activity has an action bar.
	 */
	private void set標題狀態() {
		bar = getActivity().getActionBar();
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayUseLogoEnabled(false);
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		bar.setTitle("");
		bar.show();
	}

	// ******************************************************************************************地圖標記資訊視窗
	class CCultureAdapter implements GoogleMap.InfoWindowAdapter {
		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}

		/**
		 * Returning a full view here replaces the whole default window, so getInfoContents is not
		 * consulted. The text comes from jsonObject, the last fetched record, rather than from the
		 * marker passed in; since the map holds only one marker, these match.
		 */
		@Override
		public View getInfoWindow(final Marker marker) {
			String dir_str = "";
			View view = getActivity().getLayoutInflater().inflate(
					R.layout.cus_info_culture, null);
			try {
				TextView subtitleTextView = (TextView) view
						.findViewById(R.id.cus_info_subtitle);
				final String name = jsonObject.getString("name");
				String id = jsonObject.getString("id");
				String rectime = jsonObject.getString("rectime");
				String gpstime = jsonObject.getString("gpstime");
				int ss = Integer.parseInt(jsonObject.getString("speed"));
				ss = (int) ((ss / 10) * 1.852);
				String speed = String.valueOf(ss) + "公里";

				float vv = 0;
				try {
					vv = Integer.parseInt(jsonObject.getString("v"));
				} catch (NumberFormatException e) {
					subtitleTextView.setText("NumberFormatException");
				}
				// The raw value is in tenths of a volt; with one fixed decimal, 124 is shown as
				// 12.4V.
				vv = vv / 10;
				DecimalFormat formatter = new DecimalFormat("0.0");
				String v = formatter.format(vv) + "V";
				double lat = jsonObject.getDouble("lat");
				double lng = jsonObject.getDouble("lng");
				double dir = jsonObject.getDouble("dir");
				// The heading arrives in tenths of a degree: 900 becomes 90, which falls in the
				// 67.5 to 112.5 sector. Eight 45-degree sectors are used, and anything at or below
				// 22.5 or at or above 337.5 takes the north case.
				if (dir > 0) {
					dir = dir / 10;
				}
				if (!(dir <= 22.5) && !(dir >= 337.5)) {
					if (dir > 22.5 && dir <= 67.5) {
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

				} else {
					dir_str = "北";
				}

				String acc = jsonObject.getString("acc");
				if (acc.equals("NO"))
					acc = "";
				else if (acc.equals("ON")) {
					acc = "開啟";
				} else if (acc.equals("OFF")) {
					acc = "熄火";
				}
				// "NO" was turned into an empty string above, so no ACC part is added; an
				// unrecognised value is shown as received.
				if (!acc.isEmpty())
					acc = "ACC：" + acc;
				String cp = jsonObject.getString("cp");
				String cp_string;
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
				if (!temp.equals("")) {
					temp_str = "溫度：" + temp + "℃\n";
				}
				int gps = Integer.parseInt(jsonObject.getString("gps"));
				String gpString = gps == 1 ? "即時位置" : "最後位置";// 衛星狀態
				// address comes from the set下面簡單文字框 call that runs just before the marker for the
				// same record is added.
				String sub = name + "\n" + "內碼：" + id + "\n" + "衛星時間：" + gpstime
						+ "\n" + "接收時間：" + rectime + "\n" + "衛星狀態：" + gpString
						+ "/" + cp_string + "\n" + "北緯：" + lat + "  東經：" + lng
						+ "\n" + "速度：" + speed + " " + "方向：" + dir_str + "\n"
						+ "電壓：" + v + " " + acc + "\n" + temp_str + "地址：" + address;

				subtitleTextView.setText(sub);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return view;

		}

	}
	/**
	 * Polls until MapFragment.getMap returns a map, first after 2 seconds and then every second,
	 * because the map is not ready right after the fragment transaction commits. Only then are the
	 * camera, info window adapter and timer set up, so the timer task never starts while map is
	 * null. The Handler binds to the calling thread's looper, here the main thread.
	 */
	private void wait地圖載入成功開始迴圈json() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				map = mapFragment.getMap();
				if (map == null) {
					new Handler().postDelayed(this, 1000);
				} else {// 地圖已經初始化好才會到這邊
					CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(new LatLng(24.493397, 120.965675)).zoom(17)
							.bearing(0).tilt(0).build();
					map.moveCamera(CameraUpdateFactory
							.newCameraPosition(cameraPosition));
					map.setInfoWindowAdapter(new CCultureAdapter());
					mTimerTask = new MyTimerTask();
					// Clears any paused state restored from preferences, so polling always starts
					// out running.
					isPause = false;
					try{
						// Ticks every second with no initial delay; if onDestroy has already
						// cancelled the timer, the exception is swallowed and polling never
						// starts.
						tm.schedule(mTimerTask, 0, 1000);
					}catch(IllegalStateException e){		
					}
				}
			}
		}, 2000);
	}


	/**
	 * Runs on the Timer's background thread, so every view change is posted with runOnUiThread
	 * while the blocking HTTP fetch stays on this thread. While paused, the countdown is frozen
	 * and only the title changes.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			if (getActivity() == null)
				return;
			if (isPause) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						bar.setTitle("暫停中...");
					}
				});

			} else {
				time--;
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// time is read when the runnable runs, which may be after the timer thread
						// has changed it again.
						bar.setTitle(time + "秒");
					}
				});
				if (time <= 0) {
					JSONObject json;
					try {
						json = Http.getGPSDataWithID(
								getActivity(), fragmentFirstMap.this.idString);
						set下面簡單文字框(json);
						add地圖標記(json);
						// Reset only after a successful fetch; on HttpException, time stays at or
						// below zero, so each following tick retries at once.
						time = timeOrigin;
					} catch (HttpException e) {

						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Redraws the map for one record on the UI thread: it clears every overlay, pans to the new
	 * position at the current zoom, stores the record for the info window, then adds a rotated
	 * marker.
	 */
	private void add地圖標記(JSONObject json) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// The screen may be destroyed, and its map gone, before this runs.
					if (map == null)
						return;
					try {

						double lat = json.getDouble("lat");
						double lng = json.getDouble("lng");
						LatLng latlng = new LatLng(lat, lng);
						MarkerOptions mo = new MarkerOptions().position(latlng)
								.draggable(false).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));

						// Clearing first keeps exactly one marker on the map, which the info
						// window and copy action rely on.
						map.clear();
						float nowlevel = map.getCameraPosition().zoom;
						CameraPosition cameraPosition = new CameraPosition.Builder()
								.target(latlng).zoom(nowlevel).bearing(0)
								.tilt(0).build();
						map.animateCamera(CameraUpdateFactory
								.newCameraPosition(cameraPosition));
						jsonObject = json;
						String acc = json.getString("acc");
						int speed = json.getInt("speed");
						float dir = json.getInt("dir");
						if (dir > 0) {
							dir = dir / 10;
						}

						speed = (int) ((speed / 10) * 1.852);
						// Icons are applied in order, so a later match wins: a stopped unit over
						// speedLimit shows the over-speed icon. With a limit of 105, a raw speed
						// of 570 gives 57 times 1.852, truncated to 105, which is not over the
						// limit.
						mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.normal));
						
						if (acc.equals("OFF")) {
							mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.stop));
						}

						if (speed > speedLimit) {
							mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.over));
						}
						marker = map.addMarker(mo);
						marker.setRotation(dir);
						// Reopens the window on the new marker, because clear() removed the old
						// one, keeping the toggle state across refreshes.
						if (isShowDetail) {
							marker.showInfoWindow();
						}
					} catch (JSONException e) {
						Log.i("add地圖標記:JSONException", e.toString());
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	// ******************************************************************************************地圖樣
	String[] mapSpinnerString = { "街道圖", "衛星圖", "街景圖" };

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.firstl_map, menu);

		MenuItem mSpinnerItem1 = menu.findItem(R.id.menu_first_spinner);
		// The spinner is the action view of a menu item; its entries map by index to the cases in
		// onItemSelected.
		mapSpinner = (Spinner) mSpinnerItem1.getActionView();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, mapSpinnerString);
		mapSpinner.setAdapter(adapter);
		mapSpinner.setOnItemSelectedListener(this);

		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			FragmentFirstList listFragment = new FragmentFirstList();
			getFragmentManager().beginTransaction()
					.replace(R.id.content_frame, listFragment).commit();
			break;
		case R.id.menu_first_pause:
			// The timer task reads this flag on its next tick, freezing or resuming the countdown.
			if (!isPause) {
				item.setIcon(R.drawable.start);
				isPause = true;

			} else if (isPause) {
				item.setIcon(R.drawable.pause);
				isPause = false;
			}

			break;
		case R.id.menu_first_copy:
			if (marker != null) {
				ClipboardManager clipboard = (ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				LatLng po = marker.getPosition();
				// Copies the marker position as "latitude,longitude"; nothing happens before the
				// first marker exists.
				ClipData clip = ClipData.newPlainText("label", po.latitude
						+ "," + po.longitude);
				// Set the clipboard's primary clip.
				clipboard.setPrimaryClip(clip);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("訊息");
				builder.setMessage("複製成功!");
				builder.show();
			}

		break;
		default:
			return super.onOptionsItemSelected(item);

		}
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Selections are ignored until the map has loaded.
		if (map != null) {
			switch (position) {
			case 0:
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
			case 1:
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				break;
			case 2:
				// Street view opens a separate activity, so the spinner is moved back to the first
				// entry instead of staying on this one.
				mapSpinner.setSelection(0);
				// Street view needs a known vehicle position
				if (marker == null)
					break;
				// The activity receives the marker position as "lat" and "lng" extras.
				Bundle bundle = new Bundle();
				bundle.putDouble("lat", marker.getPosition().latitude);
				bundle.putDouble("lng", marker.getPosition().longitude);
				startActivity(new Intent(getActivity(),
						StreetViewPanoramaBasicDemoActivity.class)
						.putExtras(bundle));
			}
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}



}
