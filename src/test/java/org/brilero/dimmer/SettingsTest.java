/*
 * Follows the settings menu item to SettingsActivity_, ticks the autostart preference through its
 * list row, and checks that the next main-screen opening starts the dimmer. A second test checks
 * that tapping the sharing bar opens a chooser wrapping a plain-text send intent.
 */
package org.brilero.dimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import java.time.Duration;

import org.brilero.dimmer.activity.MainActivity_;
import org.brilero.dimmer.activity.SettingsActivity_;
import org.brilero.dimmer.service.DimService_;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The settings screen and sharing, reached from the main screen. */
public class SettingsTest extends DimmerTestCase {

    @Test
    public void autostartTickedInSettingsStartsTheDimmerOnTheNextOpening() {
        MainActivity_ main = open();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The menu item only starts an activity, so the test builds SettingsActivity_ from that
        // same intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity_.class.getName(), next.getComponent().getClassName());

        SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class, next).setup().get();
        // SettingsActivity places the fragment in android.R.id.content, so it is looked up there.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        CheckBoxPreference autostart = (CheckBoxPreference) fragment.findPreference("enableOnStart");
        assertEquals("Start dimming when the app opens", autostart.getTitle().toString());
        assertFalse(autostart.isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        ListView list = fragment.getListView();
        // Row 0 is the autostart checkbox. Clicking it toggles the box and writes enableOnStart to
        // the default preferences, which the main screen reads on the next opening.
        list.performItemClick(null, 0, 0);

        assertTrue(autostart.isChecked());
        assertTrue(prefs.getBoolean("enableOnStart", false));
        open();
        assertEquals(DimService_.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void sharingBarStartsTheShareChooser() {
        // With a stored count of 2 this is the third opening, so once the one-second delay has
        // passed the sharing bar is visible.
        prefs.edit().putInt("launchCount", 2).apply();
        MainActivity_ activity = open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        activity.findViewById(R.id.sharingToast).performClick();

        // The chooser's title and the wrapped send intent match what SettingsFragment.shareApp
        // builds from share_dialog_title and share_text.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Dimmer with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(app.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
