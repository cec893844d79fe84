/*
 * Fakes installed apps in Robolectric's package manager and searches a screen's view tree for
 * text, as helpers for the screen tests. install registers a package with a label and icon, plus
 * one activity whose MAIN filter carries the given category. find walks the view tree depth first,
 * and shows runs that search over a whole activity window for a string resource.
 */
package com.raltania.bootcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** What a device has and shows: installed apps, and text on the screen. */
final class Device {

    /** Installs an app whose activity answers MAIN with the given category, as a device would. */
    static void install(String pkg, String label, String category) throws Exception {
        // Changes go to the shadow of the application's own package manager, so the code under
        // test sees the same apps when it queries it.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(pi);
        // An icon is set so that code that loads app icons gets a drawable rather than none.
        pm.setApplicationIcon(pkg, new ColorDrawable());
        // The activity name is derived from the package, e.g. "com.alpha" gives "com.alpha.Main".
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        // The default category is added so the activity also matches resolution that needs it, as
        // MATCH_DEFAULT_ONLY queries do.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(cn, filter);
    }

    static void installLauncherAndHomeApps() throws Exception {
        install("com.alpha", "Alpha", Intent.CATEGORY_LAUNCHER);
        install("com.beta", "Beta", Intent.CATEGORY_LAUNCHER);
        install("com.home", "Home", Intent.CATEGORY_HOME);
    }

    /**
     * Pre-order, depth-first search that returns the first TextView whose text equals the given
     * string exactly, or null if none does.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static boolean shows(Activity a, int stringId) {
        // Searching the decor view covers everything in the window, such as snackbars, not only
        // the layout set as content.
        return find(a.getWindow().getDecorView(), a.getString(stringId)) != null;
    }
}
