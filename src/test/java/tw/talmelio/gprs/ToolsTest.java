/*
 * Calls the Tools helpers directly on a bare Robolectric Activity. The first test checks the date
 * helpers, which work on 民國 year-month strings such as "11304" (year 113, month 04). It also
 * checks the online and device-name queries and bitmap scaling. The second test opens each dialog
 * helper, reads its title, message, cancelability and buttons, then presses a button and records
 * which listener ran.
 */
package tw.talmelio.gprs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.talmelio.gprs.old.R;

/** The Tools helpers that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own Activity and Tools.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final Tools tools = new Tools(activity);

	@Test
	public void monthsDatesAndPaddingFollowTheirRules() {
		// Month and day strings come out as two digits, so "7" and "007" both give "07".
		assertEquals("07", tools.formatDATE("7"));
		assertEquals("07", tools.formatDATE("007"));
		assertEquals("12", tools.formatDATE(12));
		// Subtracting 4 months from 113/04 borrows a year: 112/12.
		assertEquals("11212", tools.月份相減(113, 4, 4));
		assertEquals("11211", tools.月份相減(113, 1, 2));
		assertEquals("11302", tools.月份相減(113, 4, 2));
		// Year 113 is 2024 (113 + 1911); in the next line, offset 1 on 113/12 rolls over to
		// January 2025.
		assertEquals("2024-04-01", tools.民國轉西元開始("11304", 0));
		assertEquals("2025-01-01", tools.民國轉西元開始("11312", 1));
		assertEquals("2024-04-30", tools.民國轉西元結束("11304", 0));
		// The end of February in 2024, a leap year, is the 29th.
		assertEquals("2024-02-29", tools.民國轉西元結束("11302", 0));

		String[] months = tools.回傳最近3期開獎月();
		assertEquals(3, months.length);
		for (int i = 1; i < 3; i++) {
			// Converting to year × 12 + month lets the step cross a year, e.g. 11312 → 11402 is
			// 1368 → 1370.
			int previous = Integer.parseInt(months[i - 1].substring(0, 3)) * 12 + Integer.parseInt(months[i - 1].substring(3));
			assertEquals(previous + 2, Integer.parseInt(months[i].substring(0, 3)) * 12 + Integer.parseInt(months[i].substring(3)));
			// Only the second and third months are checked for being even.
			assertEquals(0, Integer.parseInt(months[i].substring(3)) % 2);
		}

		assertTrue(tools.isOnline());
		assertFalse(tools.getDeviceName().isEmpty());
		// Scaling 200×100 to 100×100 does not keep the aspect ratio.
		Bitmap scaled = Tools.scale(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), 100, 100);
		assertEquals(100, scaled.getWidth());
		assertEquals(100, scaled.getHeight());
		assertEquals(24, tools.bitmap(R.drawable.normal).getWidth());
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the posted click handling and dismissal before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dialogsAreTitledAndCancelableAsTheirCommentsSay() {
		List<String> pressed = new ArrayList<String>();
		DialogInterface.OnClickListener listener = (dialog, which) -> pressed.add("listener");

		// The one-argument form is titled 訊息 and cannot be cancelled.
		tools.dialogNotExit("a");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("訊息", shadowOf(dialog).getTitle().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());

		// With a listener, the same helper's dialog can be cancelled.
		tools.dialogNotExit("b", listener);
		shadowOf(Looper.getMainLooper()).idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).isCancelable());
		press(dialog, DialogInterface.BUTTON_POSITIVE);

		tools.dialogHaveExit("c", listener);
		shadowOf(Looper.getMainLooper()).idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("c", shadowOf(dialog).getMessage().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The two listener calls come from the second and third dialogs.
		assertArrayEquals(new String[] { "listener", "listener" }, pressed.toArray());

		tools.dialog問答視窗("d", "好", "不要", (d, w) -> pressed.add("ok"), (d, w) -> pressed.add("cancel"));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The second label ends up on the positive button, and the first callback runs from the
		// negative one.
		assertEquals("不要", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("ok", pressed.get(2));
	}
}
