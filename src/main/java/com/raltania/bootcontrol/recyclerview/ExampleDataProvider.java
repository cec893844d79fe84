package com.raltania.bootcontrol.recyclerview;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.raltania.bootcontrol.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the rows in memory, starting from the list saved by
 * DraggableSwipeableExampleFragment.saveDataInSharedPreferencesForListOfPackages.
 */
public class ExampleDataProvider extends AbstractDataProvider {
    private final List<ConcreteData> mData = new ArrayList<>();
    private ConcreteData mLastRemovedData;
    private int mLastRemovedPosition = -1;
    // Rows get their ids here, so a row added after a removal does not repeat an id.
    private long mNextId;

    public ExampleDataProvider(Context context) {
        for (String token : loadDataFromSharedPreferencesForListOfPackages(context).split("--")) {
            // Splitting "" gives [""], which is no row.
            if (token.isEmpty())
                continue;
            if (DraggableSwipeableExampleFragment.isNumber(token))
                addItem(new ConcreteData(mNextId, 0, context.getString(R.string.delayInSec), 0, token,
                        ContextCompat.getDrawable(context, R.drawable.delay)));
            else
                addItem(new ConcreteData(mNextId, 0, DraggableSwipeableExampleFragment.getNameOfApplication(context, token), 0, token,
                        DraggableSwipeableExampleFragment.getApplicationIcon(context, token)));
        }
    }

    /**
     * Returns the saved list, such as "com.a--5--com.b--", or "" when nothing is saved.
     */
    public static String loadDataFromSharedPreferencesForListOfPackages(Context context) {
        return context.getSharedPreferences(DraggableSwipeableExampleFragment.savedListInSP, Context.MODE_PRIVATE)
                .getString(DraggableSwipeableExampleFragment.savedListInSPKey, "");
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Data getItem(int index) {
        return mData.get(index);
    }

    @Override
    public void removeItem(int position) {
        mLastRemovedData = mData.remove(position);
        mLastRemovedPosition = position;
    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
        mData.add(toPosition, mData.remove(fromPosition));
        mLastRemovedPosition = -1;
    }

    @Override
    public void addItem(ConcreteData item) {
        item.id = mNextId++;
        mData.add(item);
    }

    @Override
    public List<ConcreteData> getAllItems() {
        return new ArrayList<>(mData);
    }

    @Override
    public void clear() {
        mData.clear();
    }

    @Override
    public int undoLastRemoval() {
        if (mLastRemovedData == null)
            return -1;
        // After a move the old position means nothing, so the row goes back at the end.
        int position = (mLastRemovedPosition >= 0 && mLastRemovedPosition <= mData.size()) ? mLastRemovedPosition : mData.size();
        mData.add(position, mLastRemovedData);
        mLastRemovedData = null;
        mLastRemovedPosition = -1;
        return position;
    }

    public static final class ConcreteData extends Data {

        public ConcreteData(long id, int viewType, String text, int swipeReaction, String packageName, Drawable image) {
            super(id, viewType, text, packageName, image);
        }
    }
}
