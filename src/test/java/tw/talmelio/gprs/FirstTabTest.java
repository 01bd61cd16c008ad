/*
 * Tests tab 1's live list: its rows and icons, the sort and speed-limit settings, the search, the
 * pause button, and the page sheet that the list title opens. Each test stores its preferences
 * before launch(), and the helpers read rows through the adapter's getView, so a row can be
 * checked without being on screen. waitForRows polls until the adapter holds the expected count,
 * because the rows arrive from the server asynchronously. The pause state is read from the static
 * FragmentFirstList.isPause.
 */
package tw.talmelio.gprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import tw.talmelio.gprs.fragment.FragmentFirstList;
import tw.talmelio.gprs.old.R;

/** Tab 1: the live vehicle list, its search, pause and page sheet. */
public class FirstTabTest extends ReplacementTest {

	ListView list() {
		return (ListView) main.get().findViewById(R.id.fragmentFirstListView);
	}

	String row(int position) {
		return texts(rowView(list(), position));
	}

	int icon(int position) {
		return image(rowView(list(), position), R.id.list_first_image);
	}

	void waitForRows(int count) {
		// Checks for null first because the list view may not exist yet right after launch.
		waitFor(count + " rows", () -> list() != null && list().getAdapter().getCount() == count);
	}

	@Test
	public void listsEveryVehicleWithItsDetailsInIdOrder() {
		launch();
		waitForRows(3);
		TextView title = (TextView) main.get().findViewById(R.id.fragmentFirstListViewTitle);
		// The title gives the vehicle count and the page; the action bar shows a countdown in
		// whole seconds.
		assertEquals("3筆 第1頁", title.getText().toString());
		assertTrue(main.get().getActionBar().getTitle().toString().matches("\\d+秒"));

		// With the default sort the rows follow id order; the third row is checked with contains
		// because its text goes on past the temperature.
		assertEquals("725-KLM \n即時位置 \n\n2026-12-16 17:45:03\n車速:55公里 \nACC:開啟\n電壓:12.5V \nGPS供電 \n\n新竹市東區光復路二段101號\n", row(0));
		assertEquals("123-ABC \n最後位置 \n\n2026-12-16 16:32:10\n車速:0公里 \nACC:熄火\n電壓:23.8V \nGPS超省電 \n\n新竹縣竹北市光明六路10號\n", row(1));
		assertTrue(row(2), row(2).contains("456-XYZ \n即時位置 \n\n2026-12-16 10:05:02\n車速:120公里 \nACC:開啟\n電壓:13.1V \nGPS省電 \n 溫度:4℃"));
		// With the default limit the icons are normal at 55 km/h, stop at 0 km/h and over at 120
		// km/h.
		assertEquals(R.drawable.normal, icon(0));
		assertEquals(R.drawable.stop, icon(1));
		assertEquals(R.drawable.over, icon(2));
	}

	@Test
	public void settingsSortByPlateAndLowerTheSpeedLimit() {
		// Sorting by plate orders the rows 123, 456, 725, and a limit of 50 now puts 725-KLM, at
		// 55 km/h, over.
		setting("sort", "車牌");
		setting("speed", "50");
		launch();
		waitForRows(3);
		assertTrue(row(0).startsWith("123-ABC"));
		assertTrue(row(1).startsWith("456-XYZ"));
		assertTrue(row(2).startsWith("725-KLM"));
		assertEquals(R.drawable.stop, icon(0));
		assertEquals(R.drawable.over, icon(2));
	}

	@Test
	public void searchFiltersByNameAndPausesUntilEverythingShowsAgain() {
		launch();
		waitForRows(3);
		SearchView search = (SearchView) shadowOf(main.get()).getOptionsMenu().findItem(R.id.menu_first_search).getActionView();
		// A query sent with submit false still filters, and the lower-case "xyz" matches 456-XYZ;
		// filtering also sets the pause and the paused title.
		search.setQuery("xyz", false);
		waitForRows(1);
		assertTrue(FragmentFirstList.isPause);
		assertTrue(row(0).startsWith("456-XYZ"));
		waitFor("the paused title", () -> "暫停中...".equals(main.get().getActionBar().getTitle()));

		// An empty query brings back all three rows and clears the pause, so the countdown runs
		// again.
		search.setQuery("", false);
		waitForRows(3);
		assertFalse(FragmentFirstList.isPause);
		waitFor("the countdown", () -> main.get().getActionBar().getTitle().toString().endsWith("秒"));
	}

