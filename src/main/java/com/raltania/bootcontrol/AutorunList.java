/*
 * Hosts the editable autorun list: a list fragment that shows the entries and a headless fragment
 * that holds their data, both found again by tag. The list fragment calls back here when an entry
 * is removed, pinned or tapped. A tap opens a dialog whose form depends on the entry: a numeric
 * entry is a delay edited as one digit, and any other entry is an app chosen from autocomplete
 * suggestions. OK writes the choice into the shared data item and refreshes that row. Ads load
 * unless a full-version flag is set in shared preferences.
 */
package com.raltania.bootcontrol;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;
import com.raltania.bootcontrol.recyclerview.AbstractDataProvider;
import com.raltania.bootcontrol.recyclerview.DraggableSwipeableExampleFragment;
import com.raltania.bootcontrol.recyclerview.ExampleDataProviderFragment;
import com.raltania.bootcontrol.recyclerview.ItemPinnedMessageDialogFragment;

import java.util.List;

/**
 * create/load autorun list
 */

public class AutorunList extends AppCompatActivity implements ItemPinnedMessageDialogFragment.EventListener {

    /**
     * Tags used to find the fragments again after they are added, including after the activity is
     * recreated.
     */
    private static final String FRAGMENT_LIST_VIEW = "list view";
    private static final String FRAGMENT_TAG_DATA_PROVIDER = "data provider";
    private static final String FRAGMENT_TAG_ITEM_PINNED_DIALOG = "item pinned dialog";

    /**
     * Suggestion data from the last tap on an app entry; it is set only for app entries, not for
     * delays.
     */
    List<String> spinnerPackageNames, spinnerTitles;
    List<Drawable> spinnerImages;

