/*
 * Arms the timed dimming schedule again through Starter when timing is enabled in preferences, for
 * any broadcast it receives; when timing is off it does nothing.
 */
package org.brilero.dimmer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EReceiver;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.brilero.dimmer.utility.DimmerPreferences_;
import org.brilero.dimmer.utility.Starter;

@EReceiver
public class BootReceiver extends BroadcastReceiver {

    @Pref
    DimmerPreferences_ dimmerPreferences;
    @Bean
    Starter starter;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (dimmerPreferences.enableTiming().get()) {
            starter.enable();
        }
    }
}
