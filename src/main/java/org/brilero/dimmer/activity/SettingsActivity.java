/*
 * Hosts the settings screen by putting a SettingsFragment into the activity's content area when
 * the activity is first created.
 */
package org.brilero.dimmer.activity;

import android.app.Activity;
import android.os.Bundle;

import org.androidannotations.annotations.EActivity;
import org.brilero.dimmer.fragment.SettingsFragment;

@EActivity
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance gets its fragment back from the fragment manager, so a new one is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
