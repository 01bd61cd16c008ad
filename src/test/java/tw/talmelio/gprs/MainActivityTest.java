/*
 * Tests MainActivity's bottom bar and first-run check: each button must show its tab's fragment in
 * the content frame and take the selected colour away from the first button, and the activity
 * keeps portrait orientation and the screen on. A stored username that marks a first run must show
 * a dialog that cannot be cancelled and leads to the settings tab; with a real account no dialog
 * appears.
 */
package tw.talmelio.gprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.talmelio.gprs.fragment.FragmentFirstList;
import tw.talmelio.gprs.fragment.FragmentFourthListDetail;
import tw.talmelio.gprs.fragment.FragmentSecondList;
import tw.talmelio.gprs.fragment.fragmentFifthSettings;
import tw.talmelio.gprs.fragment.fragmentThirdFullMap;
import tw.talmelio.gprs.old.R;

public class MainActivityTest extends ReplacementTest {

	/**
	 * Runs pending transactions first, since a button click only queues the fragment change.
	 */
	private Fragment shown(MainActivity activity) {
		activity.getFragmentManager().executePendingTransactions();
		return activity.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Reads the button's background colour, where 0 means the button is not selected.
	 */
	private int background(MainActivity activity, int id) {
		return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void startsOnTheFirstTabAndEachButtonOpensItsTab() {
		MainActivity activity = launch();
		int selected = activity.getColor(R.color.activity_bar_button_selected);
		assertTrue(shown(activity) instanceof FragmentFirstList);
		assertEquals(selected, background(activity, R.id.main_first));
		assertEquals(0, background(activity, R.id.main_second));

		int[] buttons = { R.id.main_second, R.id.main_third, R.id.main_fourth, R.id.main_fifth };
		Class<?>[] tabs = { FragmentSecondList.class, fragmentThirdFullMap.class, FragmentFourthListDetail.class,
				fragmentFifthSettings.class };
		// Each button shows its own fragment and takes the selected colour, and the first button
		// loses it.
		for (int i = 0; i < buttons.length; i++) {
			View button = activity.findViewById(buttons[i]);
			button.performClick();
			assertEquals(tabs[i], shown(activity).getClass());
			assertEquals(selected, background(activity, buttons[i]));
			assertEquals(0, background(activity, R.id.main_first));
		}
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags
				& android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// Draining the loop runs the work that the clicks queued before teardown.
		shadowOf(activity.getMainLooper()).idle();
	}

	@Test
	public void firstRunDialogShowsOnlyWhenTheStoredAccountIsNoneAndLeadsToTheSettings() {
		setting("username", "無");
		launch();
		shadowOf(main.get().getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("首次執行! 跳至設定畫面", shadowOf(dialog).getMessage().toString());
		assertEquals("訊息", shadowOf(dialog).getTitle().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		// The positive button opens the settings tab and moves the selected colour to its button.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(shown() instanceof fragmentFifthSettings);
		assertEquals(main.get().getColor(R.color.activity_bar_button_selected), background(main.get(), R.id.main_fifth));
		assertEquals(0, background(main.get(), R.id.main_first));
		close();

		// close() ends the first activity, and reset() clears the latest dialog, so the null check
		// sees only the second launch.
		ShadowAlertDialog.reset();
		setting("username", "demo");
		launch();
		shadowOf(main.get().getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
