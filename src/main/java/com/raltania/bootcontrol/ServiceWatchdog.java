/*
 * Schedules BackgroundService to be started again about 100 ms after the call, through a one-shot
 * PendingIntent sent by AlarmManager.
 */
package com.raltania.bootcontrol;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

    class ServiceWatchdog {

        private static final int SERVICE_RESTART_DELAY_MS = 100; // задержка перед перезапуском сервиса

        public static void scheduleServiceRestart(Context context) {
            Intent serviceIntent = new Intent(context, BackgroundService.class);
            serviceIntent.setPackage(context.getPackageName());

            // Request code 1555 distinguishes this PendingIntent; FLAG_ONE_SHOT lets it be sent
            // only once.
            PendingIntent pendingIntent = PendingIntent.getService(
                    context,
                    1555,
                    serviceIntent,
                    PendingIntent.FLAG_ONE_SHOT
            );

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME counts time since boot and does not wake the device, and set() may
            // be delivered later than requested.
            alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + SERVICE_RESTART_DELAY_MS,
                    pendingIntent
            );
        }
    }
