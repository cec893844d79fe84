/*
 * Runs MainActivity under Robolectric and checks what its controls save, start and show. start
 * builds a fully set-up activity and drains the main looper, and click does the same after a
 * click, so work the screen posts is done before any assertion. The running state of the
 * background service is faked through the ActivityManager's list of running services. Starts and
 * stops are read back from the application's queues of started and stopped services, and saved
 * settings through MainActivity's static helpers. Several tests call start a second time to check
 * what a freshly created screen reads back.
 */
package com.raltania.bootcontrol;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Preferences and the started and stopped service queues live on this application, so they
     * carry over when start is called again within one test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity a;

    private void start() {
        // setup takes the activity through create, start and resume, and idle then runs anything
        // posted to the main thread.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** What the system reports as running, which is what the screen reads. */
    private void serviceRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, BackgroundService.class);
        // setServices replaces the whole list, so false reports no service running at all.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running ? List.of(info) : List.of());
    }

    private int startStopImage() {
        // getCreatedFromResId gives the drawable resource the background was made from, so tests
        // can tell the start image from the stop image.
        return shadowOf(a.findViewById(R.id.buttonStartStop).getBackground()).getCreatedFromResId();
    }

    private boolean saved(String name, String key) {
        return MainActivity.checkBooleanInSharedPreferences(app, name, key);
    }

    private void assertServiceStarted() {
        // getNextStartedService removes the intent it returns, so each call checks one more start,
        // in order.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        assertEquals(BackgroundService.ACTION_AUTORUN, started.getAction());
    }

    private void assertServiceStopped() {
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void launcherOpensMainScreenAndRequestsAnAd() {
        start();
        for (int id : new int[]{R.id.buttonStartStop, R.id.checkBoxAutorunService, R.id.checkDoNotStartBootControl,
                R.id.checkBoxStopService, R.id.radioButtonStartOnBoot, R.id.radioButtonStartOnBootAndScreenOn, R.id.btnSetupAutorun})
            assertNotNull(a.findViewById(id));
        assertTrue(((RadioButton) a.findViewById(R.id.radioButtonStartOnBootAndScreenOn)).isChecked());
        // AdView.loadAd gives the view a grey background, so a non-null background means an ad was
        // loaded.
        assertNotNull("ad requested", a.findViewById(R.id.adView).getBackground());
    }

    @Test
    public void startStopButtonStartsAndStopsServiceAndShowsItsState() {
        start();
        assertEquals(R.drawable.custom_button_start, startStopImage());
        click(R.id.buttonStartStop);
        assertServiceStarted();
        // The image is expected to change straight after the click, though the service is not yet
        // reported as running.
        assertEquals(R.drawable.custom_button_stop, startStopImage());

        // With the service reported as running, the next click is expected to stop it.
        serviceRunning(true);
        click(R.id.buttonStartStop);
        assertServiceStopped();
        assertEquals(R.drawable.custom_button_start, startStopImage());

        // The service is still reported running from the earlier call, so a new screen must read
        // that state and show the stop image.
        start();
        assertEquals(R.drawable.custom_button_stop, startStopImage());
    }

    @Test
    public void runTypeIsSavedAndRestartsRunningService() {
        start();
        serviceRunning(true);
        click(R.id.radioButtonStartOnBoot);
        assertEquals(MainActivity.startOnBoot, MainActivity.loadDataFromSharedPreferencesForTypeOfRun(app));
        assertEquals(View.VISIBLE, a.findViewById(R.id.checkBoxStopService).getVisibility());
        // Stops and starts are kept in separate queues, so the order between this stop and the
        // following start is not checked.
        assertServiceStopped();
        assertServiceStarted();

        click(R.id.radioButtonStartOnBootAndScreenOn);
        assertEquals(MainActivity.startOnBootAndScreenOn, MainActivity.loadDataFromSharedPreferencesForTypeOfRun(app));
        assertEquals(View.GONE, a.findViewById(R.id.checkBoxStopService).getVisibility());
    }

    @Test
    public void checkboxesAreSavedAndDoNotStartStopsRunningService() {
        start();
        click(R.id.checkBoxAutorunService);
        assertTrue(MainActivity.loadDataFromSharedPreferencesCheckboxAutorunService(app));
        // The stop checkbox is hidden unless start-on-boot is chosen, so that run type is chosen
        // first, as a user would have to.
        click(R.id.radioButtonStartOnBoot);
        click(R.id.checkBoxStopService);
        assertTrue(saved(MainActivity.nameCanStopService, MainActivity.keyCanStopService));

        // Only now is the service reported running, so clicking the do-not-start box must stop it.
        serviceRunning(true);
        click(R.id.checkDoNotStartBootControl);
        assertTrue(saved(MainActivity.nameDoNotStartBootControl, MainActivity.keyDoNotStartBootControl));
        assertServiceStopped();
        assertEquals(R.drawable.custom_button_start, startStopImage());
    }

    @Test
    public void twelfthStopUnlocksFullVersionAndNextStartRequestsNoAd() {
        start();
        serviceRunning(true);
        // i runs from 1 to 11, giving eleven stops while the service stays reported as running;
        // the flag must still be unset until the twelfth.
        for (int i = 1; i < 12; i++)
            click(R.id.buttonStartStop);
        assertFalse(saved(MainActivity.nameFullVersion, MainActivity.keyFullVersion));
        click(R.id.buttonStartStop);
        assertTrue(saved(MainActivity.nameFullVersion, MainActivity.keyFullVersion));

        start();
        assertNull("no ad requested", a.findViewById(R.id.adView).getBackground());
    }

    @Test
    public void setupButtonOpensAutorunList() {
        start();
        click(R.id.btnSetupAutorun);
        // The setup button must start AutorunList, compared by its class name.
        assertEquals(AutorunList.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void overlayDialogOpensSettingsForResultAndResultsGiveSnackbars() {
        start();
        // The overlay permission has not been granted yet, so starting the screen shows the
        // overlay dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnOpenOverlaySettings).performClick();
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        // The same request code is passed directly to onActivityResult further down.
        assertEquals(9978, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:" + app.getPackageName(), request.intent.getDataString());

        // receiveResult delivers the result to onActivityResult with the request code recorded for
        // this intent.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idle();
        assertTrue(Device.shows(a, R.string.permissionDeniedRequestActionManageOverlayPermission));
        assertTrue(dialog.isShowing());

        // The permission is granted before the result arrives, so the screen must report success
        // and close the dialog.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
        assertTrue(Device.shows(a, R.string.permissionGrantedRequestActionManageOverlayPermission));
        assertFalse(dialog.isShowing());

        // the screen was recreated while in the settings, after the permission was granted
        start();
        // This new instance started no request, so the result is passed to it directly, and it
        // still reports the grant.
        a.onActivityResult(9978, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
        assertTrue(Device.shows(a, R.string.permissionGrantedRequestActionManageOverlayPermission));
    }

    @Test
    public void doNotShowAgainKeepsOverlayDialogAway() {
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.checkBoxDoNotShowAgain).performClick();
        dialog.dismiss();
        start();
        // The latest dialog is still the old one, so the second start created no new dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
