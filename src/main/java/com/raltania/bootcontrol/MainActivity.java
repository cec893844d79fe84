/*
 * Main screen that starts and stops BackgroundService and stores the user's boot-control choices.
 * Each setting lives in its own SharedPreferences file that holds one value, written by helpers
 * that clear the file, put the single key and commit synchronously. Static loaders let other
 * components read the same files through any Context. onCreate binds the views and restores saved
 * state, usually after the listeners are attached so that restoring also runs the handlers. It
 * then loads ads unless the full-version flag is set, may ask for the overlay permission and
 * matches the start/stop button to whether the service is running.
 */
package com.raltania.bootcontrol;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;
import com.raltania.bootcontrol.dialogs.DialogForPermissionDisplayOverOtherApps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class  MainActivity extends AppCompatActivity
{
    ImageButton buttonStartStop; // Кнопка старт / стоп
    ImageButton btnSetupAutorun; // Кнопка настройки автозапуска
    CheckBox checkBoxForceRunService; // Чекбокс авто запуска сервиса на постоянной основе
    CheckBox checkDoNotStartBootControl; // Чекбокс "Не запускать программу" при первом запуске при включении устройства
    CheckBox checkBoxStopService; // Чекбокс "Возможность остановить сервис самостоятельно не переезжая в автозапуск и не ожидая отсановки системой"
    RadioButton radioButtonStartOnBoot; // Радио кнока "Запускать при включении устройства"
    RadioButton radioButtonStartOnBootAndScreenOn; // Радио кнока "Запускать при включении устройства + при каждом включении экрана"
    RadioGroup radioGroup; // Группа радио кнопок типа запуска

    /**
     * Each name/key pair below is a SharedPreferences file name followed by the single key stored
     * in that file.
     */
    public static String nameTypeOfRun = "nameTypeOfRun";
    public static String keyTypeOfRun = "keyTypeOfRun";
    /**
     * The initial text matches neither launch type; onCreate replaces it with the stored type,
     * which defaults to startOnBootAndScreenOn.
     */
    String typeOfRun = "typeOfRun";
    public static String startOnBoot = "startOnBoot";
    public static String startOnBootAndScreenOn = "startOnBootAndScreenOn";

    public static String checkboxAutorunServiceName = "checkboxAutorunServiceName";
    public static String checkboxAutorunServiceKey = "checkboxAutorunServiceKey";

    public static String nameFullVersion = "nameFullVersion";
    public static String  keyFullVersion = "keyFullVersion";

    public static String nameDoNotStartBootControl = "nameDoNotStartBootControl";
    public static String keyDoNotStartBootControl = "keyDoNotStartBootControl";

    public static String nameCanStopService = "nameCanStopService";
    public static String keyCanStopService = "keyCanStopService";

    // Ключи показа диалога с запросом разрешения на поверх других приложений
    public static String nameDoNotShowAgainRPOP = "nameDoNotShowAgainRPOP";
    public static String keyDoNotShowAgainRPOP = "keyDoNotShowAgainRPOP";

    DialogForPermissionDisplayOverOtherApps dialogForPermissionDisplayOverOtherApps;

    private AdView mAdView;

    /**
     * On API 26+ the service must be started with startForegroundService, and the platform then
     * expects it to call startForeground shortly. The "do not start" option is cleared afterwards,
     * both on screen and in storage.
     */
    public void startService()
    {
        wasStartButtonPressed = true;

        Intent i = new Intent(this, BackgroundService.class);
        i.setAction(BackgroundService.ACTION_AUTORUN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            this.startForegroundService(i);
        } else
        {
            this.startService(i);
        }
        // If the box was checked, unchecking it fires pressCheckboxDoNotStartBootControl, which
        // saves false as well; the next line saves false in either case.
        checkDoNotStartBootControl.setChecked(false);
        saveBooleanInSharedPreferences(nameDoNotStartBootControl, keyDoNotStartBootControl, false);
    }

    // Проверка запущен ли сервис
    private boolean isMyServiceRunning(Class<?> serviceClass)
    {
        // getRunningServices is deprecated since API 26 but still reports the caller's own
        // services, which is all this comparison by class name needs.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    // Остановка сервиса
    public void stopService()
    {
        // stopService matches the service by component, so the action set here does not affect
        // which service stops.
        Intent i = new Intent(this, BackgroundService.class);
        i.setAction(BackgroundService.ACTION_AUTORUN);
        stopService(i);

        // counter restarts at 0 in each onCreate. The 12th stop in one activity instance sets and
        // saves the full-version flag once; later stops skip the block because isFullVersion is
        // true.
        counter++;
        if (!isFullVersion && counter == 12)
        {
            isFullVersion = true;
            saveBooleanInSharedPreferences(nameFullVersion, keyFullVersion, true);

            String text = "Full version unlocked!";
            Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show();
        }
    }


    ProgressDialog progressDialog;
    public static boolean wasStartButtonPressed = false; // Была нажата кнопка старт/стоп

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // An intent without the extra reads as false and leaves the screen open.
        if (intent.getBooleanExtra("close_activity", false))
        {
            finish();
        }
    }


    boolean isFullVersion;
    int counter;

    // Create ads
    public void createAd()
    {
        // Called only from onCreate when the full-version flag is false; it initialises the ads
        // SDK with the app id resource and loads one banner into the layout's adView.
        MobileAds.initialize(this, getString(R.string.applicationIdAd));

        mAdView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
    }

    LinearLayout linearLayoutDermissionsDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Находим кнопки по ID
        buttonStartStop = findViewById(R.id.buttonStartStop);
        btnSetupAutorun = findViewById(R.id.btnSetupAutorun);

        // Находим чекбоксы
        checkBoxForceRunService = findViewById(R.id.checkBoxAutorunService);
        // This box is restored before pressCheckboxAutorunService attaches its listener, so
        // restoring does not write the value back.
        boolean isChecked = loadDataFromSharedPreferencesCheckboxAutorunService(MainActivity.this);
        checkBoxForceRunService.setChecked(isChecked);

        checkBoxStopService = findViewById(R.id.checkBoxStopService);

        checkDoNotStartBootControl = findViewById(R.id.checkDoNotStartBootControl);
        // The listener is attached before the restore, so a stored true runs the handler, which
        // saves true again and stops a running service.
        checkDoNotStartBootControl.setOnCheckedChangeListener((button, aBoolean) -> pressCheckboxDoNotStartBootControl(button, aBoolean));
        checkDoNotStartBootControl.setChecked(checkBooleanInSharedPreferences(getApplicationContext(),
                nameDoNotStartBootControl, keyDoNotStartBootControl));

        // Обявляем алгоритм для кнопок
        pressBtnSetupAutorun();
        pressCheckboxAutorunService();



        // Радио кнопки
        radioButtonStartOnBoot = findViewById(R.id.radioButtonStartOnBoot);
        radioButtonStartOnBootAndScreenOn = findViewById(R.id.radioButtonStartOnBootAndScreenOn);
        radioGroup = findViewById(R.id.radioGroup);
        // The listener is attached before selectProperRadioButtonForRun() restores the stored
        // type. Restoring therefore runs pressRadioButton, which sets the stop-checkbox visibility;
        // the type does not change, so a running service is left alone. If the stored value
        // matches neither type, no button is checked and the visibility stays as in the layout.
        radioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> pressRadioButton(radioGroup, checkedId));

        // Falls back to startOnBootAndScreenOn when no type was ever saved.
        typeOfRun = loadDataFromSharedPreferencesForTypeOfRun(getApplicationContext());
        selectProperRadioButtonForRun();

        // Загружаем ключ полной версии
        // Включена ли она или нет
        isFullVersion = checkBooleanInSharedPreferences(getApplicationContext(), nameFullVersion, keyFullVersion);
        if (!isFullVersion)
        {
            createAd();
        }
        counter = 0;

        // May show the overlay-permission dialog; its result arrives in onActivityResult.
        RequestActionManageOverlayPermission();

        // isMiUi runs a getprop process, and on MIUI the panel describing extra permissions is
        // made visible.
        if (isMiUi())
        {
            linearLayoutDermissionsDescription = findViewById(R.id.linearLayoutDermissionsDescription);
            linearLayoutDermissionsDescription.setVisibility(LinearLayout.VISIBLE);
        }

        changeStateOfButtonStartStop();
        buttonStartStop.setOnClickListener(view -> pressButtonStartStop());

        checkBoxStopService.setOnCheckedChangeListener((button, aBoolean) -> pressCheckBoxStopService(button, aBoolean));
        // As with the other boxes, a stored true fires pressCheckBoxStopService, which only saves
        // the same value again.
        checkBoxStopService.setChecked(checkBooleanInSharedPreferences(getApplicationContext(), nameCanStopService, keyCanStopService));
    }

    /**
     * setChecked with the state the box already has does not fire the listener again, so there is
     * no recursion. When the box is checked and the service is running, the service is stopped,
     * which also advances counter.
     */
    private void pressCheckboxDoNotStartBootControl(CompoundButton button, boolean aBoolean)
    {
        saveBooleanInSharedPreferences(nameDoNotStartBootControl, keyDoNotStartBootControl, aBoolean);
        checkDoNotStartBootControl.setChecked(aBoolean);
        if (checkDoNotStartBootControl.isChecked())
        {
            if (isMyServiceRunning(BackgroundService.class))
            {
                stopService();
                buttonStartStop.setBackgroundResource(R.drawable.custom_button_start);
            }
        }
    }

    private void pressCheckBoxStopService(CompoundButton button, boolean aBoolean)
    {
        saveBooleanInSharedPreferences(nameCanStopService, keyCanStopService, aBoolean);
        checkBoxStopService.setChecked(aBoolean);
    }

    /**
     * typeOfRun must already hold the current type; pressRadioButton updates it before calling
     * this.
     */
    private void setVisibilityOfCheckboxStopService()
    {
        // The checkbox is shown only for the startOnBoot type.
        if (startOnBoot.equals(typeOfRun))
        {
            checkBoxStopService.setVisibility(View.VISIBLE);
        } else
        {
            checkBoxStopService.setVisibility(View.GONE);
        }
    }

    /**
     * The choice follows the live service state, not any stored flag. The start branch repeats the
     * clearing of the "do not start" option that startService already does.
     */
    private void pressButtonStartStop()
    {
        // Зпускаем или останавливаем
        if (isMyServiceRunning(BackgroundService.class))
        {
            stopService();
            buttonStartStop.setBackgroundResource(R.drawable.custom_button_start);
        } else
        {
            startService();
            buttonStartStop.setBackgroundResource(R.drawable.custom_button_stop);
            saveBooleanInSharedPreferences(nameDoNotStartBootControl, keyDoNotStartBootControl, false);
            checkDoNotStartBootControl.setChecked(false);
        }
    }


    /**
     * Keeps the button drawable in step with the service's actual state when the screen opens.
     */
    private void changeStateOfButtonStartStop()
    {
        // Если сервис запущен то значит надпись на кнопке: "ОСТАНОВИТЬ"
        // Если не запущен, то просто: "ЗАПУСТИТЬ
        if (isMyServiceRunning(BackgroundService.class))
        {
            buttonStartStop.setBackgroundResource(R.drawable.custom_button_stop);
        } else
        {
            buttonStartStop.setBackgroundResource(R.drawable.custom_button_start);
        }
    }

    private void showPermissionsDialog()
    {
        // Opens the MIUI security-center permission editor for this package; startActivity throws
        // ActivityNotFoundException where that component does not exist.
        Intent i = new Intent("miui.intent.action.APP_PERM_EDITOR");
        i.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        i.putExtra("extra_pkgname", getPackageName());
        startActivity(i);
    }

    boolean checkPermissionActionManageOverlay = false;
    /**
     * onActivityResult reacts only to this request code.
     */
    int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 9978;

    public static boolean isMiUi()
    {
        // TextUtils.isEmpty treats null as empty, so both an unset property and a failed getprop
        // give false.
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    public static String getSystemProperty(final String propName)
    {
        String line;
        BufferedReader input = null;
        try
        {
            // Runs getprop and reads only the first line of its output; an unset property yields
            // an empty or null line.
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex)
        {
            return null;
        } finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }


    /**
     * Below API 23 it returns true without a check; from API 23 it returns true only when the
     * app-op mode is MODE_ALLOWED.
     */
    private boolean checkUsagePermission()
    {
        // from Android M onwards (API 23+) App Ops check is required
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true; // No need to check in older versions.

        AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        int appOpsMode = appOpsManager.checkOpNoThrow("android:read_sms", android.os.Process.myUid(), getPackageName());
        boolean granted = appOpsMode == AppOpsManager.MODE_ALLOWED;
        return granted;
    }

    /**
     * Applies only above API 28, and only while the "do not show again" flag is false. If overlays
     * are not allowed, it shows the dialog and keeps a reference so onActivityResult can close it.
     */
    private void RequestActionManageOverlayPermission()
    {
        // Проверка разрешения на поверх других окон
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
        {
            if (!checkBooleanInSharedPreferences(getApplicationContext(), nameDoNotShowAgainRPOP, keyDoNotShowAgainRPOP))
            {
                if (!Settings.canDrawOverlays(this))
                {
                    checkPermissionActionManageOverlay = false;
                } else
                {
                    checkPermissionActionManageOverlay = true;
                }

                if (!checkPermissionActionManageOverlay)
                {
                    dialogForPermissionDisplayOverOtherApps = new DialogForPermissionDisplayOverOtherApps();
                    dialogForPermissionDisplayOverOtherApps.showDialog(MainActivity.this);
                }
            }
        }
    }

    // Определяем ту радио кнопку которая в нажатом состоянии
    public void selectProperRadioButtonForRun()
    {
        // A stored value matching neither type leaves both buttons unchecked.
        if (typeOfRun.equals(startOnBoot))
        {
            radioButtonStartOnBoot.setChecked(true);
        } else if (typeOfRun.equals(startOnBootAndScreenOn))
        {
            radioButtonStartOnBootAndScreenOn.setChecked(true);
        }
    }

    /**
     * For example, with startOnBoot saved and the service running, tapping the screen-on button
     * sets typeOfRun to startOnBootAndScreenOn, saves it, hides the stop checkbox and restarts the
     * service. An id matching neither case, such as -1 after the group is cleared, keeps the old
     * type but still saves it.
     */
    private void pressRadioButton(RadioGroup radioGroup, int checkedId)
    {
        String previousTypeOfRun = typeOfRun;
        switch (checkedId)
        {
            case R.id.radioButtonStartOnBoot:
                // The group has already checked this button, so these calls only repeat the state.
                radioButtonStartOnBoot.setChecked(true);
                radioButtonStartOnBootAndScreenOn.setChecked(false);
                typeOfRun = startOnBoot;
                break;
            case R.id.radioButtonStartOnBootAndScreenOn:
                radioButtonStartOnBoot.setChecked(false);
                radioButtonStartOnBootAndScreenOn.setChecked(true);
                typeOfRun = startOnBootAndScreenOn;
                break;
            default:
                break;
        }

        saveDataInSharedPreferencesForTypeOfRun();
        setVisibilityOfCheckboxStopService();
        // A running service is stopped and started again after a new type is saved. This also
        // increments counter.
        if (!typeOfRun.equals(previousTypeOfRun) && isMyServiceRunning(BackgroundService.class))
        {
            stopService();
            startService();
        }
    }

    // Сохраняем данные для типа запуска в памяти
    public void saveDataInSharedPreferencesForTypeOfRun()
    {
        // clear() drops any other key in this file. commit() writes synchronously, so the new type
        // is on disk before the caller continues; the returned success flag is ignored.
        SharedPreferences sp = getSharedPreferences(nameTypeOfRun, MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();

        ed.clear();
        ed.putString(keyTypeOfRun, typeOfRun);
        ed.commit();
    }

    /**
     * Static so that other components can read the launch type with their own Context.
     */
    public static String loadDataFromSharedPreferencesForTypeOfRun(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences(nameTypeOfRun, MODE_PRIVATE);
        return sp.getString(keyTypeOfRun, startOnBootAndScreenOn);
    }

    public static boolean checkBooleanInSharedPreferences(Context context, String name, String key)
    {
        SharedPreferences sp = context.getSharedPreferences(name, MODE_PRIVATE);
        // A key that was never stored reads as false.
        return sp.getBoolean(key, false);
    }

    public void saveBooleanInSharedPreferences(String name, String key, boolean value)
    {
        SharedPreferences sp = getSharedPreferences(name, MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();

        // Because clear() empties the whole file, each name passed here must own exactly one key.
        ed.clear();
        ed.putBoolean(key, value);
        ed.commit();
    }

    // Сохраняем состояние чекбокса автозапуска сервиса при его изменении
    private void pressCheckboxAutorunService()
    {
        // Every toggle is saved immediately; there is no separate save step.
        checkBoxForceRunService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                saveDataInSharedPreferencesForCheckboxAutorunService(b);
            }
        });
    }

    public void saveDataInSharedPreferencesForCheckboxAutorunService(boolean chexboxData)
    {
        SharedPreferences sp = getSharedPreferences(checkboxAutorunServiceName, MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();

        ed.clear();
        ed.putBoolean(checkboxAutorunServiceKey, chexboxData);
        ed.commit();
    }

    /**
     * Missing value reads as false, so forced auto-run is off until the user enables it.
     */
    public static boolean loadDataFromSharedPreferencesCheckboxAutorunService(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences(checkboxAutorunServiceName, MODE_PRIVATE);
        return sp.getBoolean(checkboxAutorunServiceKey, false);
    }

    // Кнопка настройки автозапуска
    public void pressBtnSetupAutorun()
    {
        btnSetupAutorun.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(MainActivity.this, AutorunList.class);
                // Passes a fixed "key" extra to AutorunList; its meaning is decided there.
                intent.putExtra("key", "112");
                startActivity(intent);
            }

        });
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // progressDialog may be null, so it is dismissed only when set.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE)
        {
            // The permission can only be checked here on the same API levels where the request was
            // made.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            {
                if (!Settings.canDrawOverlays(this))
                {
                    showSnackbar(MainActivity.this, getString(R.string.permissionDeniedRequestActionManageOverlayPermission), 5000);
                } else
                {
                    showSnackbar(MainActivity.this, getString(R.string.permissionGrantedRequestActionManageOverlayPermission), 5000);
                    // A screen recreated after the permission was granted has no dialog to close.
                    if (dialogForPermissionDisplayOverOtherApps != null)
                        dialogForPermissionDisplayOverOtherApps.closeDialog();
                }
            }
        }
    }

    /**
     * Anchors to the activity's content root so the snackbar appears on any layout; the duration
     * is in milliseconds, such as 5000 here.
     */
    public void showSnackbar(Activity activity, String messageText, int duration)
    {
        Snackbar.make(activity.findViewById(android.R.id.content), messageText, duration).show();
    }
}
