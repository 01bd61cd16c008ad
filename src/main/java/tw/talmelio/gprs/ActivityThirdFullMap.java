/*
 * Shows every tracked vehicle on a full-screen map and refreshes the positions on a countdown. A
 * background thread, started in onCreate and restarted in onResume, ticks once a second and
 * updates the title. When the countdown reaches zero it fetches the vehicle list from the server,
 * stores it in users and posts add地圖標記 calls to the UI thread. Each marker's title holds its
 * vehicle's index in users, which the info window adapter and onMarkerClick use to find the data.
 * The search view filters markers by name and pauses the countdown until the filter matches every
 * vehicle again.
 */
package tw.talmelio.gprs;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.talmelio.gprs.old.R;

public class ActivityThirdFullMap extends Activity implements
		OnInfoWindowClickListener, Runnable, OnMarkerClickListener,
		OnQueryTextListener {
	/**
	 * Index of the last clicked marker, or -1 when none has been clicked; add地圖標記 reopens the info
	 * window of the marker with this index after each redraw.
	 */
	private int userClickMarkerIndex = -1;

	/**
	 * Vehicle JSON objects from the latest successful fetch, replaced as a whole on each refresh;
	 * a marker's title is an index into this list. It stays null until the first fetch succeeds.
	 */
	private ArrayList<JSONObject> users;
	private JSONObject jsonObject;
	/**
	 * Speed above which a marker gets the over-speed icon, compared with the converted value in
	 * add地圖標記; it comes from the speed preference, default 105.
	 */
	private int speedLimit;
	private String username;
	private String passwd;
	/**
	 * Seconds left until the next refresh. It starts at 0, so the first fetch happens after one
	 * tick, and is then reset to timeOrigin.
	 */
	private int time;
	private int timeOrigin; // 計時器 倒數
	/**
	 * Loop guard for run; onPause clears it, which ends the thread after its current tick.
	 */
	private boolean isLoop;
	/**
	 * Set by the pause menu item and by filtering; while it is set, run sleeps without counting
	 * down or fetching.
	 */
	private boolean isPause;
	private Thread loop;
	private GoogleMap map;
	/**
	 * Vehicles matching the current search text, rebuilt by onQueryTextChange.
	 */
	private ArrayList<JSONObject> filteredData = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_third_full_map);
		setTitle("");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Info window clicks and marker clicks are routed to this activity, and info windows are
		// drawn by CCultureAdapter.
		map = ((MapFragment) getFragmentManager().findFragmentById(
				R.id.fragmentThirdMap)).getMap();
		map.setOnInfoWindowClickListener(this);
		map.setOnMarkerClickListener(this);
		map.setInfoWindowAdapter(new CCultureAdapter());
		UiSettings ui = map.getUiSettings();
		ui.setMyLocationButtonEnabled(true);

		ActionBar bar = getActionBar();
		bar.setDisplayUseLogoEnabled(false);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayShowHomeEnabled(false);

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		username = preferences.getString("username", "0");
		passwd = preferences.getString("passwd", "0");
		// Preferences store these numbers as strings, so a non-numeric value makes parseInt throw
		// here.
		timeOrigin = Integer.parseInt(preferences.getString("time", "30"));
		speedLimit = Integer.parseInt(preferences.getString("speed", "105"));
		time = 0;
		isLoop = true;
		loop = new Thread(this);
		loop.start();

	}

	@Override
	protected void onPause() {
		super.onPause();
		isLoop = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause ends the refresh loop: it keeps going if it has not ended yet, else it starts anew.
		isLoop = true;
		if (!loop.isAlive()) {
			loop = new Thread(this);
			loop.start();
		}
	}

	/**
	 * Adds one vehicle marker and must run on the UI thread. If a field is missing from json, the
	 * values not yet read keep their defaults: acc ON, speed 0 and rotation 0. Speed is converted
	 * as speed / 10 * 1.852 with integer division first. For example, 605 gives 60, then 111,
	 * which is over a limit of 105.
	 */
	private void add地圖標記(LatLng positionLatLng, JSONObject json, int index) {
		MarkerOptions options = new MarkerOptions().position(positionLatLng)
				.draggable(false)
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));

		int speed = 0;
		int dir = 0;
		String acc = "ON";
		try {
			acc = json.getString("acc");
			speed = json.getInt("speed");
			dir = json.getInt("dir");
			// Heading is stored in tenths, so 2705 becomes a rotation of 270.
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
		// Checked after the acc icon, so the over-speed icon replaces the stopped or normal one.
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
		// The title carries the index into users, which getInfoWindow and onMarkerClick read back.
		marker.setTitle(String.valueOf(index));
		if (userClickMarkerIndex == index) {
			marker.showInfoWindow();
		}

	}

	/**
	 * Builds the whole info window from the users entry named by the marker's title.
	 */
	class CCultureAdapter implements InfoWindowAdapter {

		/**
		 * Not used while getInfoWindow returns a view, because the map only asks for contents when
		 * that method returns null.
		 */
		@Override
		public View getInfoContents(final Marker m) {
			return null;
		}

		@Override
		public View getInfoWindow(final Marker m) {

			int index = Integer.parseInt(m.getTitle());
			View infoWindow = getLayoutInflater().inflate(
					R.layout.cus_info_culture, null);
			try {
				TextView subtitleTextView = (TextView) infoWindow
						.findViewById(R.id.cus_info_subtitle);
				users.get(index).getString("name");
				String id = users.get(index).getString("id");
				String rectime = users.get(index).getString("rectime");
				int gpsInt = Integer.parseInt(users.get(index).getString("gps"));
				String gps = "";
				// A gps value of 1 selects the first label; any other value selects the second.
				if (gpsInt == 1) {
					gps = "即時位置";
				} else {
					gps = "最後位置";
				}
				String gpstime = users.get(index).getString("gpstime");
				String speed = users.get(index).getString("speed");
				// Uses the same conversion as add地圖標記: 605 gives 60, then 111.
				int ss = Integer.parseInt(speed);
				ss = ss / 10;
				ss = (int) (ss * 1.852);
				speed = String.valueOf(ss) + "公里";
				String v = users.get(index).getString("v");
				float vv = 0;
				// A non-numeric voltage leaves 0, which is shown as .0V. Otherwise the value is in
				// tenths of a volt, so 125 gives 12.5V.
				try {
					vv = Integer.parseInt(users.get(index).getString("v"));
				} catch (NumberFormatException e) {
				}
				vv = vv / 10;
				DecimalFormat formatter = new DecimalFormat(".0");
				v = formatter.format(vv) + "V";
				users.get(index).getDouble("lat");
				users.get(index).getDouble("lng");

				String address = users.get(index).getString("address");
				String acc = users.get(index).getString("acc");
				String sub = "";
				// The three acc values differ only in the ACC suffix; any other value leaves the
				// text empty.
				if (acc.equals("NO")) {
					sub = "名稱:" + id +
							" 接收時間:" + rectime + "\n" + gps + " 衛星時間:" + gpstime
							+ "\n時速:" + speed + " 電壓:" + v + "\n地址:" + address;

				} else if (acc.equals("ON")) {
					sub = "名稱:" + id +
							" 接收時間:" + rectime + "\n" + gps + " 衛星時間:" + gpstime
							+ "\n時速:" + speed + " 電壓:" + v + "ACC:開啟" + "\n地址:"
							+ address;
				} else if (acc.equals("OFF")) {
					sub = "名稱:" + id +
							" 接收時間:" + rectime + "\n" + gps + " 衛星時間:" + gpstime
							+ "\n時速:" + speed + " 電壓:" + v + "ACC:熄火" + "\n地址:"
							+ address;
				}
				subtitleTextView.setText(sub);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return infoWindow;
		}
	}

	/**
	 * Clicks on an info window do nothing.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_third_full_map, menu);
		// Typed text goes to onQueryTextChange, and the submit button is hidden.
		SearchView mSearchView = (SearchView) menu
				.findItem(R.id.menu_third_seach).getActionView();
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setSubmitButtonEnabled(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		// Toggles the countdown pause and swaps the item's icon between the two states.
		case R.id.menu_first_pause:
			if (isPause == false) {
				item.setIcon(R.drawable.start);
				isPause = true;
			} else if (isPause == true) {
				item.setIcon(R.drawable.pause);
				isPause = false;
			}
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	/**
	 * Body of the refresh thread. Each pass sleeps one second; any exception is printed and the
	 * loop carries on with the next tick.
	 */
	public void run() {
		while (isLoop) {
			try {
				if (isPause == false) {
					Thread.sleep(1000);
					time = time - 1;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setTitle("倒數:" + time + "秒更新");
						}
					});
					// At zero, old markers are cleared on the UI thread and the countdown is reset
					// before the request, so after a failed fetch the next try waits a full
					// period.
					if (time <= 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								map.clear();
							}
						});
						time = timeOrigin;
						// The credentials are URL-encoded and sent in the h query value, joined by
						// a comma.
						final HttpGet get = new HttpGet(
								RESTful.server() + "/gprs/httphgapp.ashx?h="
										+ URLEncoder.encode(username, "UTF-8") + "," + URLEncoder.encode(passwd, "UTF-8"));
						final HttpResponse response = new DefaultHttpClient()
								.execute(get);
						String result2 = EntityUtils.toString(
								response.getEntity(), "UTF-8");
						JSONObject json = new JSONObject(result2);
						String state = json.getString("state");
						// Any other state leaves the cleared map empty and users unchanged.
						if (state.equals("ok")) {
							JSONArray jsonarr = json.getJSONArray("gps");
							// users is replaced before any marker is posted, so marker indices
							// match this list.
							users = new ArrayList<JSONObject>();

							for (int i = 0; i < jsonarr.length(); i++) {
								final JSONObject vehicle = jsonarr.getJSONObject(i);
								final double lat = vehicle.getDouble("lat");
								final double lng = vehicle.getDouble("lng");
								// The address lookup runs on this thread, once per vehicle, before
								// that vehicle's marker is posted.
								String address = "";
								try{
									address = Tools.get地址From經緯度(lat,lng);
								}catch (IndexOutOfBoundsException e) {
									// no address found; keep it empty
								}
								vehicle.put("address", address);
								final int markerIndex = i;
								users.add(vehicle);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										add地圖標記(new LatLng(lat, lng), vehicle, markerIndex);
									}
								});

							}

						}
					}
				} else {
					Thread.sleep(1000);
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** 點擊Marker動作 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Remembers the clicked index so the window reopens after the next redraw; returning false
		// keeps the map's default click behaviour.
		userClickMarkerIndex = Integer.parseInt(marker.getTitle());
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// nothing loaded yet
		if (users == null) {
			return false;
		}
		// Pauses refreshes so that a fetch does not redraw every vehicle over the filtered view.
		isPause = true;
		filteredData.clear();
		map.clear();
		String filterString = newText.toUpperCase();
		// Matching is a case-insensitive substring test on the name field. Each match keeps its
		// index in users, so its info window still finds its data.
		for (int i = 0; i < users.size(); i++) {
			try {
				String filterableString = users.get(i).get("name").toString();
				if (filterableString.toUpperCase().contains(filterString)) {
					filteredData.add(users.get(i));

					final JSONObject vehicle = users.get(i);
					final double lat = vehicle.getDouble("lat");
					final double lng = vehicle.getDouble("lng");
					final int markerIndex = i;
					runOnUiThread(new Runnable() {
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
		// The countdown resumes only when every vehicle matches, for example after the search text
		// is cleared.
		if (filteredData.size() == users.size()) {
			isPause = false;
		}
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	/**
	 * Fragment that only inflates its layout.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.fragment_activity_third_full_map, container, false);
			return rootView;
		}
	}
}
