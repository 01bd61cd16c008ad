/*
 * Checks the map of all vehicles, both in the third tab and in ActivityThirdFullMap, against the
 * stub GoogleMap, which keeps markers, camera and info windows in memory. The tests read each
 * vehicle's icon and info window, and check that a search filters the markers and pauses the
 * refresh. They also cover the pause button, the map-type spinner, heading arrows and the
 * activity's pause, resume and home handling. The helpers look up the shown map fragment, wait for
 * a given marker count, find a marker by its snippet and read the subtitle of the open info
 * window.
 */
package tw.talmelio.gprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import tw.talmelio.gprs.old.R;

/** Tab 3's map of all vehicles, and the same map as ActivityThirdFullMap. */
public class ThirdMapTest extends ReplacementTest {

	/**
	 * The fragment is looked up again on each call, so the result always belongs to the fragment
	 * now shown.
	 */
	MapFragment mapFragment() {
		return (MapFragment) shown().getChildFragmentManager().findFragmentById(R.id.fragment_third_full_map_content);
	}

	/**
	 * getMap stays null until the fragment's view exists, so the wait checks for null before
	 * counting markers.
	 */
	GoogleMap openTab3(int vehicles) {
		launch().findViewById(R.id.main_third).performClick();
		waitFor("the markers", () -> mapFragment().getMap() != null && mapFragment().getMap().getMarkers().size() == vehicles);
		return mapFragment().getMap();
	}

	/**
	 * A missing plate fails the test with that plate in the message instead of a null.
	 */
	static Marker marker(GoogleMap map, String name) {
		for (Marker marker : map.getMarkers())
			if (marker.getSnippet().equals(name))
				return marker;
		throw new AssertionError("no marker " + name);
	}

	/**
	 * The stub map adds the info window into the fragment's view, so this works only while a
	 * window is open; otherwise findViewById gives null.
	 */
	static String infoWindow(MapFragment mapFragment) {
		return ((TextView) mapFragment.getView().findViewById(R.id.cus_info_subtitle)).getText().toString();
	}

	@Test
	public void showsEveryVehicleWithItsDetailsSearchPauseAndMapType() {
		GoogleMap map = openTab3(3);
		// Each icon shows the vehicle's state: normal, stopped and over the speed limit.
		assertEquals(R.drawable.normal, marker(map, "725-KLM").getIcon().resourceId);
		assertEquals(R.drawable.stop, marker(map, "123-ABC").getIcon().resourceId);
		assertEquals(R.drawable.over, marker(map, "456-XYZ").getIcon().resourceId);
		assertTrue(main.get().getActionBar().getTitle().toString().matches("\\d+秒"));

		// clickMarker runs the app's click listener first; when that does not consume the tap, the
		// map centres the marker and shows its window.
		map.clickMarker(marker(map, "725-KLM"));
		assertEquals("725-KLM\n內碼：GPRS0003\n衛星時間：2026-12-16 17:45:00\n接收時間：2026-12-16 17:45:03\n"
				+ "衛星狀態：即時位置/GPS供電\n北緯：24.8015  東經：120.9715\n速度：55公里 方向：西\n"
				+ "電壓：12.5V  ACC：開啟\n地址：新竹市東區光復路二段101號", infoWindow(mapFragment()));
		map.clickMarker(marker(map, "456-XYZ"));
		// 456-XYZ has a temperature field and no address.
		assertTrue(infoWindow(mapFragment()).endsWith("方向：南\n電壓：13.1V  ACC：開啟\n 溫度: 4℃地址：查無地址!"));

		SearchView search = (SearchView) actionView(main.get(), R.id.fragment_third_seach);
		// The lower-case query still finds 725-KLM, so matching ignores case.
		search.setQuery("klm", false);
		assertEquals(1, map.getMarkers().size());
		assertEquals("725-KLM", map.getMarkers().get(0).getSnippet());
		// Searching pauses the refresh, which the title shows.
		waitFor("the paused title", () -> "暫停中...".equals(main.get().getActionBar().getTitle()));
		search.setQuery("", false);
		assertEquals(3, map.getMarkers().size());
		// The tapped vehicle is centred and its window shown when the markers are drawn again.
		Marker tapped = marker(map, "456-XYZ");
		assertTrue(tapped.isInfoWindowShown());
		assertEquals(24.78, map.getCameraPosition().target.latitude, 1e-9);
		// Once the query is cleared, the countdown title comes back.
		waitFor("the countdown", () -> main.get().getActionBar().getTitle().toString().endsWith("秒"));

		// The pause button's icon turns to start while paused; the second press resumes.
		assertEquals(R.drawable.start, shadowOf(press(R.id.fragment_third_pause).getIcon()).getCreatedFromResId());
		waitFor("the paused title", () -> "暫停中...".equals(main.get().getActionBar().getTitle()));
		press(R.id.fragment_third_pause);

		((Spinner) actionView(main.get(), R.id.menu_third_spinner)).setSelection(1);
		// Spinner position 1 selects the hybrid map type.
		waitFor("the satellite map", () -> map.getMapType() == GoogleMap.MAP_TYPE_HYBRID);
	}

