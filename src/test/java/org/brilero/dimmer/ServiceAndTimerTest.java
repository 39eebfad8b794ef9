/*
 * Runs DimService_ directly through Robolectric's service controller and checks the overlay count,
 * alpha, flags and status broadcasts. Drives the main screen's time pickers and reads the
 * resulting alarms. Sends those alarms' PendingIntents, and a boot broadcast, to check that the
 * receivers start, stop and reschedule only when they should. Helpers read the overlay views from
 * the shadow window manager and the action from each alarm's saved intent.
 */
package org.brilero.dimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.List;

import com.doomonafireball.betterpickers.radialtimepicker.RadialPickerLayout;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;

import org.brilero.dimmer.activity.MainActivity_;
import org.brilero.dimmer.service.DimService_;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The overlay service, the daily alarms and the receivers that act on them. */
public class ServiceAndTimerTest extends DimmerTestCase {

    private List<View> overlays() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /**
     * DimService sets a black argb background, which yields a ColorDrawable whose alpha is the one
     * the service applied.
     */
    private static int alphaOf(View overlay) {
        return ((ColorDrawable) overlay.getBackground()).getAlpha();
    }

    private static String actionOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Both alarms target StarterReceiver_, so only the saved intent's action tells start from
        // stop.
        return shadowOf(alarm.operation).getSavedIntent().getAction();
    }

    @Test
    public void dimServiceShowsTheOverlayAtTheChosenAlpha() {
        // The manual and timed alphas differ, so each check shows which preference the service
        // chose.
        prefs.edit().putInt("manualAlpha", 60).putInt("timedAlpha", 180).apply();

        ServiceController<DimService_> timed = Robolectric.buildService(DimService_.class,
                new Intent(app, DimService_.class).putExtra("manual", false)).create().startCommand(0, 1);
        // manual false picks timedAlpha 180, on a single overlay that ignores touches.
        assertEquals(1, overlays().size());
        assertEquals(180, alphaOf(overlays().get(0)));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlays().get(0).getLayoutParams();
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

        // A second start reuses the same overlay and switches to manualAlpha 60.
        timed.withIntent(new Intent(app, DimService_.class).putExtra("manual", true)).startCommand(0, 2);
        assertEquals(1, overlays().size());
        assertEquals(60, alphaOf(overlays().get(0)));

        // A change broadcast sets 250 directly, without going through the preferences.
        app.sendBroadcast(new Intent("org.brilero.dimmer.change").putExtra("alpha", 250));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(250, alphaOf(overlays().get(0)));

        // An intent without the manual extra counts as manual, so 60 comes back and the 250 from
        // the broadcast is lost.
        timed.withIntent(new Intent(app, DimService_.class)).startCommand(0, 3);
        assertEquals(60, alphaOf(overlays().get(0)));

        timed.destroy();
        assertTrue(overlays().isEmpty());
        // The first status is true, from the first start; the last is false, from destroy.
        List<Intent> statuses = broadcasts("org.brilero.dimmer.status");
        assertTrue(statuses.get(0).getBooleanExtra("org.brilero.dimmer.status", false));
        assertFalse(statuses.get(statuses.size() - 1).getBooleanExtra("org.brilero.dimmer.status", true));
    }

    /**
     * Finds the library's radial picker inside the dialog, so the time can be set without
     * simulating touches.
     */
    private static RadialPickerLayout picker(RadialTimePickerDialog dialog) {
        return (RadialPickerLayout) dialog.getView().findViewById(
                com.doomonafireball.betterpickers.R.id.time_picker);
    }

    @Test
    public void pickingTheStartAndStopTimesStoresAndSchedulesThem() {
        prefs.edit().putBoolean("enableTiming", true).apply();
        MainActivity_ activity = open();
        assertEquals(2, alarms().size());

        // Each row holds a time view id, an hour and a minute: start at 05:45, stop at 23:10.
        int[][] picks = {{R.id.startTimeSettingsView, 5, 45}, {R.id.stopTimeSettingsView, 23, 10}};
        for (int[] pick : picks) {
            activity.findViewById(pick[0]).findViewById(R.id.time).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The picker dialog is a support fragment, found by the tag under which the main
            // screen shows it.
            RadialTimePickerDialog dialog = (RadialTimePickerDialog) activity.getSupportFragmentManager()
                    .findFragmentByTag("");
            picker(dialog).setTime(pick[1], pick[2]);
            // Pressing done hands the picked time back to the main screen, which stores it and,
            // with timing enabled, reschedules.
            dialog.getView().findViewById(com.doomonafireball.betterpickers.R.id.done_button).performClick();
        }

        assertEquals(5, prefs.getInt("startHour", 0));
        assertEquals(45, prefs.getInt("startMinute", 0));
        assertEquals(23, prefs.getInt("stopHour", 0));
        assertEquals(10, prefs.getInt("stopMinute", 0));
        assertEquals("05:45", timeOn(activity, R.id.startTimeSettingsView));
        assertEquals("23:10", timeOn(activity, R.id.stopTimeSettingsView));
        assertTrue(shows(activity, "Dimming starts at 05:45"));

        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        assertEquals(2, alarms.size());
        // Each alarm must fire at its picked hour and minute, strictly after now and at most a day
        // ahead, and repeat daily. Example: at 06:00, the 05:45 start lands tomorrow and the 23:10
        // stop lands today.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            boolean start = "org.brilero.dimmer.start".equals(actionOf(alarm));
            assertEquals(start ? 5 : 23, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(start ? 45 : 10, at.get(Calendar.MINUTE));
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
            assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 24 * 3600 * 1000L);
            assertEquals(24 * 3600 * 1000L, alarm.getIntervalMs());
        }
    }

    /**
     * Sends each matching alarm's PendingIntent as if it fired, then runs the receiver work queued
     * on the main looper.
     */
    private void fire(String action) throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            if (action.equals(actionOf(alarm))) {
                alarm.operation.send();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmsStartAndStopOnlyATimedDimmer() throws Exception {
        prefs.edit().putBoolean("enableTiming", true).apply();
        open();

        fire("org.brilero.dimmer.start");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DimService_.class.getName(), started.getComponent().getClassName());
        // The start alarm begins timed dimming: the intent has manual false, and isInTimedMode is
        // set.
        assertFalse(started.getBooleanExtra("manual", true));
        assertTrue(prefs.getBoolean("isInTimedMode", false));

        setDimmerRunning(true);
        fire("org.brilero.dimmer.stop");
        assertEquals(DimService_.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs.getBoolean("isInTimedMode", true));

        // The dimmer is still listed as running but is no longer timed. A further start then
        // starts nothing and a stop stops nothing, which leaves a manual dimmer alone.
        fire("org.brilero.dimmer.start");
        fire("org.brilero.dimmer.stop");
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void bootReschedulesTheAlarmsOnlyWithTimingEnabled() {
        // Alarms do not survive a reboot, so the boot broadcast recreates them, but only when
        // enableTiming is set.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms().isEmpty());

        prefs.edit().putBoolean("enableTiming", true).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, alarms().size());
    }
}
