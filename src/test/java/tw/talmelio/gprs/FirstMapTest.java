/*
 * Tests tab 1's map of a single vehicle against the replacement server that ReplacementTest
 * starts. open() launches the app, finds the list row whose text begins with the plate, taps it,
 * and waits until the map has exactly one marker and the detail panel names that vehicle. The
 * tests then check the marker, the detail toggle, the copy item, the map-type spinner and street
 * view, an over-limit vehicle, the pause button, and that leaving the map ends the timer thread it
 * started. timers() picks out those threads by name, so the map's timer is found by comparing the
 * sets taken before and after the tap.
 */
package tw.talmelio.gprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.talmelio.gprs.fragment.FragmentFirstList;
import tw.talmelio.gprs.fragment.StreetViewPanoramaBasicDemoActivity;
import tw.talmelio.gprs.fragment.fragmentFirstMap;
import tw.talmelio.gprs.old.R;

/** One vehicle's live map, opened by a tap in tab 1's list, and its street view. */
public class FirstMapTest extends ReplacementTest {

	/** Launches the app, taps the list's row for the vehicle and waits for its first fix on the map. */
	GoogleMap open(String name) {
		launch();
		ListView list = (ListView) main.get().findViewById(R.id.fragmentFirstListView);
		// The rows come from the server asynchronously, so nothing is looked up until all three
		// vehicles of the default account are in.
		waitFor("the list", () -> list.getAdapter().getCount() == 3);
		int position = 0;
		// Scans the rendered rows; if no row starts with name, the index runs past the adapter's
		// end and getView fails, so name must be a listed plate.
		while (!texts(rowView(list, position)).startsWith(name))
			position++;
		// A null view is enough because the click is driven by the position and the id, both the
		// row index here.
		list.performItemClick(null, position, position);
		assertTrue(shown() instanceof fragmentFirstMap);
		MapFragment mapFragment = (MapFragment) main.get().getFragmentManager()
				.findFragmentById(R.id.fragment_first_full_map_content);
		// The map and its marker exist only after the first fix arrives, and checking the detail
		// for name ties the wait to the tapped vehicle's fix.
		waitFor("the marker", () -> mapFragment.getMap() != null && mapFragment.getMap().getMarkers().size() == 1
				&& detail().contains(name));
		return mapFragment.getMap();
	}

	/**
	 * Throws if the detail panel is not in the layout, so call it only once the map screen is
	 * shown.
	 */
	String detail() {
		return ((TextView) main.get().findViewById(R.id.detail_text)).getText().toString();
	}

