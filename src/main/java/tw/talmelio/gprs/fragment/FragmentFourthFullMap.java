/*
 * Shows a recorded GPS track on a Google map for the id, date, start and end passed in the
 * arguments, with one marker per kept point, a route outline, an hour search and timed playback.
 * onCreateView reads the arguments and preferences, then polls until the map exists and calls
 * downloadTrack. The download callback filters points into users, adds a marker for each kept
 * point, sorts markerLists by time of day and draws the route. Each marker's title is its point's
 * index in users. The search button rebuilds the markers from users, and the pause menu item plays
 * back a copy of markerLists by moving the camera from marker to marker.
 */
package tw.talmelio.gprs.fragment;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.EditText;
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
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

import tw.talmelio.gprs.RESTful;
import tw.talmelio.gprs.Tools;
import tw.talmelio.gprs.old.R;
import tw.talmelio.gprs.pojo.HistoryLocationPOJO;
import tw.talmelio.gprs.pojo.HistoryLocationResponsePOJO;

/**
 * Serves as its own listener for marker clicks, the info window, the search button and the
 * map-type spinner; the query-text and info-window-click callbacks do nothing.
 */
public class FragmentFourthFullMap extends Fragment implements GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMarkerClickListener, SearchView.OnQueryTextListener, View.OnClickListener, AdapterView.OnItemSelectedListener {
    private SharedPreferences preferences;
    private EditText startEdit, endEdit;
    private Spinner mapSpinner;
    private Button searchButton;
    /**
     * Spinner labels by position: onItemSelected maps position 0 to the normal map type and
     * position 1 to the hybrid type.
     */
    String[] mapSpinnerString = new String[]{"街道圖", "衛星圖"};
    /**
     * Index into users of the last tapped marker, parsed from its title; it stays -1 until a
     * marker is tapped.
     */
    private int userClickMarkerIndex = -1;
    private ProgressDialog progress;
    private GoogleMap map;
    private MapFragment mapFragment;
    private String username, passwd, date, start, end, id, historyplay;
    /**
     * speedLimit switches a marker to the over icon once its converted speed exceeds it; slimit is
     * the lowest converted speed that isFiltered keeps.
     */
    private int timeOrigin, speedLimit, from, to, slimit;
    /**
     * s1 turns on the filter in isFiltered, and s2 chooses which acc states that filter keeps.
     */
    private boolean isPause, s1, s2;
    private JSONObject jsonObject;
    private boolean isLoop;
    private int time;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        id = getArguments().getString("id");
        setHasOptionsMenu(true);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_fourth_full_map, null);
        // Initial camera for the map fragment; the same target and zoom are animated to again once
        // the map is ready.
        CameraPosition camera = new CameraPosition.Builder().target(new LatLng(23.678708, 120.911107)).zoom(8).build();
        mapFragment = MapFragment.newInstance(new GoogleMapOptions().camera(camera));
        // The map fragment is created inside this fragment's layout, so getMap returns null for a
        // while, which the polling below waits out.
        getFragmentManager().beginTransaction().replace(R.id.fragment_fourth_full_map_content, mapFragment).commit();

        startEdit = (EditText) v.findViewById(R.id.fourthFullMapStart);
        endEdit = (EditText) v.findViewById(R.id.fourthFullMapEnd);
        searchButton = (Button) v.findViewById(R.id.fourthFullMapSearch);
        searchButton.setOnClickListener(this);

        date = getArguments().getString("date");
        start = getArguments().getString("start");
        end = getArguments().getString("end");
        id = getArguments().getString("id");
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        username = preferences.getString("username", "0");
        passwd = preferences.getString("passwd", "0");
        // The string resource is formatted with "500" as its argument, and playOrder parses the
        // result as the delay per marker in milliseconds.
        historyplay = getResources().getString(R.string.igps_setting_historyplay, "500");
        // Preferences are stored as strings and parsed here, so a non-numeric value throws
        // NumberFormatException while the view is created.
        timeOrigin = Integer.parseInt(preferences.getString("time", "30"));
        speedLimit = Integer.parseInt(preferences.getString("speed", "105"));
        from = Integer.parseInt(preferences.getString("from", "0"));
        to = Integer.parseInt(preferences.getString("to", "23"));
        // Boolean.parseBoolean is true only for the text true, ignoring case, so the default "0"
        // yields false and leaves the filter off.
        s1 = Boolean.parseBoolean(preferences.getString("s1", "0"));
        s2 = Boolean.parseBoolean(preferences.getString("s2", "0"));
        slimit = Integer.parseInt(preferences.getString("slimit", "60"));

        time = 0;
        isLoop = true;
        // This non-cancelable dialog stays up until downloadTrack finishes; each of its paths
        // dismisses it.
        progress = ProgressDialog.show(getActivity(), "請稍後", "下載軌跡中...", true, false);
        setTitleState();

        // Wait until the map is ready, retrying every second
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        // The first attempt runs after 2000 ms, and while getMap returns null this
                        // Runnable reposts itself every 1000 ms.
                        map = mapFragment.getMap();
                        if (map == null) new Handler().postDelayed(this, 1000);
                        else {
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(new LatLng(23.678708, 120.911107))
                                    .zoom(8)
                                    .bearing(0)
                                    .tilt(0)
                                    .build();                   // Creates a CameraPosition from the builder
                            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            // Listeners and the download start only once the map exists, because
                            // addMapMarker and showRoute call map directly.
                            map.setOnInfoWindowClickListener(FragmentFourthFullMap.this);
                            map.setInfoWindowAdapter(new CCultureAdapter());
                            map.setOnMarkerClickListener(FragmentFourthFullMap.this);
                            isPause = false;
                            downloadTrack();
                        }
                    }
                }, 2000);


        return v;
    }

    /**
     * getInfoWindow returns a complete custom view, so getInfoContents is never needed and returns
     * null.
     */
    class CCultureAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoContents(Marker m) {
            return null;
        }

        @Override
        public View getInfoWindow(Marker m) {
            int currMarkerId = Integer.parseInt(m.getTitle());
            View v = getActivity().getLayoutInflater().inflate(R.layout.cus_info_fourth_map, null);
            TextView titleTextView = (TextView) v.findViewById(R.id.cus_info_fourth_title);
            // The snippet holds gpstime and the speed on two lines, so the title view shows both.
            String name = m.getSnippet();
            titleTextView.setText(name);
            return v;
        }
    }

    /**
     * Requests the track through RESTful.mm歷史軌跡 with the id, date, start, end and stored
     * credentials; onDone rebuilds users and the markers, and onError returns to the date choice.
     */
    private void downloadTrack() {
        RESTful.mm歷史軌跡(id, date, start, end, username, passwd, new RESTful.OnRestRequestDoneListener<HistoryLocationResponsePOJO>() {
            @Override
            public void onDone(HistoryLocationResponsePOJO response) {
                // Clearing first makes the indexes used as marker titles start again at 0.
                users.clear();
                for (int i = 0; i < response.gps.size(); i++) {
                    final HistoryLocationPOJO location = response.gps.get(i);
                    if (isFiltered(location)) {
                        users.add(location);
                        // Added here on the UI thread, so every marker exists before the list is
                        // ordered and the route drawn below; its title is its index in users.
                        addMapMarker(new LatLng(location.lat, location.lng), location, users.size() - 1);
                    }
                }
                // When every point was filtered out, the progress dialog stays up until the
                // dialog's button is pressed, which then returns to FragmentFourthChoiceDate with
                // the same id.
                if (users.size() == 0) {
                    new Tools(getActivity()).dialogHaveExit("沒有可以顯示的紀錄...", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progress.dismiss();
                            FragmentFourthChoiceDate choiceFragment = new FragmentFourthChoiceDate();
                            Bundle bundle = new Bundle();
                            bundle.putString("id", id);
                            choiceFragment.setArguments(bundle);
                            getFragmentManager().beginTransaction().replace(R.id.content_frame, choiceFragment).commit();
                        }
                    });
                } else {
                    // Sorting has to come before showRoute, because the route follows the order of
                    // markerLists.
                    orderMarkerList();
                    showRoute();
                    progress.dismiss();
                }
            }

            @Override
            public void onError(String msg) {
                // Unlike the empty case, the error dialog is shown and the fragment is replaced at
                // once, without waiting for the user.
                progress.dismiss();
                new Tools(getActivity()).dialogNotExit("與伺服器要求歷史軌跡失敗...");
                FragmentFourthChoiceDate choiceFragment = new FragmentFourthChoiceDate();
                Bundle bundle = new Bundle();
                bundle.putString("id", id);
                choiceFragment.setArguments(bundle);
                getFragmentManager().beginTransaction().replace(R.id.content_frame, choiceFragment).commit();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_fourth_full_map, menu);
        MenuItem item = menu.findItem(R.id.menu_fourth_spinner);
        // The menu item's action view is the spinner that switches the map type.
        mapSpinner = (Spinner) item.getActionView();
        ArrayAdapter<String> mapSpinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, mapSpinnerString);
        mapSpinner.setAdapter(mapSpinnerAdapter);
        mapSpinner.setOnItemSelectedListener(this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void setTitleState() {
        // Clears the title and shows the up arrow, whose click is handled as android.R.id.home in
        // onOptionsItemSelected.
        getActivity().setTitle("");
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.show();
    }

    /**
     * Called on the UI thread (the download) or a worker thread (the hour search); the map and
     * markerLists are touched on the UI thread alone.
     */
    private void addMapMarker(LatLng positionLatLng, HistoryLocationPOJO location, int index) {
        // The yellow default icon remains only when acc is none of NO, ON or OFF and the speed
        // does not exceed speedLimit.
        MarkerOptions options = new MarkerOptions().position(positionLatLng).draggable(false).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));

        String acc = location.acc;
        int speed = location.speed, direction = location.dir;
        // Raw values are scaled down: a direction of 900 becomes a rotation of 90, and a speed of
        // 600 becomes 60, then (int)(60 * 1.852) = 111.
        if (direction > 0) direction /= 10;
        speed /= 10;
        speed = (int) (speed * 1.852);

        if (acc.equals("NO")) {
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.normal));
        } else if (acc.equals("ON")) {
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.normal));
        } else if (acc.equals("OFF")) {
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.stop));
        }

        // Overspeed overrides the acc icon, so with the default speedLimit of 105 the 111 above
        // gets the over icon.
        if (speed > speedLimit) {
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.over));
        }

        // The title carries the index into users, which onMarkerClick and getInfoWindow parse
        // back.
        options.title(String.valueOf(index));
        options.rotation(direction);
        // gpstime must lead the snippet, because orderMarkerList reads the time of day from
        // characters 11 to 18 of it.
        options.snippet(users.get(index).gpstime + "\n時速:" + speed);

        // Called from the UI thread, runOnUiThread runs this at once; called from a search thread,
        // it queues it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Marker marker = map.addMarker(options);
                markerLists.add(marker);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Returns to FragmentFourthChoiceDate and passes id, so the choice screen reopens for
            // the same record.
            case android.R.id.home:
                FragmentFourthChoiceDate choiceFragment = new FragmentFourthChoiceDate();
                Bundle bundle = new Bundle();
                bundle.putString("id", id);
                choiceFragment.setArguments(bundle);
                getFragmentManager().beginTransaction().replace(R.id.content_frame, choiceFragment).commit();
                break;
            case R.id.fragment_fourth_pause:
                // The item is kept so the playback thread can reset its icon when playback ends.
                playOrderItem = item;
                // The first press starts playback and shows the pause icon; a second press only
                // clears isPlayOrder, and the thread then stops before its next marker.
                if (!isPlayOrder) {
                    item.setIcon(R.drawable.pause);
                    isPlayOrder = true;
                    playOrder();
                } else if (isPlayOrder) {
                    item.setIcon(R.drawable.start);
                    isPlayOrder = false;
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private MenuItem playOrderItem;
    boolean isPlayOrder = false;

    /**
     * Plays the track on a background thread: for each marker it sleeps for delay ms, then on the
     * UI thread moves the camera to zoom 16 on that marker and opens its info window. With a delay
     * of 500 and 20 markers, playback takes about 10 seconds.
     */
    private void playOrder() {
        new Thread(new Runnable() {
            int delay = Integer.parseInt(historyplay);
            // Copied on the calling thread too, since a search changes markerLists on the UI
            // thread while this plays.
            ArrayList<Marker> markers = new ArrayList<>(markerLists);

            @Override
            public void run() {
                for (final Marker m : markers) {
                    // Checked before each sleep, so a pause takes effect before the next marker is
                    // shown.
                    if (!isPlayOrder) break;
                    try {
                        Thread.sleep(delay);
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CameraPosition cameraPosition = new CameraPosition.Builder()
                                            .target(m.getPosition())
                                            .zoom(16)
                                            .bearing(0)
                                            .tilt(0)
                                            .build();
                                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                    m.showInfoWindow();
                                }
                            });
                        } catch (NullPointerException e) {
                            // getActivity() returns null once the fragment is detached, and the
                            // resulting NullPointerException ends playback.
                            break;
                        }
                    } catch (InterruptedException e) {
                        // An interrupted sleep is logged, and playback goes on with the next
                        // marker.
                        e.printStackTrace();
                    }
                }
                // Runs whether the loop finished or was paused, restoring the start icon and the
                // flag; if the fragment is already detached, nothing happens.
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            playOrderItem.setIcon(R.drawable.start);
                            isPlayOrder = false;
                        }
                    });
                } catch (NullPointerException e) {
                }
            }
        }).start();
    }

    /**
     * Sorts markerLists in place by time of day, ascending; users and the marker titles keep their
     * download order.
     */
    private void orderMarkerList() {
        if (markerLists.size() != 0)
            Collections.sort(markerLists, new Comparator<Marker>() {
                @Override
                public int compare(Marker o1, Marker o2) {
                    // Takes characters 11 to 18 of the snippet and removes the colons, so 08:15:30
                    // becomes 081530 and parses as 81530. Each value has at most eight digits, so
                    // lhs - rhs cannot overflow.
                    String o1String = o1.getSnippet().substring(11, 19).replace(":", "");
                    String o2String = o2.getSnippet().substring(11, 19).replace(":", "");
                    int lhs = 0, rhs = 0;
                    try {
                        // Text that does not parse counts as 0, so such markers sort first.
                        lhs = Integer.parseInt(o1String);
                    } catch (NumberFormatException e) {
                    }
                    try {
                        rhs = Integer.parseInt(o2String);
                    } catch (NumberFormatException e) {
                    }
                    return lhs - rhs;
                }
            });
    }

    /**
     * Points kept by isFiltered, in download order; a marker's title is its index here, and the
     * hour search rebuilds its markers from this list.
     */
    private ArrayList<HistoryLocationPOJO> users = new ArrayList<>();
    private ArrayList<JSONObject> filteredData = new ArrayList<>();
    /**
     * Markers now on the map: sorted by time after the download, and appended as their threads
     * deliver them after a search.
     */
    private ArrayList<Marker> markerLists = new ArrayList<>();

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false lets the map's default click behaviour run, so the info window still
        // opens.
        userClickMarkerIndex = Integer.parseInt(marker.getTitle());
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    /**
     * Returns true for every point when s1 is false. Otherwise a point needs a converted speed of
     * at least slimit, and an acc of NO or ON when s2 is true or OFF when s2 is false; any other
     * acc value is dropped. Example: with s2 false and slimit 60, a raw speed of 700 gives 70,
     * then 129, so the point is kept if acc is OFF and dropped if acc is ON.
     */
    private boolean isFiltered(HistoryLocationPOJO location) {
        boolean isOk = true;
        if (s1) {
            String acc = location.acc;
            int speed = location.speed;
            speed /= 10;
            speed = (int) (speed * 1.852);
            if (speed < slimit || !((acc.equals("NO") && s2) || (acc.equals("ON") && s2) || (acc.equals("OFF") && !s2)))
                isOk = false;
        }
        return isOk;
    }

    /**
     * Connects the marker positions in markerLists order, so it must run after orderMarkerList; as
     * a polygon, the outline also closes from the last point back to the first. An
     * IndexOutOfBoundsException from addPolygon is swallowed, and the map then shows no route.
     */
    private void showRoute() {
        // Draws the track as a polygon through all marker positions
        PolygonOptions rectOptions = new PolygonOptions();
        rectOptions.strokeWidth(5);
        rectOptions.strokeColor(Color.BLUE);

        for (Marker m : markerLists) {
            rectOptions.add(m.getPosition());
        }
        try {
            map.addPolygon(rectOptions);
        } catch (IndexOutOfBoundsException e) {
        }
    }

    @Override
    public void onClick(View v) {
        // map.clear() removes every marker and the route, and only points whose hour lies within
        // startHour to endHour, inclusive, are added back.
        if (v.equals(searchButton)) {
            filteredData.clear();
            map.clear();
            markerLists.clear();
            int startHour = -1, endHour = -1;
            // If the start text does not parse, endHour is never parsed and stays -1; if only the
            // end text fails, startHour is reset to -1. Either way both are -1, and every point is
            // shown.
            try {
                startHour = Integer.parseInt(startEdit.getText().toString());
                endHour = Integer.parseInt(endEdit.getText().toString());
            } catch (NumberFormatException e) {
                startHour = -1;
            }

            for (int i = 0; i < users.size(); i++) {
                // The hour comes from characters 11 and 12 of gpstime, so a start of 8 and an end
                // of 10 keep hours 8, 9 and 10.
                int target = Integer.parseInt(users.get(i).gpstime.substring(11, 13));
                if ((target >= startHour && target <= endHour) || (startHour == -1 && endHour == -1)) {
                    final HistoryLocationPOJO location = users.get(i);
                    final double lat = location.lat, lng = location.lng;
                    final int index = i;
                    // Each point gets its own thread that posts its marker to the UI thread, so
                    // markers can reach markerLists in any order.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Passes the users index, so marker titles keep matching the positions
                            // in users.
                            addMapMarker(new LatLng(lat, lng), location, index);
                        }
                    }).start();
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Selections are ignored until the polling in onCreateView has obtained the map.
        if (map != null) {
            switch (position) {
                case 0:
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                case 1:
                    // The hybrid type shows satellite imagery with roads and labels on top.
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
                default:
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
