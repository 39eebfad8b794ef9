/*
 * Reads the start and stop times from the preferences and registers one repeating wake-up alarm
 * for each action, both aimed at StarterReceiver_. Disable cancels them by building matching
 * PendingIntents again. After the times change, enable must be called again so each action's alarm
 * is replaced with the new time.
 */
package org.brilero.dimmer.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.brilero.dimmer.receiver.StarterReceiver_;

/**
 * Schedules the daily start and stop broadcasts that StarterReceiver turns into dimming.
 */
@EBean
public class Starter {

    private static final String START = "org.brilero.dimmer.start";
    private static final String STOP = "org.brilero.dimmer.stop";

    @RootContext
    Context context;
    @SystemService
    AlarmManager alarmManager;
    @Pref
    DimmerPreferences_ dimmerPreferences;

    /**
     * Returns {hour, minute} as stored, with the hour in 24-hour form; schedule reads index 0 as
     * the hour and index 1 as the minute.
     */
    public int[] getStartTime() {
        return new int[] {dimmerPreferences.startHour().get(), dimmerPreferences.startMinute().get()};
    }

    public int[] getStopTime() {
        return new int[] {dimmerPreferences.stopHour().get(), dimmerPreferences.stopMinute().get()};
    }

    public void enable() {
        schedule(START, getStartTime());
        schedule(STOP, getStopTime());
    }

    public void disable() {
        // cancel matches a PendingIntent by its component, action and request code, so the freshly
        // built one finds the alarm that schedule set.
        alarmManager.cancel(broadcast(START));
        alarmManager.cancel(broadcast(STOP));
    }

    /**
     * Repeats daily from the next time the clock shows hour:minute, today if still ahead.
     */
    private void schedule(String action, int[] time) {
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, time[0]);
        next.set(Calendar.MINUTE, time[1]);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);

        // Example: at 23:00 with a start of 22:00, today's 22:00 has already passed, so the first
        // alarm is tomorrow at 22:00. The <= test also pushes a time equal to now to the next day.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }

        // RTC_WAKEUP fires at wall-clock time and wakes the device; INTERVAL_DAY repeats every 24
        // hours from the first trigger.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, broadcast(action));
    }

    private PendingIntent broadcast(String action) {
        Intent intent = new Intent(context, StarterReceiver_.class);
        intent.setAction(action);
        // Both actions use request code 0 but differ in action, so they stay two separate
        // PendingIntents. FLAG_UPDATE_CURRENT updates an existing one instead of creating another.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