	@Test
	public void pauseButtonTogglesThePauseAndItsIcon() {
		launch();
		waitForRows(3);
		// Each press flips isPause and returns the item, whose icon then shows start while paused
		// and pause while running.
		assertEquals(R.drawable.start, shadowOf(press(R.id.menu_first_pause).getIcon()).getCreatedFromResId());
		assertTrue(FragmentFirstList.isPause);
		waitFor("the paused title", () -> "暫停中...".equals(main.get().getActionBar().getTitle()));
		assertEquals(R.drawable.pause, shadowOf(press(R.id.menu_first_pause).getIcon()).getCreatedFromResId());
		assertFalse(FragmentFirstList.isPause);
	}

	@Test
	public void anAccountWithSymbolsInItsPasswordSortsAOneCharacterNameByPlateAndOpensItsMap() {
		setting("username", "tom");
		// The password holds & and +, which a URL query would split on or turn into a space if
		// sent unescaped.
		setting("passwd", "t&m+2026");
		setting("sort", "車牌");
		launch();
		waitForRows(2);
		// Sorted by plate, the one-character name 7 comes first; matching "7 \n" rules out a
		// longer name that only begins with 7.
		assertTrue(row(0).startsWith("7 \n"));
		assertTrue(row(1).startsWith("521-TOM"));
		list().performItemClick(null, 0, 0);
		// The detail's first line is the vehicle's name, so this shows the tap opened that
		// vehicle's map.
		waitFor("its detail", () -> main.get().findViewById(R.id.detail_text) != null
				&& ((TextView) main.get().findViewById(R.id.detail_text)).getText().toString().startsWith("7\n"));
	}

	private Dialog openSheetAndPress(int button) {
		// Tapping the list title opens the sheet, and pressing any of its buttons must close it.
		main.get().findViewById(R.id.fragmentFirstListViewTitle).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		sheet.findViewById(button).performClick();
		assertFalse(sheet.isShowing());
		return sheet;
	}

	/** Presses a sheet button and waits for the refresh that it starts. */
	private void pressAndWaitForRefresh(int button) {
		// Clearing the title stops the countdown shown before the press from satisfying the wait;
		// the refresh sets it to exactly 0 or 30 seconds.
		main.get().getActionBar().setTitle("");
		openSheetAndPress(button);
		waitFor("a refresh", () -> main.get().getActionBar().getTitle().toString().matches("0秒|30秒"));
	}

	@Test
	public void pageSheetShowsEachPageOfTheSortedVehiclesWithinItsBounds() {
		// This account has eleven vehicles, so page 1 holds ten and page 2 holds one; currpage is
		// stored as an int, so the app starts on page 2.
		setting("username", "fleet");
		setting("passwd", "fleet123");
		android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
				.edit().putInt("currpage", 2).commit();
		launch();
		waitForRows(1);
		TextView title = (TextView) main.get().findViewById(R.id.fragmentFirstListViewTitle);
		assertEquals("11筆 第2頁", title.getText().toString());
		assertTrue(row(0).startsWith("311-FLT"));

		// On the last page this button keeps the page and its single row, even though it starts a
		// refresh.
		pressAndWaitForRefresh(R.id.first_actionsheet_2);
		assertEquals("11筆 第2頁", title.getText().toString());
		assertEquals(1, list().getAdapter().getCount());

		// This button moves to page 1 with ten rows, and pressing it again on page 1 keeps page 1.
		openSheetAndPress(R.id.first_actionsheet_1);
		waitForRows(10);
		assertEquals("11筆 第1頁", title.getText().toString());
		assertTrue(row(0).startsWith("301-NNE"));
		pressAndWaitForRefresh(R.id.first_actionsheet_1);
		assertEquals("11筆 第1頁", title.getText().toString());

		// This button opens a page chooser with one entry per page, two for eleven vehicles;
		// choosing the second and pressing OK returns to the one-row page.
		openSheetAndPress(R.id.first_actionsheet_0);
		Dialog pages = ShadowDialog.getLatestDialog();
		Spinner spinner = (Spinner) pages.findViewById(R.id.first_choice_paging_spinner);
		assertEquals(2, spinner.getCount());
		spinner.setSelection(1);
		pages.findViewById(R.id.first_choice_paging_ok).performClick();
		assertFalse(pages.isShowing());
		waitForRows(1);
		// The last button is checked only for opening and closing the sheet.
		openSheetAndPress(R.id.first_actionsheet_3);
	}
}