    ImageView iVDropDown;
    private AdView mAdView;
    /**
     * The dialog currently or last shown. onItemClicked checks it so that a second tap cannot open
     * another dialog on top.
     */
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autorun_list);
        // Fragments are added only on a fresh start. After recreation the fragment manager
        // restores them by tag, so adding them again would duplicate them.
        if (savedInstanceState == null) {

            final FragmentManager fm = getSupportFragmentManager();
            final ExampleDataProviderFragment fragment = new ExampleDataProviderFragment();

            fm.beginTransaction().add(fragment, FRAGMENT_TAG_DATA_PROVIDER).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.container, new DraggableSwipeableExampleFragment(), FRAGMENT_LIST_VIEW).commit();
        }
        boolean isFullAppPurchased = MainActivity.checkBooleanInSharedPreferences(getApplicationContext(), MainActivity.nameFullVersion, MainActivity.keyFullVersion);
        if (!isFullAppPurchased)
            createAd();
    }

    public void createAd() {
        // Initialises the ads SDK with the app id from resources before a request is loaded into
        // the layout's banner.
        MobileAds.initialize(this, getString(R.string.applicationIdAd));
        mAdView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Called after an entry is swiped away. The snackbar's undo action restores the last removal
     * through onItemUndoActionClicked.
     */
    public void onItemRemoved(int position) {

        final Snackbar snackbar = Snackbar.make(findViewById(R.id.container), R.string.snack_bar_text_item_removed, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.snack_bar_action_undo, v -> onItemUndoActionClicked());
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.snackbar_action_color_done));
        snackbar.show();
    }

    /**
     * Opens the pinned-item dialog as a tagged fragment; its dismissal comes back through
     * onNotifyItemPinnedDialogDismissed.
     */
    public void onItemPinned(int position) {
        final ItemPinnedMessageDialogFragment dialog = ItemPinnedMessageDialogFragment.newInstance(position);
        getSupportFragmentManager().beginTransaction().add(dialog, FRAGMENT_TAG_ITEM_PINNED_DIALOG).commit();
    }

    /**
     * Opens the edit dialog for the tapped entry. The entry's stored package-name field decides
     * the form: a numeric value is a delay, and anything else is an app. Tapping a pinned entry
     * also unpins it and refreshes its row.
     */
    public void onItemClicked(int position, List<String> spinnerPackageNames, List<Drawable> spinnerImages, List<String> spinnerTitles) {

        // A dialog already on screen blocks a new one, so repeated taps open only one.
        if (alertDialog != null)
            if (alertDialog.isShowing())
                return;

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIST_VIEW);
        boolean shouldNotifyItemChanged = false;
        AbstractDataProvider.Data data = getDataProvider().getItem(position);
        String packageName = data.getPackageName();

        if (DraggableSwipeableExampleFragment.isNumber(packageName))
            createAlertDialog(position, fragment, data, true);
        else {
            this.spinnerPackageNames = spinnerPackageNames;
            this.spinnerImages = spinnerImages;
            this.spinnerTitles = spinnerTitles;
            createAlertDialog(position, fragment, data, false);
        }

        if (data.isPinned()) {
            // unpin if tapped the pinned item
            data.setPinned(false);
            shouldNotifyItemChanged = true;
        }

        if (shouldNotifyItemChanged) {
            ((DraggableSwipeableExampleFragment) fragment).notifyItemChanged(position);
        }
    }

    /**
     * Builds and shows the edit dialog for one entry. With isDelay the dialog shows only a
     * one-digit numeric field. Otherwise it shows only the autocomplete field and its drop-down
     * button, filled by the list fragment's helper. OK writes into data and refreshes the row at
     * positionOfPressedItem; Cancel only closes.
     */
    public void createAlertDialog(final int positionOfPressedItem, final Fragment fragment, final AbstractDataProvider.Data data, final boolean isDelay) {

        final String title;
        View view = View.inflate(this, R.layout.layout_alert_dialog, null);
        // This is a one-element array so the anonymous listeners can update the choice. It holds
        // the picked item itself, since typing afterwards refilters the adapter. It stays null
        // unless a suggestion is picked, so pressing OK without picking takes the adapter's first
        // item.
        final AppItem[] selectedItem = {null};
        final EditText editText = view.findViewById(R.id.etComments);
        final AutoCompleteTextView autoCompleteTextView = view.findViewById(R.id.actv);
        iVDropDown = view.findViewById(R.id.iVDropDown);

        if (isDelay) {
            title = getString(R.string.changeDelay);
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            autoCompleteTextView.setVisibility(View.GONE);
            iVDropDown.setVisibility(View.GONE);
        } else {
            title = getString(R.string.changeApp);
            DraggableSwipeableExampleFragment.addItemOnAutoCompleteTextView(getApplicationContext(), autoCompleteTextView);
            editText.setVisibility(View.GONE);
        }

        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setIcon(R.drawable.autostart);
        // Back presses and outside taps do not close the dialog, so it ends only through OK or
        // Cancel.
        alertDialog.setCancelable(false);

        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedItem[0] = (AppItem) parent.getAdapter().getItem(position);
                // The soft keyboard is hidden once a suggestion is picked.
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null)
                    inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
            }
        });

        // Any touch opens the full suggestion list. Returning false lets the field still take
        // focus and place the cursor.
        autoCompleteTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                autoCompleteTextView.showDropDown();
                return false;
            }
        });

        iVDropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoCompleteTextView.showDropDown();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // A delay is stored as its digit string in the package-name field, which is what
                // makes onItemClicked treat the entry as a delay next time. If validation fails,
                // the entry is left unchanged and a snackbar reports it.
                if (isDelay) {
                    String text = editText.getText().toString();
                    if (validateIfEnteredDelayIsCorrect(text)) {
                        data.setPackageName(text);
                        ((DraggableSwipeableExampleFragment) fragment).notifyItemChanged(positionOfPressedItem);
                    } else {
                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.error_delayCannotSet), Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                } else {
                    // The app path needs at least one suggestion in the adapter. If one was
                    // picked, that item is used; if not, the adapter's first item as currently
                    // filtered is used. Title, icon and package name are all copied into the
                    // entry.
                    if (autoCompleteTextView != null && autoCompleteTextView.getAdapter() != null && autoCompleteTextView.getAdapter().getCount() > 0) {
                        AppItem item = selectedItem[0] != null ? selectedItem[0] : (AppItem) autoCompleteTextView.getAdapter().getItem(0);
                        String name = item.getTitle();
                        String packageName = item.getPackageName();
                        Drawable image = item.getImage();
                        data.setText(name);
                        data.setImage(image);
                        data.setPackageName(packageName);
                        ((DraggableSwipeableExampleFragment) fragment).notifyItemChanged(positionOfPressedItem);
                        if (autoCompleteTextView.getVisibility() == View.VISIBLE){
                            autoCompleteTextView.setText("");
                        }
                    }
                    else {
                        alertDialog.dismiss();
                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.errorNoItems), Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                }
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (autoCompleteTextView.getVisibility() == View.VISIBLE){
                    autoCompleteTextView.setText("");
                }
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(view);
        alertDialog.show();
    }

    /**
     * Accepts only a non-empty string that the list fragment's isNumber accepts and whose integer
     * value is at least 2. So "1" or "0" is rejected and "5" is accepted; with the dialog's
     * one-digit limit, the accepted values run from 2 to 9.
     */
    public boolean validateIfEnteredDelayIsCorrect(String delay) {

        if (DraggableSwipeableExampleFragment.isNumber(delay) && (!delay.isEmpty()) && (Integer.parseInt(delay) >= 2 || Integer.parseInt(delay) > 9))
            return true;
        else
            return false;
    }

    /**
     * undoLastRemoval gives the restored position, or a negative value when there was nothing to
     * restore. Only a valid position is inserted into the list view.
     */
    private void onItemUndoActionClicked() {
        final int newPosition = getDataProvider().undoLastRemoval();
        if (newPosition >= 0) {
            final Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIST_VIEW);
            ((DraggableSwipeableExampleFragment) fragment).notifyItemInserted(newPosition);
        }
    }

    /**
     * Callback from the pinned-item dialog: stores the chosen pinned state on the entry and
     * redraws its row.
     */
    @Override
    public void onNotifyItemPinnedDialogDismissed(int position, boolean pinned) {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIST_VIEW);
        getDataProvider().getItem(position).setPinned(pinned);
        ((DraggableSwipeableExampleFragment) fragment).notifyItemChanged(position);
    }

    /**
     * Finds the headless fragment added in onCreate by its tag. Entries are read and changed
     * through the provider it returns.
     */
    public AbstractDataProvider getDataProvider() {

        final FragmentManager fm = getSupportFragmentManager();
        final ExampleDataProviderFragment fragment = (ExampleDataProviderFragment) fm.findFragmentByTag(FRAGMENT_TAG_DATA_PROVIDER);

        return fragment.getDataProvider();
    }
}
