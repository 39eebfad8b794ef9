/*
 * Drives the main activity through its switches, seek bars, sharing bar and status broadcasts.
 * Checks the effects on preferences, started and stopped services, alarms and change broadcasts.
 * Preferences are stored before open(), since the expected views and behaviour follow the stored
 * values at opening. setDimmerRunning(true) comes before switch-offs where a stop is expected.
 */
package org.brilero.dimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.List;

import org.brilero.dimmer.activity.MainActivity_;
import org.brilero.dimmer.service.DimService_;
import org.junit.Test;

/** The main screen, opened the way the launcher opens it. */
public class MainScreenTest extends DimmerTestCase {

    @Test
    public void opensWithStoredTimesAndAlphas() {
        // Stores a non-default start and stop time and two different alphas, so every view can be
        // matched to its own key.
        prefs.edit().putInt("startHour", 21).putInt("startMinute", 30).putInt("stopHour", 6)
                .putInt("stopMinute", 5).putInt("manualAlpha", 40).putInt("timedAlpha", 200).apply();

        MainActivity_ activity = open();

        assertEquals("21:30", timeOn(activity, R.id.startTimeSettingsView));
        // The stop hour 6 shows as "06", zero-padded under the forced 24-hour format.
        assertEquals("06:05", timeOn(activity, R.id.stopTimeSettingsView));
        assertEquals(40, ((SeekBar) activity.findViewById(R.id.manualSeekBar)).getProgress());
        assertEquals(200, ((SeekBar) activity.findViewById(R.id.timedSeekBar)).getProgress());
        // With enableTiming still false, the timed controls open hidden and no alarms are
        // scheduled.
        assertEquals(View.GONE, activity.findViewById(R.id.timedSeekBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.startTimeSettingsView).getVisibility());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void manualSwitchStartsAndStopsTheDimmer() {
        MainActivity_ activity = open();
        CompoundButton manualSwitch = activity.findViewById(R.id.manualSwitch);
        // With no dimmer running, the manual seek bar opens disabled.
        assertFalse(activity.findViewById(R.id.manualSeekBar).isEnabled());

        manualSwitch.setChecked(true);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DimService_.class.getName(), started.getComponent().getClassName());
        // Switching manual dimming on starts DimService_ with manual true, so the service applies
        // manualAlpha.
        assertTrue(started.getBooleanExtra("manual", false));
        assertTrue(activity.findViewById(R.id.manualSeekBar).isEnabled());
        assertTrue(activity.findViewById(R.id.manualBrightnessImageView).isEnabled());

        // The dimmer is marked running so the switch-off issues a stop. Because timing is enabled,
        // the test then expects isInTimedMode to be true.
        setDimmerRunning(true);
        prefs.edit().putBoolean("enableTiming", true).apply();
        manualSwitch.setChecked(false);

        assertEquals(DimService_.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(activity.findViewById(R.id.manualSeekBar).isEnabled());
        assertTrue(prefs.getBoolean("isInTimedMode", false));
    }

    /**
     * Opens with the dimmer running in the given mode and moves the bar to 77. Expects 77 saved
     * under key and sent as the alpha of the newest change broadcast. Returns the activity for
     * further steps.
     */
    private MainActivity_ assertSeekBarSavesAndBroadcasts(int seekBarId, String key, boolean timed) {
        setDimmerRunning(true);
        prefs.edit().putBoolean("isInTimedMode", timed).apply();
        MainActivity_ activity = open();

        ((SeekBar) activity.findViewById(seekBarId)).setProgress(77);

        assertEquals(77, prefs.getInt(key, 0));
        List<Intent> changes = broadcasts("org.brilero.dimmer.change");
        assertEquals(77, changes.get(changes.size() - 1).getIntExtra("alpha", 0));
        return activity;
    }

    @Test
    public void manualSeekBarSavesAndSendsItsAlpha() {
        assertSeekBarSavesAndBroadcasts(R.id.manualSeekBar, "manualAlpha", false);

        // In timed mode, the manual bar opens disabled.
        prefs.edit().putBoolean("isInTimedMode", true).apply();
        assertFalse(open().findViewById(R.id.manualSeekBar).isEnabled());
    }

    @Test
    public void timedSeekBarSendsItsAlphaOnlyToATimedDimmer() {
        MainActivity_ activity = assertSeekBarSavesAndBroadcasts(R.id.timedSeekBar, "timedAlpha", true);
        // Counts the change broadcasts so far, so the next step can show that none is added.
        int sent = broadcasts("org.brilero.dimmer.change").size();

        // Once the mode is no longer timed, the timed bar still saves 30 but sends no change
        // broadcast, so the running manual dimmer keeps its alpha.
        prefs.edit().putBoolean("isInTimedMode", false).apply();
        ((SeekBar) activity.findViewById(R.id.timedSeekBar)).setProgress(30);

        assertEquals(30, prefs.getInt("timedAlpha", 0));
        assertEquals(sent, broadcasts("org.brilero.dimmer.change").size());
    }

    @Test
    public void timedSwitchSchedulesAndStopsOnlyATimedDimmer() {
        MainActivity_ activity = open();
        CompoundButton timedSwitch = activity.findViewById(R.id.timedSwitch);

        timedSwitch.setChecked(true);

        // Switching timing on schedules two alarms, one start and one stop. The message shows the
        // default 22:00 to 07:00 window.
        assertEquals(2, alarms().size());
        assertTrue(prefs.getBoolean("enableTiming", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startTimeSettingsView).getVisibility());
        assertTrue(shows(activity, "Dimming daily from 22:00 to 07:00"));

        // Switching timing off cancels both alarms and hides the time views. With isInTimedMode
        // still false, the running dimmer is not stopped.
        setDimmerRunning(true);
        timedSwitch.setChecked(false);

        assertTrue(alarms().isEmpty());
        assertFalse(prefs.getBoolean("enableTiming", true));
        assertEquals(View.GONE, activity.findViewById(R.id.stopTimeSettingsView).getVisibility());
        assertNull(shadowOf(app).getNextStoppedService());

        timedSwitch.setChecked(true);
        // Only when the dimmer is in timed mode does switching timing off also stop it.
        prefs.edit().putBoolean("isInTimedMode", true).apply();
        timedSwitch.setChecked(false);

        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void sharingBarShowsOnTheThirdAndFourthOpeningOnly() {
        // Starting the count at 1 makes the first loop pass the second opening. Each opening
        // raises the count only after about a second of looper time. The bar shows on openings 3
        // and 4 only, and closing it on opening 3 does not stop it showing on opening 4.
        prefs.edit().putInt("launchCount", 1).apply();
        for (int opening = 2; opening <= 5; opening++) {
            MainActivity_ activity = open();
            assertEquals(opening - 1, prefs.getInt("launchCount", 0));
            // Before this idle the stored count still lags by one, as the previous assertion
            // shows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(opening, prefs.getInt("launchCount", 0));

            View bar = activity.findViewById(R.id.sharingToast);
            assertEquals(opening == 3 || opening == 4, bar.getVisibility() == View.VISIBLE);
            if (opening == 3) {
                activity.findViewById(R.id.toastClose).performClick();
                assertEquals(View.GONE, bar.getVisibility());
            }
        }
    }

    @Test
    public void autoStartStartsTheDimmerOnlyWhenSet() {
        open();
        assertNull(shadowOf(app).getNextStartedService());

        // With autostart on, opening starts the dimmer with no manual extra, which DimService
        // treats as manual. The test expects isInTimedMode to be cleared.
        prefs.edit().putBoolean("enableOnStart", true).putBoolean("isInTimedMode", true).apply();
        open();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DimService_.class.getName(), started.getComponent().getClassName());
        assertFalse(started.hasExtra("manual"));
        assertFalse(prefs.getBoolean("isInTimedMode", true));
    }

    @Test
    public void statusBroadcastMovesTheManualSwitchUnlessTimed() {
        MainActivity_ activity = open();
        CompoundButton manualSwitch = activity.findViewById(R.id.manualSwitch);

        // A running status checks the switch but must not start a second service.
        app.sendBroadcast(new Intent("org.brilero.dimmer.status").putExtra("org.brilero.dimmer.status", true));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(manualSwitch.isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        // In timed mode, a stopped status leaves the switch checked and stops nothing.
        prefs.edit().putBoolean("isInTimedMode", true).apply();
        app.sendBroadcast(new Intent("org.brilero.dimmer.status").putExtra("org.brilero.dimmer.status", false));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(manualSwitch.isChecked());
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
