/*
 * Shows the preference screen defined in main_preference. A static helper lets any context open a
 * system chooser that shares the app's share text as plain text.
 */
package org.brilero.dimmer.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import org.brilero.dimmer.R;

/**
 * Writes the default shared preferences, which DimmerPreferences_ reads.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.main_preference);
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text));

        // The chooser asks the user to pick a target each time, under the title
        // share_dialog_title. SettingsTest checks both this title and the wrapped send intent.
        context.startActivity(Intent.createChooser(intent,
                context.getString(R.string.share_dialog_title)));
    }
}