	@Test
	public void anAccountWithSymbolsInItsPasswordShowsItsVehiclesOnBothMaps() {
		setting("username", "tom");
		setting("passwd", "t&m+2026");
		GoogleMap map = openTab3(2);
		assertEquals(R.drawable.stop, marker(map, "521-TOM").getIcon().resourceId);
		// setup() takes the activity through create, start and resume.
		ActivityController<ActivityThirdFullMap> controller = Robolectric.buildActivity(ActivityThirdFullMap.class).setup();
		GoogleMap activityMap = ((MapFragment) controller.get().getFragmentManager().findFragmentById(R.id.fragmentThirdMap)).getMap();
		waitFor("the activity's markers", () -> activityMap.getMarkers().size() == 2);
		// Ends the activity's lifecycle before the test finishes.
		controller.pause().stop().destroy();
	}

	@Test
	public void searchBeforeAnyVehicleCameShowsNone() {
		setting("username", "demo");
		setting("passwd", "wrong");
		// The refused login means no vehicle ever arrives.
		launch().findViewById(R.id.main_third).performClick();
		// The map comes two seconds after the tab opens, and the refused answer right after it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		((SearchView) actionView(main.get(), R.id.fragment_third_seach)).setQuery("abc", false);
		// Searching with no vehicles must leave the map empty without throwing.
		assertTrue(mapFragment().getMap().getMarkers().isEmpty());
	}

	@Test
	public void compassSectorsAtTheirEdgesAndHeadingsInDegrees() {
		setting("username", "fleet");
		setting("passwd", "fleet123");
		// The fleet account has eleven vehicles.
		GoogleMap map = openTab3(11);
		// The marker is rotated by the heading in degrees, here 22.
		assertEquals(22, marker(map, "301-NNE").getRotation(), 0);
		// Headings near the sector edges: 301-NNE at 22° still reads as north.
		String[][] expected = { { "301-NNE", "方向：北" }, { "302-NEE", "方向：東北" }, { "303-NWW", "方向：西北" },
				{ "304-NNW", "方向：北" } };
		for (String[] vehicle : expected) {
			map.clickMarker(marker(map, vehicle[0]));
			// The newline makes the direction match as a whole word.
			assertTrue(vehicle[0], infoWindow(mapFragment()).contains(vehicle[1] + "\n"));
		}

		ActivityController<ActivityThirdFullMap> controller = Robolectric.buildActivity(ActivityThirdFullMap.class).setup();
		GoogleMap activityMap = ((MapFragment) controller.get().getFragmentManager().findFragmentById(R.id.fragmentThirdMap)).getMap();
		waitFor("the activity's markers", () -> activityMap.getMarkers().size() == 11);
		// The activity's map rotates markers the same way as the tab.
		assertEquals(22, marker(activityMap, "301-NNE").getRotation(), 0);
		controller.pause().stop().destroy();
	}

	@Test
	public void activityCountsDownInItsTitleAgainAfterAPauseAndServesItsMenu() throws InterruptedException {
		setting("username", "demo");
		setting("passwd", "demo");
		ActivityController<ActivityThirdFullMap> controller = Robolectric.buildActivity(ActivityThirdFullMap.class).setup();
		Activity activity = controller.get();
		MapFragment mapFragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentThirdMap);
		GoogleMap map = mapFragment.getMap();
		waitFor("the markers", () -> map.getMarkers().size() == 3);
		// The activity counts down in its own title, in the form 倒數:N秒更新.
		waitFor("the countdown", () -> activity.getTitle().toString().matches("倒數:\\d+秒更新"));
		assertEquals(R.drawable.stop, marker(map, "123-ABC").getIcon().resourceId);
		// Paused until its refresh loop has ended, then resumed: the countdown goes on.
		controller.pause();
		// The sleep lets the refresh loop end while paused, and idle() runs what it left on the
		// main looper before the title is recorded.
		Thread.sleep(2500);
		shadowOf(activity.getMainLooper()).idle();
		String paused = activity.getTitle().toString();
		controller.resume();
		waitFor("the countdown again", () -> !activity.getTitle().toString().equals(paused));

		map.clickMarker(marker(map, "725-KLM"));
		// The activity's info window has its own layout, unlike the tab's.
		assertEquals("名稱:GPRS0003 接收時間:2026-12-16 17:45:03\n即時位置 衛星時間:2026-12-16 17:45:00\n"
				+ "時速:55公里 電壓:12.5VACC:開啟\n地址:新竹市東區光復路二段101號", infoWindow(mapFragment));

		SearchView search = (SearchView) actionView(activity, R.id.menu_third_seach);
		search.setQuery("abc", false);
		// "abc" matches only 123-ABC.
		waitFor("the search", () -> map.getMarkers().size() == 1);
		search.setQuery("", false);
		waitFor("all vehicles", () -> map.getMarkers().size() == 3);
		// 725-KLM, tapped above, gets its window again when the markers are redrawn.
		assertTrue(marker(map, "725-KLM").isInfoWindowShown());

		assertEquals(R.drawable.start, shadowOf(press(activity, R.id.menu_first_pause).getIcon()).getCreatedFromResId());
		// Each press toggles the icon between start and pause.
		assertEquals(R.drawable.pause, shadowOf(press(activity, R.id.menu_first_pause).getIcon()).getCreatedFromResId());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// Destroying the activity leaves its map's markers in place.
		assertFalse(map.getMarkers().isEmpty());
	}
}
