/*
 * Drives the vehicle chooser tab under Robolectric with account and sort settings stored first.
 * The first two tests wait for the list to fill, read each row's text in order and, in the first,
 * tap a row to reach a fragmentFirstMap for that vehicle. The third test counts log entries under
 * the 畫面二 tag to measure how often a refused login is retried, both while the tab is shown and
 * after the first tab replaces it.
 */
package tw.talmelio.gprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import tw.talmelio.gprs.fragment.fragmentFirstMap;
import tw.talmelio.gprs.old.R;

/** Tab 2: the vehicle chooser. */
public class SecondTabTest extends ReplacementTest {

	@Test
	public void listsTheVehiclesByPlateAndOpensTheChosenOnesLiveMap() {
		setting("username", "demo");
		setting("passwd", "demo");
		setting("sort", "車牌");
		launch().findViewById(R.id.main_second).performClick();
		shown();
		ListView list = (ListView) main.get().findViewById(R.id.fragmentFourthListDetailView);
		// The demo account has three vehicles; waitFor keeps polling until the adapter exists and
		// holds all three.
		waitFor("the vehicles", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// Rows follow plate order (123, 456, 725) while their codes run 0007, 0012, 0003, so the
		// list is not in code order.
		assertEquals("123-ABC\nGPRS0007\n", texts(rowView(list, 0)));
		assertEquals("456-XYZ\nGPRS0012\n", texts(rowView(list, 1)));
		assertEquals("725-KLM\nGPRS0003\n", texts(rowView(list, 2)));

		// Position 1 is the 456-XYZ row, whose code GPRS0012 becomes the "0012" id argument below.
		list.performItemClick(null, 1, 1);
		assertTrue(shown() instanceof fragmentFirstMap);
		assertEquals("0012", shown().getArguments().getString("id"));
		waitFor("its detail", () -> ((android.widget.TextView) main.get().findViewById(R.id.detail_text)).getText()
				.toString().startsWith("456-XYZ"));
	}

	@Test
	public void anAccountWithSymbolsInItsPasswordListsAOneCharacterNameByPlate() {
		setting("username", "tom");
		// The & and + in this password must still get a successful answer and this account's two
		// vehicles.
		setting("passwd", "t&m+2026");
		setting("sort", "車牌");
		launch().findViewById(R.id.main_second).performClick();
		shown();
		ListView list = (ListView) main.get().findViewById(R.id.fragmentFourthListDetailView);
		waitFor("the vehicles", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// The one-character name 7 comes ahead of 521-TOM, so the plate order is not plain
		// character order, which would put 5 before 7.
		assertEquals("7\nSHOP0022\n", texts(rowView(list, 0)));
		assertEquals("521-TOM\nSHOP0021\n", texts(rowView(list, 1)));
	}

	@Test
	public void aRefusedAccountIsAskedAgainOnceASecondUntilTheTabIsLeft() throws InterruptedException {
		setting("username", "demo");
		setting("passwd", "wrong");
		launch().findViewById(R.id.main_second).performClick();
		shown();
		waitFor("the refusal", () -> !ShadowLog.getLogsForTag("畫面二").isEmpty());
		int before = ShadowLog.getLogsForTag("畫面二").size();
		// At one request a second, three seconds give about three entries; the 2 to 4 range allows
		// for timing.
		Thread.sleep(3000);
		int asked = ShadowLog.getLogsForTag("畫面二").size() - before;
		assertTrue(asked + " requests in 3 s", asked >= 2 && asked <= 4);

		main.get().findViewById(R.id.main_first).performClick();
		shown();
		// This wait lets a request already under way log before the count is taken.
		Thread.sleep(1500);
		int left = ShadowLog.getLogsForTag("畫面二").size();
		Thread.sleep(2000);
		assertEquals(left, ShadowLog.getLogsForTag("畫面二").size());
	}
}
