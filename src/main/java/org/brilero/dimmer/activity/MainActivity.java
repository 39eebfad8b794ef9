/*
 * Drives the main screen that turns screen dimming on by hand or on a schedule. It talks to
 * DimService_ through start and stop calls and through "org.brilero.dimmer.change" broadcasts that
 * carry an alpha value. Every handler writes its state into the shared dimmerPreferences. The
 * isInTimedMode flag there records whether the running service was started by the timer or by
 * hand, and it decides which controls may stop or retune the service. init restores the widgets
 * from preferences, registers a status receiver and arms the Starter schedule; onDestroy
 * unregisters that receiver.
 */
package org.brilero.dimmer.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.brilero.dimmer.R;
import org.brilero.dimmer.fragment.SettingsFragment;
import org.brilero.dimmer.service.DimService_;
import org.brilero.dimmer.utility.DimmerPreferences_;
import org.brilero.dimmer.utility.Starter;
import org.brilero.dimmer.view.SwitchPlus;
import org.brilero.dimmer.view.TimeSettingsView;

@EActivity(R.layout.activity_main)
@OptionsMenu(R.menu.main)
public class MainActivity extends FragmentActivity {

    @Pref
    protected DimmerPreferences_ dimmerPreferences;
    @Bean
    protected Starter starter;
    @ViewById
    protected SwitchPlus manualSwitch;
    @ViewById
    protected SeekBar manualSeekBar;
    @ViewById
    protected SwitchPlus timedSwitch;
    @ViewById
    protected SeekBar timedSeekBar;
    @ViewById
    protected LinearLayout sharingToast;
    @ViewById
    protected TimeSettingsView startTimeSettingsView;
    @ViewById
    protected TimeSettingsView stopTimeSettingsView;
    @ViewById
    protected ImageView manualBrightnessImageView;
    @ViewById
    protected ImageView timedBrightnessImageView;
    @ColorRes
    protected int croutonBackground;
    @StringRes
    protected String toastStartSet, toastStopSet, toastTimedEnabled;

