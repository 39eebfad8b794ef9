/*
 * Base class for the Robolectric tests. setUp takes the application and its default shared
 * preferences, which is where DimmerPreferences lives, and forces 24-hour time. The helpers open
 * the main activity, fake the running-service list, and read scheduled alarms, sent broadcasts and
 * on-screen text through Robolectric shadows. tearDown cancels Croutons so one test's messages
 * don't carry into the next.
 */
package org.brilero.dimmer;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.List;

import org.brilero.dimmer.activity.MainActivity_;
import org.brilero.dimmer.service.DimService_;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Opens the app's parts the way Android does and reads what they did. */
@RunWith(RobolectricTestRunner.class)
public abstract class DimmerTestCase {

    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Without this, the time buttons would follow the locale's clock format, and expected
        // strings such as "06:05" could differ.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
    }

    protected MainActivity_ open() {
        // setup() takes the activity through creation to resumed, so its views and listeners are
        // live when a test starts.
        return Robolectric.buildActivity(MainActivity_.class).setup().get();
    }

    /**
     * Replaces the shadow's running-service list: true makes it hold only DimService_, false
     * empties it. Tests call this before switch-offs or alarms whose result depends on whether the
     * dimmer runs.
     */
    protected void setDimmerRunning(boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, DimService_.class);
            services.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    protected List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Collects every sent broadcast with the given action. Callers read the last element as the
     * most recent value.
     */
    protected List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    protected static boolean shows(MainActivity_ activity, String text) {
        // Runs the work posted to the main looper first, so Croutons and other queued views are
        // attached before the search.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    protected static String timeOn(MainActivity_ activity, int settingsViewId) {
        // Each time settings view holds a button with id time that shows the formatted time.
        return ((Button) activity.findViewById(settingsViewId).findViewById(R.id.time)).getText().toString();
    }

    @After
    public void tearDown() {
        Crouton.cancelAllCroutons();
    }
}