	@Test
	public void showsTheVehicleWithItsDetailsAndServesItsMenu() {
		GoogleMap map = open("725-KLM");
		// In the short detail the voltage ends in a lower-case v; the expanded text below uses an
		// upper-case V.
		assertEquals("725-KLM\n接收時間：2026-12-16 17:45:03\n衛星狀態：即時位置/GPS供電\n車速：55公里 電壓：12.5v \n新竹市東區光復路二段101號", detail());
		Marker marker = map.getMarkers().get(0);
		assertEquals(24.8015, marker.getPosition().latitude, 1e-9);
		assertEquals(R.drawable.normal, marker.getIcon().resourceId);
		// A rotation of 270 degrees matches the west heading that the expanded text shows.
		assertEquals(270, marker.getRotation(), 0);
		assertEquals(24.8015, map.getCameraPosition().target.latitude, 1e-9);

		// The first press expands the map view's text and the second collapses it, after which the
		// marker's info window must not be open.
		main.get().findViewById(R.id.detail_toggle).performClick();
		View mapView = main.get().getFragmentManager().findFragmentById(R.id.fragment_first_full_map_content).getView();
		// texts(mapView) is also the failure message, so a mismatch prints what the map view
		// really showed.
		assertTrue(texts(mapView), texts(mapView).contains("內碼：GPRS0003\n衛星時間：2026-12-16 17:45:00\n接收時間：2026-12-16 17:45:03\n衛星狀態：即時位置/GPS供電\n北緯：24.8015  東經：120.9715\n速度：55公里 方向：西\n電壓：12.5V ACC：開啟\n地址：新竹市東區光復路二段101號"));
		main.get().findViewById(R.id.detail_toggle).performClick();
		assertFalse(marker.isInfoWindowShown());

		// Copies the fix as "latitude,longitude" to the clipboard and confirms it in an alert
		// dialog.
		press(R.id.menu_first_copy);
		ClipboardManager clipboard = (ClipboardManager) main.get().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("24.8015,120.9715", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("複製成功!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The spinner is the menu item's action view: position 1 gives the hybrid satellite map,
		// and position 2 starts street view and then puts the map back to normal.
		Spinner mapType = (Spinner) shadowOf(main.get()).getOptionsMenu().findItem(R.id.menu_first_spinner).getActionView();
		mapType.setSelection(1);
		waitFor("the satellite map", () -> map.getMapType() == GoogleMap.MAP_TYPE_HYBRID);
		mapType.setSelection(2);
		// The activity starts only once the main loop has run, so the wait peeks;
		// getNextStartedActivity then takes the intent off the queue.
		waitFor("street view", () -> shadowOf(main.get()).peekNextStartedActivity() != null);
		Intent streetView = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(StreetViewPanoramaBasicDemoActivity.class.getName(), streetView.getComponent().getClassName());
		assertEquals(120.9715, streetView.getDoubleExtra("lng", 0), 1e-9);
		waitFor("the street map again", () -> map.getMapType() == GoogleMap.MAP_TYPE_NORMAL);

		// Robolectric does not launch started activities itself, so street view is built here from
		// the captured intent, whose extras carry the fix.
		ActivityController<StreetViewPanoramaBasicDemoActivity> street = Robolectric
				.buildActivity(StreetViewPanoramaBasicDemoActivity.class, streetView).setup();
		StreetViewPanorama panorama = ((SupportStreetViewPanoramaFragment) street.get().getSupportFragmentManager()
				.findFragmentById(R.id.streetviewpanorama)).getStreetViewPanorama();
		assertEquals(24.8015, panorama.getPosition().latitude, 1e-9);
		assertEquals(120.9715, panorama.getPosition().longitude, 1e-9);
		assertEquals("返回", street.get().getActionBar().getTitle());
		// Home finishes street view; home on the map then returns to the list fragment.
		shadowOf(street.get()).clickMenuItem(android.R.id.home);
		assertTrue(street.get().isFinishing());
		street.pause().stop().destroy();

		shadowOf(main.get()).clickMenuItem(android.R.id.home);
		assertTrue(shown() instanceof FragmentFirstList);
	}

	@Test
	public void overTheLimitWithNoPlaceNearby() {
		// At 120 km/h this vehicle is over the default limit, and its detail ends with a
		// temperature and the no-address text instead of an address.
		GoogleMap map = open("456-XYZ");
		assertEquals(R.drawable.over, map.getMarkers().get(0).getIcon().resourceId);
		assertTrue(detail(), detail().endsWith("車速：120公里 電壓：13.1v 溫度：4℃\n查無地址!"));
	}

	/** The timers' threads alive now. */
	static Set<Thread> timers() {
		// java.util.Timer names its threads "Timer-" followed by a number, and any other thread
		// with that prefix is counted as well.
		Set<Thread> timers = new HashSet<>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("Timer-"))
				timers.add(thread);
		return timers;
	}

	@Test
	public void leavingTheMapStopsItsTimerAndDropsAFixStillOnItsWay() throws InterruptedException {
		launch();
		ListView list = (ListView) main.get().findViewById(R.id.fragmentFirstListView);
		waitFor("the list", () -> list.getAdapter().getCount() == 3);
		// Taking this snapshot before the tap lets the set difference isolate the map's own timer,
		// which must be exactly one thread.
		Set<Thread> before = timers();
		list.performItemClick(null, 0, 0);
		shown();
		Set<Thread> mapTimer = timers();
		mapTimer.removeAll(before);
		assertEquals(1, mapTimer.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The first fix is fetched at once and waits for the main loop, held here.
		Thread.sleep(1500);
		// Nothing idles the loop between the sleep and this press, so the fix is still queued when
		// the map is left.
		shadowOf(main.get()).clickMenuItem(android.R.id.home);
		main.get().getFragmentManager().executePendingTransactions();
		// Runs the back transaction first and then the queued fix, so that fix arrives after the
		// map fragment is gone.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown() instanceof FragmentFirstList);
		waitFor("the map's timer to end", () -> mapTimer.stream().noneMatch(Thread::isAlive));
	}

	@Test
	public void pauseStopsTheRefresh() {
		open("123-ABC");
		// At 0 km/h this vehicle gets the stop icon.
		assertEquals(R.drawable.stop, ((MapFragment) main.get().getFragmentManager()
				.findFragmentById(R.id.fragment_first_full_map_content)).getMap().getMarkers().get(0).getIcon().resourceId);
		// The icon shows start while paused and pause while running; the countdown title ending in
		// seconds shows the refresh has resumed.
		assertEquals(R.drawable.start, shadowOf(press(R.id.menu_first_pause).getIcon()).getCreatedFromResId());
		waitFor("the paused title", () -> "暫停中...".equals(main.get().getActionBar().getTitle()));
		assertEquals(R.drawable.pause, shadowOf(press(R.id.menu_first_pause).getIcon()).getCreatedFromResId());
		waitFor("the countdown", () -> main.get().getActionBar().getTitle().toString().endsWith("秒"));
	}
}