    /**
     * Copies service status broadcasts onto the manual switch, but only outside timed mode, so a
     * service started by the timer never shows as a manual one. It is registered in init and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("org.brilero.dimmer.status")) {
                boolean status = intent.getBooleanExtra("org.brilero.dimmer.status", false);
                if (!dimmerPreferences.isInTimedMode().get()) {
                    manualSwitch.setCheckedState(status);
                }
            }
        }
    };

    @CheckedChange(R.id.manualSwitch)
    protected void manualSwitchChecked(CompoundButton buttonView) {
        boolean checked = buttonView.isChecked();

        // The service is started only when none is running, and the manual extra marks it as
        // started by the user. Unchecking stops it only if it runs, so a repeated toggle causes no
        // extra start or stop.
        if (checked && !isServiceRunning()) {
            Intent intent = new Intent(MainActivity.this, DimService_.class);
            intent.putExtra("manual", true);
            startService(intent);
        } else if (isServiceRunning() && !checked) {
            DimService_.intent(getApplicationContext()).stop();
        }

        // If checking finds a service already running, for example one started by the timer,
        // neither branch above fires and this broadcast switches it to the saved manual alpha.
        if (isServiceRunning()) {
            Intent i = new Intent("org.brilero.dimmer.change");
            i.putExtra("alpha", dimmerPreferences.manualAlpha().get());
            sendBroadcast(i);
        }

        enableManualControls(checked);
        // Any manual toggle clears timed mode first; the block below sets it back to true when
        // manual is switched off while timing is enabled.
        dimmerPreferences.isInTimedMode().put(false);

        // Turning manual mode off hands control back to the timer when timing is enabled
        if (!checked && dimmerPreferences.enableTiming().get()) {
            dimmerPreferences.isInTimedMode().put(true);
        }
    }

    @CheckedChange(R.id.timedSwitch)
    protected void timedSwitchChecked(CompoundButton buttonView) {
        boolean checked = buttonView.isChecked();

        // Enabling arms the schedule through Starter and shows a Crouton. Its text is
        // toastTimedEnabled formatted with the start and stop times currently shown in the two
        // time views.
        if (checked) {
            starter.enable();

            Crouton.makeText(this, String.format(toastTimedEnabled, startTimeSettingsView.getTime(),
                    stopTimeSettingsView.getTime()), getCroutonStyle()).show();
        } else {
            starter.disable();

            // Disabling stops the service only if the timer started it, so a service started by
            // hand keeps running.
            if (isServiceRunning() && dimmerPreferences.isInTimedMode().get()) {
                DimService_.intent(this).stop();
            }
        }

        showTimeControls(checked);
        dimmerPreferences.enableTiming().put(checked);
    }

    @SeekBarProgressChange(R.id.manualSeekBar)
    protected void manualAlphaChanged(SeekBar seekBar) {
        int value = seekBar.getProgress();

        // The live value goes to a running service in either mode. It is always saved, so the next
        // manual toggle broadcasts it.
        if (isServiceRunning()) {
            Intent i = new Intent("org.brilero.dimmer.change");
            i.putExtra("alpha", value);
            sendBroadcast(i);
        }

        dimmerPreferences.manualAlpha().put(value);
    }

    @SeekBarProgressChange(R.id.timedSeekBar)
    protected void timedAlphaChanged(SeekBar seekBar) {
        int value = seekBar.getProgress();

        // Timed alpha reaches the service only while it runs in timed mode; otherwise it is just
        // stored for the next scheduled start.
        if (isServiceRunning() && dimmerPreferences.isInTimedMode().get()) {
            Intent i = new Intent("org.brilero.dimmer.change");
            i.putExtra("alpha", value);
            sendBroadcast(i);
        }

        dimmerPreferences.timedAlpha().put(value);
    }

    @Click(R.id.sharingToast)
    protected void sharingToastClicked() {
        SettingsFragment.shareApp(this);
    }

    @Click(R.id.toastClose)
    protected void closeSharingToast() {
        sharingToast.setVisibility(View.GONE);
    }

    @OptionsItem(R.id.action_settings)
    protected void openSettings() {
        SettingsActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
    }

    @AfterViews
    protected void init() {
        startTimeSettingsView.setTime(starter.getStartTime());

        startTimeSettingsView.setOnTimeChangedListener(new TimeSettingsView.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(int hour, int minute) {
                // The schedule is disabled before the new hour and minute are stored and enabled
                // again afterwards. The view then shows the time returned by Starter rather than
                // the raw picker values.
                starter.disable();

                dimmerPreferences.startHour().put(hour);
                dimmerPreferences.startMinute().put(minute);

                startTimeSettingsView.setTime(starter.getStartTime());
                starter.enable();

                Crouton.makeText(MainActivity.this, String.format(toastStartSet,
                        startTimeSettingsView.getTime()), getCroutonStyle()).show();
            }
        }, getSupportFragmentManager());

        stopTimeSettingsView.setTime(starter.getStopTime());

        stopTimeSettingsView.setOnTimeChangedListener(new TimeSettingsView.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(int hour, int minute) {
                // Same disable, store and re-enable order as for the start time, using the stop
                // hour and minute keys.
                starter.disable();

                dimmerPreferences.stopHour().put(hour);
                dimmerPreferences.stopMinute().put(minute);

                stopTimeSettingsView.setTime(starter.getStopTime());
                starter.enable();

                Crouton.makeText(MainActivity.this, String.format(toastStopSet,
                        stopTimeSettingsView.getTime()), getCroutonStyle()).show();
            }
        }, getSupportFragmentManager());


        // Seek bars are restored from the saved alpha values before the receiver is registered.
        manualSeekBar.setProgress(dimmerPreferences.manualAlpha().get());
        timedSeekBar.setProgress(dimmerPreferences.timedAlpha().get());

        IntentFilter filter = new IntentFilter("org.brilero.dimmer.status");
        registerReceiver(receiver, filter);
        
        boolean timingEnabled = dimmerPreferences.enableTiming().get();

        // Timed controls are shown or hidden to match the saved flag, and the schedule is armed
        // again when timing is on.
        timedSwitch.setCheckedState(timingEnabled);
        showTimeControls(timingEnabled);

        if (timingEnabled) {
            starter.enable();
        }

        // With no service running, a stale timed-mode flag is cleared. enableOnStart then starts
        // the service without the manual extra.
        if (!isServiceRunning()) {
            dimmerPreferences.isInTimedMode().put(false);

            if (dimmerPreferences.enableOnStart().get()) {
                DimService_.intent(this).start();
            }
        }

        // The switch shows on only when the service runs and was not started by the timer. For
        // example, a running service with isInTimedMode true gives off, and no service gives off.
        manualSwitch.setCheckedState(isServiceRunning() ? !dimmerPreferences.isInTimedMode().get()
                : false);
        enableManualControls(manualSwitch.isChecked());

        showRatingToast();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(receiver);
    }

    /**
     * Lists running services from ActivityManager, with Integer.MAX_VALUE as the limit, and
     * matches them against the DimService_ class name. Handlers call it more than once because a
     * start or stop in between can change the answer.
     */
    private boolean isServiceRunning() {

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (DimService_.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    private void enableManualControls(boolean enable) {
        manualBrightnessImageView.setEnabled(enable);
        manualSeekBar.setEnabled(enable);
    }

    private void showTimeControls(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;

        timedBrightnessImageView.setVisibility(visibility);
        timedSeekBar.setVisibility(visibility);
        startTimeSettingsView.setVisibility(visibility);
        stopTimeSettingsView.setVisibility(visibility);
    }

    /**
     * Builds a fresh Crouton style on each call from the colour resource and the padding
     * dimension.
     */
    private Style getCroutonStyle() {
        Style.Builder builder = new Style.Builder();

        builder.setBackgroundColorValue(croutonBackground);
        builder.setPaddingDimensionResId(R.dimen.crouton_padding);

        return builder.build();
    }

    /**
     * Runs on the UI thread one second after it is called. The stored launch count goes up before
     * it is read, so the first launch reads 1. The sharing toast shows only when the count is 3 or
     * 4, and stays hidden from 5 on.
     */
    @UiThread(delay = 1000)
    protected void showRatingToast() {
        dimmerPreferences.launchCount().put(dimmerPreferences.launchCount().get() + 1);
        int launchCount = dimmerPreferences.launchCount().get();

        if (launchCount == 3 || launchCount == 4) {
            sharingToast.setVisibility(View.VISIBLE);
        }
    }

}
