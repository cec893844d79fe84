package com.raltania.bootcontrol;

import android.graphics.drawable.Drawable;

/**
 * One installed app offered in the drop-down: its label, package name and icon.
 */
public class AppItem {
    private String title;
    private String packageName;
    private Drawable image;

    public AppItem(String title, String packageName, Drawable image) {
        this.title = title;
        this.packageName = packageName;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getImage() {
        return image;
    }
}
