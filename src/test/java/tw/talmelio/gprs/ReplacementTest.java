package tw.talmelio.gprs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.BindException;
import java.net.URI;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import replacement.TrackingServer;

/**
 * Base of the screens' tests: starts the tracking-server replacement (stubs/) on the address that
 * the build gives gprs.server, launches MainActivity and lets the host's loop run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReplacementTest {
	private static boolean started;
	protected ActivityController<MainActivity> main;

	@BeforeClass
	public static void startReplacement() throws Exception {
		if (started)
			return;
		try {
			TrackingServer.start(URI.create(RESTful.server()).getPort(), Paths.get(System.getProperty("gprs.data")));
		} catch (BindException alreadyRunning) {
		}
		started = true;
	}

	/** Stores settings as the settings screen would, before the app starts. */
	protected static void setting(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(key, value).commit();
	}

	protected MainActivity launch() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		return main.get();
	}

	@After
	public void close() {
		if (main != null)
			main.pause().stop().destroy();
	}

	/** The fragment in MainActivity's content frame. */
	protected android.app.Fragment shown() {
		main.get().getFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		return main.get().getFragmentManager().findFragmentById(tw.talmelio.gprs.old.R.id.content_frame);
	}

	/** Presses an item of the action bar's menu, as a user does. */
	protected android.view.MenuItem press(int id) {
		return press(main.get(), id);
	}

	protected static android.view.MenuItem press(android.app.Activity activity, int id) {
		android.view.MenuItem item = menu(activity).findItem(id);
		activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
		return item;
	}

	/** The action view of an item of the activity's action bar menu. */
	protected static View actionView(android.app.Activity activity, int id) {
		return menu(activity).findItem(id).getActionView();
	}

	/** The action bar's menu, made as the host makes it where the activity keeps it from Robolectric. */
	protected static android.view.Menu menu(android.app.Activity activity) {
		android.view.Menu menu = shadowOf(activity).getOptionsMenu();
		if (menu == null) {
			menu = new org.robolectric.fakes.RoboMenu(activity);
			activity.onCreateOptionsMenu(menu);
		}
		return menu;
	}

	/** Runs the main loop, its clock going on, until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view that the list's own adapter gives for a row. */
	public static View rowView(android.widget.ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The drawable resource that the ImageView with that id in the row shows. */
	public static int image(View row, int id) {
		return shadowOf(((android.widget.ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The texts of all TextViews under view, one a line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(texts(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}
}
