package com.raltania.bootcontrol.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.raltania.bootcontrol.MainActivity;
import com.raltania.bootcontrol.R;

/**
 * Explains why the app needs to draw over other apps and opens the system screen that grants it.
 * The dialog stays open while the user is in the settings, until closeDialog() or its close button.
 */
public class DialogForPermissionDisplayOverOtherApps {

    // MainActivity's ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE, handled in its onActivityResult
    private static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 9978;

    AlertDialog alertDialog;

    public void showDialog(final Activity activity) {
        View view = View.inflate(activity, R.layout.dialog_permission_overlay, null);

        CheckBox checkBoxDoNotShowAgain = view.findViewById(R.id.checkBoxDoNotShowAgain);
        checkBoxDoNotShowAgain.setOnCheckedChangeListener((button, isChecked) ->
                activity.getSharedPreferences(MainActivity.nameDoNotShowAgainRPOP, Activity.MODE_PRIVATE).edit()
                        .putBoolean(MainActivity.keyDoNotShowAgainRPOP, isChecked).commit());

        view.findViewById(R.id.btnOpenOverlaySettings).setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
        });

        alertDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.titlePermissionDisplayOverOtherApps)
                .setMessage(R.string.messagePermissionDisplayOverOtherApps)
                .setView(view)
                .setNegativeButton(R.string.btn_close, null)
                .create();
        alertDialog.show();
    }

    public void closeDialog() {
        if (alertDialog != null)
            alertDialog.dismiss();
    }
}
