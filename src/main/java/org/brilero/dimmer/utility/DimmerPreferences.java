/*
 * The method names serve as the shared-preference keys, which is why the tests write "startHour",
 * "manualAlpha" and the like directly. Each annotation gives the value read when the key has never
 * been stored.
 */
package org.brilero.dimmer.utility;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * Settings shared by every component and the settings screen, kept in the default shared
 * preferences. The alphas run from 0 to 255.
 */
@SharedPref(value = SharedPref.Scope.APPLICATION_DEFAULT)
public interface DimmerPreferences {

    @DefaultBoolean(false)
    boolean enableTiming();

    @DefaultBoolean(false)
    boolean isInTimedMode();

    @DefaultBoolean(false)
    boolean enableOnStart();

    @DefaultInt(100)
    int manualAlpha();

    @DefaultInt(100)
    int timedAlpha();

    /**
     * The default timed window runs from 22:00 to 07:00, so it crosses midnight; MainScreenTest
     * expects that window in its message.
     */
    @DefaultInt(22)
    int startHour();

    @DefaultInt(0)
    int startMinute();

    @DefaultInt(7)
    int stopHour();

    @DefaultInt(0)
    int stopMinute();

    int launchCount();
}
