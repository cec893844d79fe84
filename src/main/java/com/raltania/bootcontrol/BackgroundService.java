/*
 * Foreground service that launches the apps of the saved autorun list after boot and, in one mode,
 * also each time the screen turns on. The saved list is a "--"-separated string of package names
 * and digit-only delays. startApplicationFromAutorunList splits it, drops trailing delays,
 * separates it into the static package and delay lists, then schedules each launch on a Handler at
 * a cumulative number of seconds. onStartCommand sets up once per instance, and onDestroy
 * schedules a restart through ServiceWatchdog when the service was left running.
 */
package com.raltania.bootcontrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.raltania.bootcontrol.recyclerview.ExampleDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BackgroundService extends Service {

    public static final String ACTION_AUTORUN = "android.raltania.autorun";
    String typeOfRun = "typeOfRun";
    private IBinder mBinder = new MyBinder();
    /**
     * Set once onStartCommand finishes its setup. Later start requests then return at once, and
     * onDestroy unregisters the receiver only while it is set.
     */
    private boolean mServiceInitialized;
    private boolean mForceRestart;
    /**
     * Parallel lists filled by addDelayAndPackagesToSeperateLists and read by
     * runAllApplicationsFromList. Delay i is the wait in seconds before package i, counted from
     * the previous launch.
     */
    static List<String> listOfPackages;
    static List<Integer> listOfDelays;

    /**
     * Reruns the whole autorun list on each screen-on broadcast. It is registered in
     * onStartCommand only for the boot-and-screen-on mode.
     */
    private final BroadcastReceiver mScreenOnBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("br", "BroadcastReceiver");
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                startApplicationFromAutorunList(context);
                Log.d("br", "BroadcastReceiver1");
            }
        }
    };

    public void stopService() {

        Intent intent = new Intent(BackgroundService.this, BackgroundService.class);
        intent.setAction(ACTION_AUTORUN);
        stopService(intent);
    }

    public void startApplicationFromAutorunList(Context mContext) {

        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList that the next
        // step can remove from.
        String stringOfData = ExampleDataProvider.loadDataFromSharedPreferencesForListOfPackages(mContext);
        String[] splittedString = stringOfData.split("--");
        List<String> listOfAppsAndDelaysToRun = new ArrayList<>();
        listOfAppsAndDelaysToRun.addAll(Arrays.asList(splittedString));
        deleteDelayIfIsLastOnList(listOfAppsAndDelaysToRun);
        addDelayAndPackagesToSeperateLists(listOfAppsAndDelaysToRun);
        runAllApplicationsFromList();
    }

    /**
     * Reads the run mode, defaulting to boot-and-screen-on when none is saved, and also stores it
     * in typeOfRun.
     */
    public String loadDataFromSharedPreferencesForTypeOfRun() {

        SharedPreferences sharedPref = getSharedPreferences(MainActivity.nameTypeOfRun, MODE_PRIVATE);
        return typeOfRun = sharedPref.getString(MainActivity.keyTypeOfRun, MainActivity.startOnBootAndScreenOn);
    }

    /**
     * Strips delays from the end, since a delay with no app after it launches nothing: ["a", "3",
     * "b", "2", "4"] becomes ["a", "3", "b"]. It stops at the first non-number from the end, and
     * an all-number list is emptied.
     */
    public static void deleteDelayIfIsLastOnList(List<String> listOfAppsAndDelaysToRun) {

        if (listOfAppsAndDelaysToRun.size() >= 1) {
            int last = listOfAppsAndDelaysToRun.size() - 1;
            do {
                String lastItem = listOfAppsAndDelaysToRun.get(last);
                if (isNumber(lastItem))
                    listOfAppsAndDelaysToRun.remove(last);
                else
                    return;

                last--;
            } while (last >= 0);
        }
    }

    /**
     * Splits the mixed list into packages and per-package delays. An app that comes first, or
     * straight after another app, gets a delay of 1. A run of delays before an app is summed into
     * one value, tracked in lastI. Example: ["a", "2", "4", "b"] gives packages [a, b] and delays
     * [1, 6], while ["3", "a"] gives [a] and [3].
     */
    public static void addDelayAndPackagesToSeperateLists(List<String> listOfAppsAndDelaysToRun) {

        listOfDelays = new ArrayList<>();
        listOfPackages = new ArrayList<>();
        int lastI = 0;
        boolean wasLastItemApp = false;
        boolean isFirspackage = true;

        for (String temp : listOfAppsAndDelaysToRun) {
            if (isNumber(temp)) {
                int curI = Integer.parseInt(temp);

                // lastI is -1 right after an app, so the delay starts fresh. Otherwise this delay
                // follows another delay, or starts the list with lastI 0, and the sum replaces the
                // previous total.
                if (lastI != -1)
                {
                    curI = curI + lastI;
                    if (listOfDelays.size() > 0)
                        listOfDelays.remove(listOfDelays.size() - 1);
                    listOfDelays.add(curI);
                }
                else
                    listOfDelays.add(curI);
                wasLastItemApp = false;
                lastI = curI;
            } else {

                listOfPackages.add(temp);

                // consecutive apps (and the first one) get a default delay of 1
                if ((wasLastItemApp == true) || isFirspackage )
                    listOfDelays.add(1);

                wasLastItemApp = true;
                lastI = -1;
            }
            isFirspackage = false;
        }
    }

    /**
     * True when every character is a digit; an empty string also gives true because the loop never
     * runs.
     */
    private static boolean isNumber(String delay) {

        char[] chars = delay.toCharArray();
        boolean allNumbers = true;

        for (char aChar : chars) {
            if (allNumbers && Character.isDigit(aChar))
                allNumbers = true;
            else
                allNumbers = false;
        }

        return allNumbers;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        mForceRestart = false;
        mServiceInitialized = false;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // A restart is scheduled only for a service that finished onStartCommand without stopping
        // itself, and only while the autorun checkbox is set.
        if(mForceRestart && MainActivity.loadDataFromSharedPreferencesCheckboxAutorunService(this))
            ServiceWatchdog.scheduleServiceRestart(this);
        // The receiver is registered only in the boot-and-screen-on mode, so unregistering in
        // other modes throws IllegalArgumentException, which is caught.
        if (mServiceInitialized && (mScreenOnBroadcastReceiver != null)) {
            try {
                unregisterReceiver(mScreenOnBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            mServiceInitialized = false;
        }
    }

    /**
     * Packages with no launchable activity are skipped. The new-task flag is needed because the
     * activity is started from a service rather than an activity.
     */
    public void startApplication(String packageName) {

        Intent mIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (mIntent != null) {
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Starts in the foreground with notification id 1555 before any other work. Unless
     * MainActivity's static wasStartButtonPressed flag is set, the list runs right away. In
     * boot-only mode with the can-stop preference set, the service then stops itself. The flag is
     * cleared at the end, so only the start that follows a button press skips the immediate run.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);
        if (mServiceInitialized)
            return START_STICKY;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(1555, createNotification());
        else
            startForeground(1555, createNotificationForOlderAndroid());

        if(loadDataFromSharedPreferencesForTypeOfRun().equals(MainActivity.startOnBootAndScreenOn))
            registerReceiver(mScreenOnBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        if(!MainActivity.wasStartButtonPressed) {
            Log.d("br", "onStartCommand");
            startApplicationFromAutorunList(getApplicationContext());
            if (MainActivity.startOnBoot.equals(MainActivity.loadDataFromSharedPreferencesForTypeOfRun(getApplicationContext())) && MainActivity.checkBooleanInSharedPreferences(getApplicationContext(), MainActivity.nameCanStopService, MainActivity.keyCanStopService)) {
                Log.d("br", "onStartCommand - stopService()");
                stopService();
                // mForceRestart stays false, so onDestroy schedules no restart.
                return START_NOT_STICKY;
            }
        }
        mForceRestart = true;
        mServiceInitialized = true;
        MainActivity.wasStartButtonPressed = false;
        return START_STICKY;
    }

    private Notification createNotificationForOlderAndroid() {

        return new NotificationCompat.Builder(this)
                .setContentTitle("BootControl is running in background")
                .setContentText("BootControl")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build();
    }

    /**
     * Creates a channel with no importance and posts an ongoing notification that reopens
     * MainActivity, reusing an existing instance through the clear-top and single-top flags.
     * Channels need API 26, hence the separate builder for older versions.
     */
    private Notification createNotification() {

        String NOTIFICATION_CHANNEL_ID = "android.raltania.bootcontrol";

        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Background Service", NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, 0);

        Notification notification;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.autostart)
                .setContentTitle("BootControl is running in background")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)

                .setContentIntent(intent)
                .build();

        notification = notificationBuilder.getNotification();

        notificationManager.notify(1555, notification);

        return notification;
    }

    public class MyBinder extends Binder {

        BackgroundService getService() {
            return BackgroundService.this;
        }
    }

    /**
     * Schedules one launch per package on a Handler tied to the calling thread, each at the
     * running total of delays in seconds. For example, packages [a, b, c] with delays [1, 1, 3]
     * start at 1, 2 and 5 seconds. Past the end of the delay list, 1 second is used instead of the
     * running total. The launcher's own package is opened through the home intent rather than its
     * launch intent.
     */
    public void runAllApplicationsFromList() {

        String homePackage = getHomePackageName(getApplicationContext());

        int i = 0;
        int delay = 0;

        for (final String packageName : BackgroundService.listOfPackages) {

            if (i >= BackgroundService.listOfDelays.size())
                delay = 1;
            else
                delay = delay + BackgroundService.listOfDelays.get(i);

            i++;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!homePackage.equals(packageName))
                        startApplication(packageName);
                    else
                        OpenHomeScreen();
                }
            }, delay * 1000);
        }
    }

    /**
     * Resolves which app handles the home intent by default, which is the current launcher.
     */
    private String getHomePackageName(Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo res = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return res.activityInfo.packageName;
    }

    private void OpenHomeScreen() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }
}
