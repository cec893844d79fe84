/*
 * Drives BootReceiver and BackgroundService under Robolectric through SharedPreferences flags, the
 * saved list and a simulated main-looper clock. The timing tests advance the clock in steps and
 * read which app was launched in each step. Other tests check self-stopping and the restart alarm,
 * and the static helpers that split the saved list into packages and summed delays.
 */
package com.raltania.bootcontrol;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.raltania.bootcontrol.recyclerview.DraggableSwipeableExampleFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Device.installLauncherAndHomeApps();
        // The flag is static, so it is reset before each test to keep one test's value out of the
        // next.
        MainActivity.wasStartButtonPressed = false;
    }

    private void saveList(String list) {
        app.getSharedPreferences(DraggableSwipeableExampleFragment.savedListInSP, Context.MODE_PRIVATE).edit()
                .putString(DraggableSwipeableExampleFragment.savedListInSPKey, list).commit();
    }

    private void saveTrue(String name, String key) {
        app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean(key, true).commit();
    }

    private void saveRunType(String typeOfRun) {
        app.getSharedPreferences(MainActivity.nameTypeOfRun, Context.MODE_PRIVATE).edit().putString(MainActivity.keyTypeOfRun, typeOfRun).commit();
    }

    /**
     * Creates the service and sends it one start command with flags 0 and start id 1.
     */
    private static ServiceController<BackgroundService> startService() {
        return Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
    }

    /** The package of the app launched within the next seconds, or null. */
    private String launchedWithin(double seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
        Intent launched = shadowOf(app).getNextStartedActivity();
        if (launched == null)
            return null;
        return launched.hasCategory(Intent.CATEGORY_HOME) ? "home screen" : launched.getPackage();
    }

    @Test
    public void bootStartsServiceUnlessDoNotStartIsSaved() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        assertEquals(BackgroundService.ACTION_AUTORUN, started.getAction());

        saveTrue(MainActivity.nameDoNotStartBootControl, MainActivity.keyDoNotStartBootControl);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startLaunchesListInOrderAfterSummedDelays() {
        // The trailing 5 is dropped and apps without a delay before them get 1 second. The
        // launches fall at 1 s (alpha), 4 s (beta, 3 s later) and 5 s (com.home, expected as a
        // home intent), and nothing follows.
        saveList("com.alpha--3--com.beta--com.home--5--");
        startService();
        assertNull(launchedWithin(0.9));
        assertEquals("com.alpha", launchedWithin(0.1));
        assertNull(launchedWithin(2.9));
        assertEquals("com.beta", launchedWithin(0.1));
        assertEquals("home screen", launchedWithin(1));
        assertNull(launchedWithin(10));
    }

    @Test
    public void startFromStartButtonLaunchesNothing() {
        saveList("com.alpha--");
        // Set as if the start button had just been pressed; the service then launches nothing.
        MainActivity.wasStartButtonPressed = true;
        startService();
        assertNull(launchedWithin(10));
    }

    @Test
    public void screenOnRelaunchesListOnlyInBootAndScreenOnMode() {
        saveList("com.alpha--");
        // With no run type saved, turning the screen on launches the list again; after startOnBoot
        // is saved, it does not.
        ServiceController<BackgroundService> service = startService();
        assertEquals("com.alpha", launchedWithin(1));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals("com.alpha", launchedWithin(1));
        // The first service is destroyed so that its screen-on handling cannot answer the second
        // part.
        service.destroy();

        saveRunType(MainActivity.startOnBoot);
        startService();
        assertEquals("com.alpha", launchedWithin(1));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(launchedWithin(1));
    }

    @Test
    public void onBootModeStopsItselfOnlyWithStopServiceBox() {
        saveRunType(MainActivity.startOnBoot);
        startService();
        assertNull(shadowOf(app).getNextStoppedService());

        // Only with the can-stop flag saved does the startOnBoot service stop itself. The
        // keep-running flag is saved too, to show that it does not schedule a restart after such a
        // stop.
        saveTrue(MainActivity.nameCanStopService, MainActivity.keyCanStopService);
        saveTrue(MainActivity.checkboxAutorunServiceName, MainActivity.checkboxAutorunServiceKey);
        startService().destroy();
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // the keep-running box does not bring back a service that stopped itself
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void destroyedServiceIsRestartedOnlyWithKeepRunningBox() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Without the keep-running flag a destroyed service schedules no alarm; with it, the
        // alarm's pending intent targets BackgroundService again.
        startService().destroy();
        assertNull(alarms.getNextScheduledAlarm());

        saveTrue(MainActivity.checkboxAutorunServiceName, MainActivity.checkboxAutorunServiceKey);
        startService().destroy();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BackgroundService.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void trailingDelaysAreDropped() {
        // Delays at the end are removed until an app is last: "a,3,b,5,2" loses 5 and 2, and a
        // list of only delays ends up empty.
        List<String> list = new ArrayList<>(List.of("a", "3", "b", "5", "2"));
        BackgroundService.deleteDelayIfIsLastOnList(list);
        assertEquals(List.of("a", "3", "b"), list);

        list = new ArrayList<>(List.of("3", "2"));
        BackgroundService.deleteDelayIfIsLastOnList(list);
        assertTrue(list.isEmpty());

        // what splitting an empty saved list gives
        list = new ArrayList<>(List.of(""));
        BackgroundService.deleteDelayIfIsLastOnList(list);
        assertTrue(list.isEmpty());
    }

    @Test
    public void delaysAddUpAndBelongToTheNextApp() {
        // Each app gets the sum of the delays just before it, or 1 if there are none. Here a gets
        // 1, b gets 3, c gets 1 and d gets 2 + 4 = 6.
        BackgroundService.addDelayAndPackagesToSeperateLists(List.of("a", "3", "b", "c", "2", "4", "d"));
        assertEquals(List.of("a", "b", "c", "d"), BackgroundService.listOfPackages);
        assertEquals(List.of(1, 3, 1, 6), BackgroundService.listOfDelays);

        // The static lists are replaced on each call, so only a and b remain, with a leading delay
        // of 4 going to a.
        BackgroundService.addDelayAndPackagesToSeperateLists(List.of("4", "a", "b"));
        assertEquals(List.of("a", "b"), BackgroundService.listOfPackages);
        assertEquals(List.of(4, 1), BackgroundService.listOfDelays);
    }
}
