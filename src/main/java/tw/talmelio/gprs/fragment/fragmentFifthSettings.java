/*
 * Provides the settings screen built from pref_general. It shows each preference's current value
 * as its summary and keeps that summary in step as values change. The password summary is always
 * masked, and the appVersion and model entries are disabled so they only display the app version
 * string and the device name from Tools.
 */
package tw.talmelio.gprs.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;

import tw.talmelio.gprs.Tools;
import tw.talmelio.gprs.old.R;

public class fragmentFifthSettings extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    EditTextPreference			editTextPreference;
    EditTextPreference			secondEditTextPreference;
    ListPreference				listPreference;
    MultiSelectListPreference	ringtonePreference;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the page5 menu items to the options menu.
        inflater.inflate(R.menu.page5, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set標題狀態();
        // Must run before the findPreference calls, which return preferences declared in this
        // resource. Each key used below must exist there, or the cast result is null.
        addPreferencesFromResource(R.xml.pref_general);

        EditTextPreference username = (EditTextPreference) findPreference("username");
        username.setOnPreferenceChangeListener(this);
        username.setSummary(username.getText());

        EditTextPreference passwd = (EditTextPreference) findPreference("passwd");
        passwd.setOnPreferenceChangeListener(this);
        // Shows a fixed mask rather than the stored password.
        passwd.setSummary("****");

        EditTextPreference speed = (EditTextPreference) findPreference("speed");
        speed.setOnPreferenceChangeListener(this);
        speed.setSummary(speed.getText());

        ListPreference sort = (ListPreference) findPreference("sort");
        sort.setOnPreferenceChangeListener(this);
        // For a ListPreference, the summary shows the stored value instead of its display entry.
        sort.setSummary(sort.getValue());

        ListPreference time = (ListPreference) findPreference("time");
        time.setOnPreferenceChangeListener(this);
        time.setSummary(time.getValue());

        EditTextPreference appVersion = (EditTextPreference) findPreference("appVersion");
        appVersion.setOnPreferenceChangeListener(this);
        appVersion.setSummary(getResources().getString(R.string.app_version));
        appVersion.setEnabled(false);

        EditTextPreference model =  (EditTextPreference) findPreference("model");
        Tools tools = new Tools(getActivity());
        model.setSummary(tools.getDeviceName());
        model.setEnabled(false);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals("username"))
            preference.setSummary(newValue.toString());
        else if (preference.getKey().equals("passwd"))
            preference.setSummary("****");
        else if (preference.getKey().equals("time"))
            preference.setSummary(newValue.toString());
        else if (preference.getKey().equals("speed"))
            preference.setSummary(newValue.toString());
        else if (preference.getKey().equals("sort"))
            preference.setSummary(newValue.toString());
        else if (preference.getKey().equals("maptype"))
            preference.setSummary(newValue.toString());

        return true;
    }

    private void set標題狀態() {
        ActionBar abar = getActivity().getActionBar();
        abar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO);
        abar.setDisplayHomeAsUpEnabled(false);
        abar.setDisplayUseLogoEnabled(false);
        abar.setDisplayShowTitleEnabled(true);
        abar.setDisplayShowHomeEnabled(false);
        abar.setTitle("設定");
        abar.show();
    }
}
