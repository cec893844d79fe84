/*
 * Starts BackgroundService with ACTION_AUTORUN whenever a broadcast reaches it, without checking
 * the intent's action. It does nothing when the saved do-not-start flag reads true.
 */
package com.raltania.bootcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts BackgroundService when the device has booted, unless "do not start" is saved.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (MainActivity.checkBooleanInSharedPreferences(context, MainActivity.nameDoNotStartBootControl, MainActivity.keyDoNotStartBootControl))
            return;

        Intent i = new Intent(context, BackgroundService.class);
        i.setAction(BackgroundService.ACTION_AUTORUN);
        // From Android O, a background app must use startForegroundService, and the service must
        // then call startForeground soon or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(i);
        else
            context.startService(i);
    }
}
