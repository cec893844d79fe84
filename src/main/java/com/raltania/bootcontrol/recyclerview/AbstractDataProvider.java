package com.raltania.bootcontrol.recyclerview;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * The ordered rows of the autorun list as the editor shows them.
 */
public abstract class AbstractDataProvider {

    /**
     * One row: an app (its package name) or a delay (its seconds in the package-name field).
     */
    public static class Data {
        long id;
        private final int viewType;
        private String text;
        private String packageName;
        private Drawable image;
        private boolean pinned;

        Data(long id, int viewType, String text, String packageName, Drawable image) {
            this.id = id;
            this.viewType = viewType;
            this.text = text;
            this.packageName = packageName;
            this.image = image;
        }

        public long getId() {
            return id;
        }

        public int getViewType() {
            return viewType;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public Drawable getImage() {
            return image;
        }

        public void setImage(Drawable image) {
            this.image = image;
        }

        public boolean isPinned() {
            return pinned;
        }

        public void setPinned(boolean pinned) {
            this.pinned = pinned;
        }
    }

    public abstract int getCount();

    public abstract Data getItem(int index);

    public abstract void removeItem(int position);

    public abstract void moveItem(int fromPosition, int toPosition);

    public abstract void addItem(ExampleDataProvider.ConcreteData item);

    public abstract List<ExampleDataProvider.ConcreteData> getAllItems();

    public abstract void clear();

    /**
     * Puts the last removed row back and returns its position, or -1 when nothing is to restore.
     */
    public abstract int undoLastRemoval();
}
