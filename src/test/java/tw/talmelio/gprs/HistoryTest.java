/*
 * Tests tab 4's history: the vehicle chooser, the date choice, and the chosen day's track shown on
 * a map or as a list. chooseVehicle stores the account, launches the app, opens tab 4 and taps a
 * vehicle to reach the date choice. choose then sets the day and the hour range and presses the
 * map or list menu item, and filter turns on the ACC and speed filter the way the switches and
 * seek bar do. Other tests cover a day with no records and a failed download, both of which must
 * lead back to the date choice for the same vehicle.
 */
package tw.talmelio.gprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tw.talmelio.gprs.fragment.FourthHistoryList;
import tw.talmelio.gprs.fragment.FragmentFourthChoiceDate;
import tw.talmelio.gprs.fragment.FragmentFourthFullMap;
import tw.talmelio.gprs.fragment.FragmentFourthList;
import tw.talmelio.gprs.fragment.FragmentFourthListDetail;
import tw.talmelio.gprs.old.R;

/** Tab 4: the vehicle chooser, the date choice, the track on a map and as a list. */
public class HistoryTest extends ReplacementTest {

	<T extends View> T view(int id) {
		// The generic findViewById return lets callers assign the view to its own type without a
		// cast.
		return main.get().findViewById(id);
	}

	/** Tab 4, then a tap on the vehicle at position in the chooser (id order). */
	void chooseVehicle(int position) {
		// The default account has three vehicles.
		chooseVehicle("demo", "demo", 3, position);
	}

	/** Tab 4 signed in with the account, which has that many vehicles, then a tap on the one at position. */
	void chooseVehicle(String username, String passwd, int vehicles, int position) {
		setting("username", username);
		setting("passwd", passwd);
		// The fourth bar button opens tab 4, and shown() runs the pending transaction so the
		// chooser's list exists before it is looked up.
		launch().findViewById(R.id.main_fourth).performClick();
		shown();
		ListView list = view(R.id.fragmentFourthListDetailView);
		// The adapter is null until the vehicles have loaded.
		waitFor("the vehicles", () -> list.getAdapter() != null && list.getAdapter().getCount() == vehicles);
		list.performItemClick(null, position, position);
		assertTrue(shown() instanceof FragmentFourthChoiceDate);
	}

	/** Picks the day and hours on the date choice, then its map or list item. */
	void choose(int day, int from, int to, int menuItem) {
		MaterialCalendarView calendar = view(R.id.calendarView);
		// Only the day changes between tests; the year and month stay fixed to the days that hold
		// the replacement's records.
		calendar.setSelectedDate(CalendarDay.from(2026, 11, day));
		((SeekBar) view(R.id.fragmentFourthChoiceDateSeek1)).setProgress(from);
		((SeekBar) view(R.id.fragmentFourthChoiceDateSeek2)).setProgress(to);
		// Calling shown() after the press puts the map or list fragment in place before the caller
		// looks at it.
		press(menuItem);
		shown();
	}

	/** Turns the date choice's filter on with its ACC switch and speed threshold, as a user does. */
	void filter(boolean accOn, int speed) {
		((Switch) view(R.id.fragmentFourthChoiceDateSwitch1)).setChecked(true);
		((Switch) view(R.id.fragmentFourthChoiceDateSwitch2)).setChecked(accOn);
		((SeekBar) view(R.id.fragmentFourthChoiceDateSeek3)).setProgress(speed);
	}

	GoogleMap map() {
		MapFragment fragment = (MapFragment) main.get().getFragmentManager()
				.findFragmentById(R.id.fragment_fourth_full_map_content);
		// Returns null when the map screen is not shown, so a wait can poll before the fragment
		// exists.
		return fragment == null ? null : fragment.getMap();
	}

