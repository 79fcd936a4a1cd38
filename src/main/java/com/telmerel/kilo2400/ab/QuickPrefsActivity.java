package com.telmerel.kilo2400.ab;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.telmerel.kilo2400.ab.bulletlibrary.BulletLibrary;

public class QuickPrefsActivity extends PreferenceActivity
    {
    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
		
		PreferenceScreen		preferenceScreen	= getPreferenceScreen();
		Preference				pref				= findPreference("software_version");
		
		if (pref != null)
			{
			// Leaves the summary alone if the XML has no software_version key.
			pref.setSummary("Build " + getVersionCode());
			}
		
		// Added after the XML entries and made non-selectable, so it only displays library
		// information and never opens an edit dialog.
		final EditTextPreference databasePreference 	= new EditTextPreference(this);

		databasePreference.setTitle("Ballistics Database");
		databasePreference.setSummary(String.format("Version: %d - Copyright %s",
													BulletLibrary.getInstance().getVersion(),
													BulletLibrary.getInstance().getCopyright()));
		databasePreference.setSelectable(false);
		databasePreference.setEnabled(true);
		preferenceScreen.addPreference(databasePreference);

        // Assumes the XML defines calButton; the listener is attached without a null check.
        final Preference cal = findPreference("calButton");
        cal.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
            @Override
            public boolean onPreferenceClick(Preference preference)
                {
                Intent calIntent = new Intent(QuickPrefsActivity.this, CompassCal.class);
                startActivity(calIntent);

                return true;
                }
            });

        }

    // Gets the version code from the package info to display in the preferences screen
    public String getVersionCode()
        {
        // Returns "0" when the package lookup fails.
        int versionCode = 0;

        try
            {
            String pkgName = this.getPackageName();
            versionCode = this.getPackageManager().getPackageInfo(pkgName, 0).versionCode;
            }
        catch (PackageManager.NameNotFoundException e) { }

        return Integer.toString(versionCode);
        }
    }
