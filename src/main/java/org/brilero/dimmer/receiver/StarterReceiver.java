/*
 * Handles the start and stop broadcasts that drive timed dimming. A start launches DimService_
 * without the manual extra and sets isInTimedMode; a stop ends the service and clears that flag.
 * Other actions, and a null action, are ignored.
 */
package org.brilero.dimmer.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.androidannotations.annotations.EReceiver;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.brilero.dimmer.service.DimService_;
import org.brilero.dimmer.utility.DimmerPreferences_;

@EReceiver
public class StarterReceiver extends BroadcastReceiver {

    @Pref
    DimmerPreferences_ dimmerPreferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action != null) {
            if ("org.brilero.dimmer.start".equals(action)) {
                // A start is skipped when DimService_ already runs, so a manual session is not
                // taken over and its timed flag stays false.
                if (!isServiceRunning(context)) {
                    Intent i = new Intent(context, DimService_.class);
                    i.putExtra("manual", false);
                    context.startService(i);
                    
                    dimmerPreferences.isInTimedMode().put(true);
                }
            } else if ("org.brilero.dimmer.stop".equals(action)) {
                // A stop acts only in timed mode, so a service started by hand survives the
                // scheduled stop time.
                if (dimmerPreferences.isInTimedMode().get()) {
                    DimService_.intent(context).stop();

                    dimmerPreferences.isInTimedMode().put(false);
                }
            }
        }
    }
    
    /**
     * Scans the running services for the DimService_ class name, with the same logic as the
     * activity's check. It is static and takes the Context, so it can be called from the receiver.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DimService_.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
