/*
 * Each start command creates the overlay window and registers the change receiver once, applies
 * the manual or timed alpha, and broadcasts a running status. Destroy removes both and broadcasts
 * a stopped status. The overlay field doubles as the sign that the window and receiver are in
 * place. The receiver is registered only after the overlay exists, so setAlpha never meets a null
 * overlay from a change broadcast.
 */
package org.brilero.dimmer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.brilero.dimmer.utility.DimmerPreferences_;

/**
 * Dims the screen with a black overlay whose alpha (0 to 255) comes from the preferences on a
 * start and from "org.brilero.dimmer.change" broadcasts while it runs.
 */
@EService
public class DimService extends Service {

    @Pref
    DimmerPreferences_ dimmerPreferences;
    @SystemService
    WindowManager windowManager;

    private View overlay;

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A change broadcast without an alpha extra falls back to 0, which makes the overlay
            // fully transparent.
            setAlpha(intent.getIntExtra("alpha", 0));
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start commands reuse the one overlay and receiver, and only the alpha below
        // changes. ServiceAndTimerTest sees a single overlay after three starts.
        if (overlay == null) {
            overlay = new View(this);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            windowManager.addView(overlay, params);
            registerReceiver(receiver, new IntentFilter("org.brilero.dimmer.change"));
        }

        // A null intent, or an intent without the extra, counts as manual; only an explicit false
        // picks the timed alpha.
        boolean manual = intent == null || intent.getBooleanExtra("manual", true);
        setAlpha(manual ? dimmerPreferences.manualAlpha().get() : dimmerPreferences.timedAlpha().get());
        sendStatus(true);

        // START_STICKY asks the system to restart the service after it is killed. That restart
        // arrives with a null intent, so it shows the manual alpha.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // This guards a destroy that comes before any start, when there is no window to remove and
        // no receiver to unregister.
        if (overlay != null) {
            windowManager.removeView(overlay);
            unregisterReceiver(receiver);
            overlay = null;
        }
        // The stopped status is sent even when no overlay was ever shown.
        sendStatus(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void setAlpha(int alpha) {
        overlay.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
    }

    private void sendStatus(boolean running) {
        Intent status = new Intent("org.brilero.dimmer.status");
        status.putExtra("org.brilero.dimmer.status", running);
        sendBroadcast(status);
    }
}
