/*
 * Opens the settings tab and checks each preference's summary and which entries are disabled. It
 * then applies new values through change(), which does what a preference dialog does on OK.
 * Finally it switches to the first tab to check that the list and title follow the new speed and
 * time values.
 */
package tw.talmelio.gprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import org.junit.Test;

import tw.talmelio.gprs.old.R;

/** Tab 5: the settings, and what tab 1 reads of them. */
public class SettingsTest extends ReplacementTest {

	/** What a preference's dialog does on OK: asks its listener, then stores the value. */
	static void change(android.preference.Preference preference, String value) {
		// The listener's answer decides whether the value is stored: on false the preference keeps
		// its old value. A preference with no listener makes this line throw a
		// NullPointerException.
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
			// Only list and text preferences are handled; any other kind fails the cast below.
			if (preference instanceof ListPreference)
				((ListPreference) preference).setValue(value);
			else
				((EditTextPreference) preference).setText(value);
		}
	}

	@Test
	public void settingsShowTheirValuesAndAChangeReachesTheList() {
		launch().findViewById(R.id.main_fifth).performClick();
		PreferenceFragment settings = (PreferenceFragment) shown();
		EditTextPreference username = (EditTextPreference) settings.findPreference("username");
		EditTextPreference passwd = (EditTextPreference) settings.findPreference("passwd");
		EditTextPreference speed = (EditTextPreference) settings.findPreference("speed");
		ListPreference sort = (ListPreference) settings.findPreference("sort");
		ListPreference time = (ListPreference) settings.findPreference("time");
		assertEquals("demo", username.getSummary());
		// The password is masked rather than shown.
		assertEquals("****", passwd.getSummary());
		assertEquals("105", speed.getSummary());
		assertEquals("內碼", sort.getSummary());
		assertEquals("30", time.getSummary());
		// Version and model are shown for reading only, so both are disabled.
		assertEquals("1.0", settings.findPreference("appVersion").getSummary());
		assertFalse(settings.findPreference("appVersion").isEnabled());
		assertEquals(new Tools(main.get()).getDeviceName(), settings.findPreference("model").getSummary());
		assertFalse(settings.findPreference("model").isEnabled());

		change(passwd, "secret");
		change(speed, "50");
		change(sort, "車牌");
		change(time, "10");
		// After "secret", six characters, the mask is still four asterisks, so its length does not
		// follow the password's.
		assertEquals("****", passwd.getSummary());
		assertEquals("50", speed.getSummary());
		assertEquals("車牌", sort.getSummary());
		assertEquals("10", time.getSummary());
		// The password goes back to demo so that the first tab's login below succeeds.
		change(passwd, "demo");

		main.get().findViewById(R.id.main_first).performClick();
		shown();
		ListView list = (ListView) main.get().findViewById(R.id.fragmentFirstListView);
		waitFor("the list", () -> list.getAdapter().getCount() == 3);
		// With time set to 10, the title counts down from at most 10, so any of 0 to 10 followed
		// by 秒 passes.
		assertTrue(main.get().getActionBar().getTitle().toString().matches("([0-9]|10)秒"));
		android.view.View last = rowView(list, 2);
		assertTrue(texts(last).startsWith("725-KLM"));
		// In ThirdMapTest's info window 725-KLM runs at 55 km/h, above the new limit of 50, so its
		// row shows the over icon.
		assertEquals(R.drawable.over, image(last, R.id.list_first_image));
	}
}