	@Test
	public void chooserListsTheVehiclesAndItsHomeLeadsBackThroughTheHistoryEntry() {
		chooseVehicle(0);
		// In id order the first vehicle has the id "0003", which the date choice receives as an
		// argument.
		assertEquals("0003", shown().getArguments().getString("id"));
		// Home from the date choice returns to the chooser, which keeps the up arrow; home again
		// leads to the history entry list, whose single row reopens the chooser.
		shadowOf(main.get()).clickMenuItem(android.R.id.home);
		shown();
		assertTrue(shown() instanceof FragmentFourthListDetail);
		assertTrue((main.get().getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(main.get()).clickMenuItem(android.R.id.home);
		assertTrue(shown() instanceof FragmentFourthList);
		ListView entries = view(R.id.fragmentFourthListView);
		// trim drops the newline that texts() adds after each TextView.
		assertEquals("歷史軌跡2", texts(rowView(entries, 0)).trim());
		entries.performItemClick(null, 0, 0);
		assertTrue(shown() instanceof FragmentFourthListDetail);
	}

	@Test
	public void dateChoiceKeepsItsControlsAndRefusesNoDate() {
		chooseVehicle(0);
		// Searching before a day is chosen only shows a toast and stays on the date choice.
		press(R.id.menu_fourth_search);
		assertEquals("請選擇時間", ShadowToast.getTextOfLatestToast());
		assertTrue(shown() instanceof FragmentFourthChoiceDate);

		((SeekBar) view(R.id.fragmentFourthChoiceDateSeek1)).setProgress(6);
		((SeekBar) view(R.id.fragmentFourthChoiceDateSeek2)).setProgress(18);
		((SeekBar) view(R.id.fragmentFourthChoiceDateSeek3)).setProgress(40);
		((Switch) view(R.id.fragmentFourthChoiceDateSwitch1)).setChecked(true);
		// The labels follow the controls as they change.
		assertEquals("從6點", ((TextView) view(R.id.fragmentFourthChoiceDateT1)).getText().toString());
		assertEquals("開啟過濾", ((Switch) view(R.id.fragmentFourthChoiceDateSwitch1)).getText().toString());
		// Going back and choosing another vehicle shows the hours, speed and filter set before,
		// while the ACC switch stays off and its label says so.
		shadowOf(main.get()).clickMenuItem(android.R.id.home);
		shown();
		ListView list = view(R.id.fragmentFourthListDetailView);
		waitFor("the vehicles", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		list.performItemClick(null, 1, 1);
		shown();
		assertEquals(6, ((SeekBar) view(R.id.fragmentFourthChoiceDateSeek1)).getProgress());
		assertEquals("到18點", ((TextView) view(R.id.fragmentFourthChoiceDateT2)).getText().toString());
		assertEquals("車速超過40公里才顯示", ((TextView) view(R.id.fragmentFourthChoiceDateT3)).getText().toString());
		assertTrue(((Switch) view(R.id.fragmentFourthChoiceDateSwitch1)).isChecked());
		assertFalse(((Switch) view(R.id.fragmentFourthChoiceDateSwitch2)).isChecked());
		assertEquals("ACC狀態:關閉才顯示", ((Switch) view(R.id.fragmentFourthChoiceDateSwitch2)).getText().toString());
	}

	@Test
	public void trackOnTheMapInTimeOrderWithRoutePlaybackHourSearchAndMapType() throws InterruptedException {
		chooseVehicle(0);
		choose(16, 8, 12, R.id.menu_fourth_search);
		assertTrue(shown() instanceof FragmentFourthFullMap);
		// The date argument is the chosen day as eight digits: year, month and day.
		assertEquals("20261216", shown().getArguments().getString("date"));
		// The track is drawn as one polygon: the four points between 8 and 12 o'clock, whose
		// latitudes rise in time order.
		waitFor("the track", () -> map() != null && map().getPolygons().size() == 1);
		GoogleMap map = map();
		List<LatLng> route = map.getPolygons().get(0).getPoints();
		double[] latitudes = { 24.8015, 24.8050, 24.8100, 24.8130 };
		assertEquals(4, route.size());
		for (int i = 0; i < latitudes.length; i++)
			assertEquals(latitudes[i], route.get(i).latitude, 1e-9);
		// The third marker is the stopped point, with speed 0 and the stop icon; the second
		// marker's rotation follows its heading.
		Marker stopped = map.getMarkers().get(2);
		assertEquals("2026-12-16 09:15:00\n時速:0", stopped.getSnippet());
		assertEquals(R.drawable.stop, stopped.getIcon().resourceId);
		assertEquals(135, map.getMarkers().get(1).getRotation(), 0);

		// During playback the icon shows pause; when it ends, the camera rests on the last point
		// and that point's info window shows its time and speed.
		MenuItem play = press(R.id.fragment_fourth_pause);
		assertEquals(R.drawable.pause, shadowOf(play.getIcon()).getCreatedFromResId());
		Marker last = map.getMarkers().get(3);
		waitFor("the playback's end", () -> shadowOf(play.getIcon()).getCreatedFromResId() == R.drawable.start);
		assertEquals(24.8130, map.getCameraPosition().target.latitude, 1e-9);
		assertTrue(last.isInfoWindowShown());
		View mapView = main.get().getFragmentManager().findFragmentById(R.id.fragment_fourth_full_map_content).getView();
		assertEquals("2026-12-16 12:00:00\n時速:27",
				((TextView) mapView.findViewById(R.id.cus_info_fourth_title)).getText().toString());

		((EditText) view(R.id.fourthFullMapStart)).setText("9");
		((EditText) view(R.id.fourthFullMapEnd)).setText("12");
		// Searching hours 9 to 12 keeps two points, and replaying them must visit only their two
		// latitudes, which are collected at each poll of the wait.
		view(R.id.fourthFullMapSearch).performClick();
		waitFor("the hours' points", () -> map.getMarkers().size() == 2);
		MenuItem replay = press(R.id.fragment_fourth_pause);
		Set<Double> visited = new HashSet<>();
		waitFor("the found points' playback", () -> {
			visited.add(map.getCameraPosition().target.latitude);
			return shadowOf(replay.getIcon()).getCreatedFromResId() == R.drawable.start;
		});
		assertEquals(Set.of(24.8100, 24.8130), visited);
		((EditText) view(R.id.fourthFullMapStart)).setText("早上");
		// A start hour that is not a number gives back all four points.
		view(R.id.fourthFullMapSearch).performClick();
		waitFor("every point", () -> map.getMarkers().size() == 4);
		MenuItem searchedWhilePlaying = press(R.id.fragment_fourth_pause);
		// The short sleep lets the playback start before the search, which must also bring it to
		// an end.
		Thread.sleep(100);
		view(R.id.fourthFullMapSearch).performClick();
		waitFor("the playback's end after a search", () -> shadowOf(searchedWhilePlaying.getIcon()).getCreatedFromResId() == R.drawable.start);

		((Spinner) actionView(main.get(), R.id.menu_fourth_spinner)).setSelection(1);
		waitFor("the satellite map", () -> map.getMapType() == GoogleMap.MAP_TYPE_HYBRID);
		shadowOf(main.get()).clickMenuItem(android.R.id.home);
		assertTrue(shown() instanceof FragmentFourthChoiceDate);
	}

	@Test
	public void anAccountWithSymbolsInItsPasswordChoosesAOneCharacterNameByPlateAndGetsItsTrack() {
		setting("sort", "車牌");
		chooseVehicle("tom", "t&m+2026", 2, 1);
		// By plate the vehicle named 7 comes first, so the second row is 521-TOM.
		assertEquals("0021", shown().getArguments().getString("id"));
		// Hours 0 to 23 cover the whole day, which holds two points for this vehicle.
		choose(16, 0, 23, R.id.menu_fourth_search);
		waitFor("the track", () -> map() != null && map().getPolygons().size() == 1);
		assertEquals(2, map().getMarkers().size());
	}

	@Test
	public void mapFilterKeepsFastPointsWithTheChosenAccStateFromTheFirstPress() {
		chooseVehicle(0);
		// With ACC on and a speed over 50, the first search keeps three of the day's points, in
		// time order.
		filter(true, 50);
		choose(16, 0, 23, R.id.menu_fourth_search);
		waitFor("the track", () -> map() != null && map().getPolygons().size() == 1);
		String[] kept = { "2026-12-16 08:00:00\n時速:55", "2026-12-16 08:30:00\n時速:77", "2026-12-16 17:45:00\n時速:55" };
		assertEquals(kept.length, map().getMarkers().size());
		for (int i = 0; i < kept.length; i++)
			assertEquals(kept[i], map().getMarkers().get(i).getSnippet());
	}

	/** The dialog that the empty and the failed download show, and where its button leads. */
	void assertDialogLeadsBack(String message) {
		// The wait needs exactly this message in the latest dialog; String.valueOf avoids a null
		// message.
		waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The positive button returns to the date choice for the same vehicle id.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shown();
		assertTrue(shown() instanceof FragmentFourthChoiceDate);
		assertEquals("0003", shown().getArguments().getString("id"));
	}

	@Test
	public void aDayWithoutRecordsOnTheMapReturnsToTheDateChoice() {
		chooseVehicle(0);
		// The replacement has no records for this day.
		choose(17, 0, 23, R.id.menu_fourth_search);
		assertDialogLeadsBack("沒有可以顯示的紀錄...");
	}

	@Test
	public void aFailedDownloadForTheListReturnsToTheDateChoice() {
		chooseVehicle(0);
		String server = System.getProperty("gprs.server");
		// Sends the download to a local port that has no replacement server on it; restoring the
		// property in finally keeps later tests in this JVM on the replacement.
		System.setProperty("gprs.server", "http://127.0.0.1:9");
		try {
			choose(16, 0, 23, R.id.menu_fourth_search_list);
			assertDialogLeadsBack("與伺服器要求歷史軌跡失敗...");
		} finally {
			System.setProperty("gprs.server", server);
		}
	}

	ListView historyList() {
		return view(R.id.listview);
	}

	String row(int position) {
		return texts(rowView(historyList(), position));
	}

	int icon(int position) {
		return image(rowView(historyList(), position), R.id.acc);
	}

	@Test
	public void trackAsAListWithHeaderSpeedsIconsAndAddresses() {
		// With a limit of 60, the points at 55, 77 and 0 km/h get the normal, over and stop icons.
		setting("speed", "60");
		chooseVehicle(0);
		choose(16, 8, 12, R.id.menu_fourth_search_list);
		assertTrue(shown() instanceof FourthHistoryList);
		// Five rows are a header plus four points; each address shows a placeholder until it has
		// been resolved, so the wait is needed before the texts are compared.
		waitFor("the rows", () -> historyList().getAdapter().getCount() == 5);
		assertEquals("地址\n時間\n時速\n車況\n", row(0));
		waitFor("the addresses", () -> !(row(1) + row(2) + row(3) + row(4)).contains("更新中"));
		assertEquals("新竹市東區光復路二段101號\n2026-12-16 08:00:00\n55\n", row(1));
		assertEquals("新竹市東區光復路一段89號\n2026-12-16 08:30:00\n77\n", row(2));
		assertEquals("新竹市北區中正路120號\n2026-12-16 12:00:00\n27\n", row(4));
		assertEquals(R.drawable.normal, icon(1));
		assertEquals(R.drawable.over, icon(2));
		assertEquals(R.drawable.stop, icon(3));
	}

	@Test
	public void listFilterKeepsOnlyStoppedPointsWhenAccOffIsChosenFromTheFirstPress() {
		chooseVehicle(0);
		// With ACC off and no speed threshold, only the stopped point is kept, so the list holds
		// the header and a single row.
		filter(false, 0);
		choose(16, 0, 23, R.id.menu_fourth_search_list);
		waitFor("the rows", () -> historyList().getAdapter().getCount() == 2);
		assertTrue(row(1).contains("2026-12-16 09:15:00\n0\n"));
	}
}
