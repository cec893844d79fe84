/*
 * Runs AutorunList under Robolectric, starting each test from a saved list of rows written to
 * SharedPreferences. It checks loading, the app drop-down, adding apps and delays, saving,
 * deleting, swiping, dragging and editing rows. Drag and swipe gestures are replaced by direct
 * calls into the adapter that do what the library's managers would do. After each action the main
 * looper is idled, so that posted work has run before anything is asserted.
 */
package com.raltania.bootcontrol;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.raltania.bootcontrol.recyclerview.AbstractDataProvider;
import com.raltania.bootcontrol.recyclerview.DraggableSwipeableExampleAdapter;
import com.raltania.bootcontrol.recyclerview.DraggableSwipeableExampleFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutorunListTest {
    /**
     * This is the same store ExampleDataProvider reads when the screen opens.
     */
    private final SharedPreferences saved = RuntimeEnvironment.getApplication()
            .getSharedPreferences(DraggableSwipeableExampleFragment.savedListInSP, Context.MODE_PRIVATE);
    private AutorunList a;

    @Before
    public void setUp() throws Exception {
        // the app list loads in an AsyncTask: run it in place
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The tests expect this to install apps titled Alpha, Beta and Home with packages
        // com.alpha, com.beta and com.home.
        Device.installLauncherAndHomeApps();
    }

    /**
     * The list must be saved before the activity is built, because the data provider reads it
     * while it is being created.
     */
    private void open(String savedList) {
        saved.edit().putString(DraggableSwipeableExampleFragment.savedListInSPKey, savedList).commit();
        a = Robolectric.buildActivity(AutorunList.class).setup().get();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Joins each row's package-name field; a delay row holds its seconds there, so
     * "com.alpha--5--" reads as "com.alpha,5".
     */
    private String rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < a.getDataProvider().getCount(); i++)
            names.add(a.getDataProvider().getItem(i).getPackageName());
        return String.join(",", names);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Types the title, then taps the first suggestion. */
    private static void pick(AutoCompleteTextView actv, String title) {
        actv.setText(title);
        shadowOf(getMainLooper()).idle();
        tapSuggestion(actv, 0);
    }

    /** Taps the suggestion at this position, as in the drop-down's list. */
    private static void tapSuggestion(AutoCompleteTextView actv, int position) {
        // A throwaway ListView carries the drop-down's adapter, so the listener reads the item at
        // the given position just as a tap in the real list would.
        ListView dropDown = new ListView(actv.getContext());
        dropDown.setAdapter(actv.getAdapter());
        actv.getOnItemClickListener().onItemClick(dropDown, actv, position, 0);
    }

    private RecyclerView recycler() {
        return a.findViewById(R.id.recycler_view);
    }

    /**
     * The drag and swipe managers wrap the adapter, so the RecyclerView's own adapter has to be
     * unwrapped.
     */
    private DraggableSwipeableExampleAdapter adapter() {
        return WrapperAdapterUtils.findWrappedAdapter(recycler().getAdapter(), DraggableSwipeableExampleAdapter.class);
    }

    private DraggableSwipeableExampleAdapter.MyViewHolder holder(int position) {
        return (DraggableSwipeableExampleAdapter.MyViewHolder) recycler().findViewHolderForAdapterPosition(position);
    }

    /** What RecyclerViewSwipeManager does once a row is swiped past its threshold. */
    private void swipe(int position, int result) {
        SwipeResultAction action = adapter().onSwipeItem(holder(position), position, result);
        action.performAction();
        action.slideAnimationEnd();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void savedListShowsOnOpening() {
        // Three saved entries give three rows; the "5" becomes a delay row whose text is the delay
        // label.
        open("com.alpha--5--com.beta--");
        assertEquals("com.alpha,5,com.beta", rows());
        AbstractDataProvider.Data app = a.getDataProvider().getItem(0);
        assertEquals("Alpha", app.getText());
        assertNotNull(app.getImage());
        assertEquals(a.getString(R.string.delayInSec), a.getDataProvider().getItem(1).getText());
        assertEquals(3, recycler().getChildCount());
        assertEquals("Beta", ((TextView) holder(2).itemView.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void installedAppsLoadIntoDropDownAndTypingFilters() {
        open("");
        AutoCompleteTextView actv = a.findViewById(R.id.actv);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < actv.getAdapter().getCount(); i++)
            titles.add(((AppItem) actv.getAdapter().getItem(i)).getTitle());
        assertTrue(titles.toString(), titles.containsAll(List.of("Alpha", "Beta", "Home")));

        // The leading spaces and upper case are expected to be ignored, leaving only Beta.
        actv.setText("  BET");
        shadowOf(getMainLooper()).idle();
        assertEquals(1, actv.getAdapter().getCount());
        assertEquals("com.beta", ((AppItem) actv.getAdapter().getItem(0)).getPackageName());
    }

    @Test
    public void addsPickedAppOrAsksForOne() {
        open("");
        // With no app picked, the add button only shows an error and adds no row.
        click(R.id.btnAddToRecyclerView);
        assertTrue(Device.shows(a, R.string.errorSelectApp));
        assertEquals("", rows());

        pick(a.findViewById(R.id.actv), "Beta");
        click(R.id.btnAddToRecyclerView);
        assertEquals("com.beta", rows());
        assertEquals("Beta", a.getDataProvider().getItem(0).getText());
    }

    @Test
    public void addsDelayChosenOnSeekBar() {
        open("com.alpha--");
        ((SeekBar) a.findViewById(R.id.seekBarDelay)).setProgress(3);
        click(R.id.buttonAddDelay);
        assertEquals("com.alpha,5", rows());
        assertEquals(a.getString(R.string.delayInSec), a.getDataProvider().getItem(1).getText());
    }

    @Test
    public void savesListButRefusesTwoDelaysInARow() {
        open("com.alpha--");
        ((SeekBar) a.findViewById(R.id.seekBarDelay)).setProgress(3);
        click(R.id.buttonAddDelay);
        // Each saved entry is followed by "--", so the stored text ends with one.
        click(R.id.btnSave);
        assertEquals("com.alpha--5--", saved.getString(DraggableSwipeableExampleFragment.savedListInSPKey, null));
        assertTrue(Device.shows(a, R.string.savedCorrectly));

        // A second delay right after the first is refused on save, and the stored text stays as it
        // was.
        click(R.id.buttonAddDelay);
        click(R.id.btnSave);
        assertTrue(Device.shows(a, R.string.error_cannotSave));
        assertEquals("com.alpha--5--", saved.getString(DraggableSwipeableExampleFragment.savedListInSPKey, null));
    }

    @Test
    public void deletesAllOrSaysListIsEmpty() {
        open("com.alpha--5--com.beta--");
        // The first press empties a full list without an error; a second press on the empty list
        // shows one.
        click(R.id.btnDeleteAll);
        assertEquals("", rows());
        assertEquals(0, recycler().getChildCount());
        assertFalse(Device.shows(a, R.string.error_noItemToDelete));
        click(R.id.btnDeleteAll);
        assertTrue(Device.shows(a, R.string.error_noItemToDelete));
    }

    @Test
    public void swipeRightRemovesRowAndUndoPutsItBack() {
        open("com.alpha--5--com.beta--");
        // Removing row 0 shows a snackbar whose undo puts the row back at index 0, since nothing
        // moved in between.
        swipe(0, SwipeableItemConstants.RESULT_SWIPED_RIGHT);
        assertEquals("5,com.beta", rows());
        assertTrue(Device.shows(a, R.string.snack_bar_text_item_removed));

        Device.find(a.getWindow().getDecorView(), a.getString(R.string.snack_bar_action_undo)).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("com.alpha,5,com.beta", rows());
    }

    @Test
    public void swipeLeftPinsRowAndDialogKeepsOrUnpinsIt() {
        open("com.alpha--5--com.beta--");
        // Pinning row 1 opens the pinned dialog; its Cancel button is expected to clear the pin.
        swipe(1, SwipeableItemConstants.RESULT_SWIPED_LEFT);
        assertTrue(a.getDataProvider().getItem(1).isPinned());
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("item pinned dialog");
        assertTrue(dialog.getDialog().isShowing());

        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(a.getDataProvider().getItem(1).isPinned());
    }

    @Test
    public void dragByHandleReordersRows() {
        open("com.alpha--5--com.beta--");
        DraggableSwipeableExampleAdapter.MyViewHolder row = holder(0);
        // This assumes the container sits unslid at the row's left edge, so one pixel right of the
        // handle's left edge lies inside the handle, and x = 1 lies outside it.
        int handleX = row.itemView.findViewById(R.id.drag_handle).getLeft() + 1;
        assertTrue(adapter().onCheckCanStartDrag(row, 0, handleX, 1));
        assertFalse(adapter().onCheckCanStartDrag(row, 0, 1, 1));

        // Removing index 0 and inserting at 2 turns alpha, 5, beta into 5, beta, alpha.
        adapter().onMoveItem(0, 2);
        assertEquals("5,com.beta,com.alpha", rows());
    }

    @Test
    public void tapOnRowChangesItsAppOrItsDelay() {
        open("com.alpha--5--com.beta--");
        // Tapping an app row opens a dialog with an app picker; OK replaces both the row's package
        // and its title.
        holder(0).itemView.findViewById(R.id.swipeContainer).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        pick(dialog.findViewById(R.id.actv), "Home");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("com.home,5,com.beta", rows());
        assertEquals("Home", a.getDataProvider().getItem(0).getText());

        // a suggestion low in the list is picked, then typing narrows the list: the pick is kept
        holder(0).itemView.findViewById(R.id.swipeContainer).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AutoCompleteTextView actv = dialog.findViewById(R.id.actv);
        // The index of Beta in the full, unfiltered suggestion list.
        int beta = 0;
        while (!"Beta".equals(((AppItem) actv.getAdapter().getItem(beta)).getTitle()))
            beta++;
        tapSuggestion(actv, beta);
        // Typing after the tap narrows the list, but OK must still save Beta, which was tapped at
        // its old index.
        actv.setText("Al");
        shadowOf(getMainLooper()).idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("com.beta,5,com.beta", rows());

        // 7 seconds is accepted, while 1 second is refused with an error and leaves the row at 7.
        setDelay("7");
        assertEquals("com.beta,7,com.beta", rows());
        setDelay("1");
        assertTrue(Device.shows(a, R.string.error_delayCannotSet));
        assertEquals("com.beta,7,com.beta", rows());
    }

    @Test
    public void customAdapterShowsTheRowOfItsThreeLists() {
        // The three lists are read at the same position, so row 1 shows the second entry of each.
        CustomAdapter spinner = new CustomAdapter(RuntimeEnvironment.getApplication(), List.of("Alpha", "Beta"),
                List.of(new ColorDrawable(), new ColorDrawable()), List.of("com.alpha", "com.beta"));
        View row = spinner.getDropDownView(1, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals(2, spinner.getCount());
        assertEquals("Beta", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals("com.beta", ((TextView) row.findViewById(R.id.tvPackageName)).getText().toString());
    }

    /**
     * Tapping the delay row at index 1 opens a dialog whose text field takes the new seconds, and
     * OK applies them.
     */
    private void setDelay(String seconds) {
        holder(1).itemView.findViewById(R.id.swipeContainer).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etComments)).setText(seconds);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }
}
