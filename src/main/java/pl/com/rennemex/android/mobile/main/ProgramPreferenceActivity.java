/*
 * Shows the settings screen: the activity adds ProgramPreferenceFragment to its content once, and
 * the fragment loads the preference XML, shows each text setting's value as its summary, and keeps
 * the interface system list in step with an int stored under the same key.
 */
package pl.com.rennemex.android.mobile.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.integration.DataStreamingSettings;

/**
 * The settings screen: res/xml/preferences.xml over the default shared preferences, which is what
 * Android.storage reads.
 */
public class ProgramPreferenceActivity extends AppCompatActivity
{
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A restored activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, new ProgramPreferenceFragment()).commit();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// Up goes to the parent activity declared for this screen, not just back.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static class ProgramPreferenceFragment extends PreferenceFragment
	{
		@Override public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);

			// Must follow addPreferencesFromResource, since only then does the screen hold the
			// preferences to walk.
			showTextSummaries(getPreferenceScreen());

			// The interface system is read with getInt, so the list's string is stored as an int.
			final String interfaceSystemKey = getString(R.string.interface_system_key);
			final ListPreference interfaceSystem = (ListPreference) findPreference(interfaceSystemKey);
			final SharedPreferences storage = Android.storage(getActivity());
			// Seeds the list from the stored int, or INTERFACE_DGCS_SYSTEM when none is stored, so
			// it opens on the current choice; a stored 2 becomes the list value "2".
			interfaceSystem.setValue(Integer.toString(storage.getInt(interfaceSystemKey, DataStreamingSettings.INTERFACE_DGCS_SYSTEM)));
			interfaceSystem.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// The entry value arrives as a String and is parsed here, so every entry value
					// of this list in the XML must be a whole number.
					storage.edit().putInt(interfaceSystemKey, Integer.parseInt((String) newValue)).apply();
					return true;
				}
			});
		}

		/**
		 * Each text setting shows its value as the summary, except the FTP password.
		 */
		private void showTextSummaries(PreferenceGroup group)
		{
			final String passwordKey = getString(R.string.ftp_password_key);
			// Recurses into categories and nested screens, so text settings at any depth get a
			// summary.
			for (int i = 0; i < group.getPreferenceCount(); i++)
			{
				Preference preference = group.getPreference(i);
				if (preference instanceof PreferenceGroup)
					showTextSummaries((PreferenceGroup) preference);
				else if (preference instanceof EditTextPreference && !passwordKey.equals(preference.getKey()))
				{
					preference.setSummary(((EditTextPreference) preference).getText());
					preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
					{
						@Override public boolean onPreferenceChange(Preference preference, Object newValue)
						{
							// Returning true accepts the change, and the summary follows the new
							// value.
							preference.setSummary((String) newValue);
							return true;
						}
					});
				}
			}
		}
	}
}
