/*
 * Builds the screen for picking launchable apps and timed delay entries, arranging them in a
 * draggable, swipeable list, and saving the order to shared preferences. onCreateView starts
 * ProgressDialogAsync, which fills the shared static lists with installed apps and then binds them
 * to the search field. onViewCreated builds the list from the host activity's data provider and
 * wraps it for drag and swipe. Picking an app in the search field stores it in the selected
 * fields, and the add button reads them. Saving checks the rows in order and writes their package
 * names joined by "--".
 */
package com.raltania.bootcontrol.recyclerview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.raltania.bootcontrol.AppItem;
import com.raltania.bootcontrol.AutoCompleteAppAdapter;
import com.raltania.bootcontrol.AutorunList;
import com.raltania.bootcontrol.R;

import java.util.ArrayList;
import java.util.List;

public class DraggableSwipeableExampleFragment extends Fragment {
    /**
     * Parallel lists indexed alike: the loaders append one title, package name and icon per
     * launcher activity, then one more for the default home app, and all three are passed to the
     * host activity on row click.
     */
    static List<String> appTitles;
    /**
     * Count of apps processed so far; ProgressDialogAsync resets it to zero before loading and
     * feeds it to the progress bar.
     */
    public static int appNumber;
    /**
     * Number of launcher activities found, used as the progress dialog's maximum; the extra home
     * entry is not counted.
     */
    public static int numberOfInstalledApps;
    static List<String> appPackageNames;
    static List<Drawable> appImages;
    static List<ResolveInfo> pkgAppsList;


    /**
     * Source list for the search field's adapter; each loader replaces it with a new list before
     * filling it.
     */
    private static List<AppItem> appItems;
    private RecyclerView mRecyclerView;
    /**
     * Keeps the unwrapped adapter so notify calls reach the base adapter rather than the
     * drag/swipe wrappers held in mWrappedAdapter.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private RecyclerViewSwipeManager mRecyclerViewSwipeManager;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
    private RecyclerView.Adapter mWrappedAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    Button btnAddToRecyclerView;
    Button btnSave;
    Button buttonAddDelay;
    Button btnDeleteAll;
    ImageView iVDropDown;
    SeekBar seekBarDelay;
    TextView textViewDelay;
    AutoCompleteTextView autoCompleteTextView;
    /**
     * Set by the search field's item click and read by the add button; selectedItemTitle stays
     * null until the first pick, which the add button checks for.
     */
    String selectedItemTitle;
    String selectedItemPackageName;
    Drawable selectedItemImage;
    public static String delayKey = "delayKey";
    public static String delayName = "delayName";
    /**
     * Name of the preferences file, and below it the key under which the joined package list is
     * stored.
     */
    public static String savedListInSP = "savedListInSP";
    public static String savedListInSPKey = "savedListInSPKey";
    String dataForSPSet;
    MyTask myTask;
    ProgressDialogAsync asynctaskMy;
    DraggableSwipeableExampleAdapter myItemAdapter;
    View view;
    /**
     * Seek bar mapping: positions 0 to (max - min) / step become delays of min + progress * step,
     * so with 2, 9 and 1 the bar spans 0..7 and shows 2..9.
     */
    int step = 1;
    int max = 9;
    int min = 2;
    /**
     * Validation state carried across the checkIfListIsCorrect calls of one save; the save button
     * resets both before each run.
     */
    boolean isCorrectList = true;
    boolean previousIsNumber = false;


    /**
     * Returns true only when every character is a digit; an empty string gives true because check
     * starts true and the loop never runs.
     */
    public static boolean isNumber(String str) {
        boolean check = true;
        char[] charTab = str.toCharArray();

        for (Character ch : charTab) {
            check = ((check) && Character.isDigit(ch));
        }
        return check;
    }

    /**
     * Looks up the display label for a package; when the package is not found the exception is
     * printed and null is returned.
     */
    public static String getNameOfApplication(Context context, String packageName) {
        String appName = null;
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        try {
            appName = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * Returns the package's icon, or null when the package manager cannot find it.
     */
    public static Drawable getApplicationIcon(Context context, String packageName) {

        Drawable appIcon = null;
        try {
            appIcon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appIcon;
    }


    /**
     * Inflates the layout, creates fresh app lists, starts the background loader, then finds the
     * views and wires every listener; the listeners reference myItemAdapter, which is only created
     * later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_recycler_list_view, container, false);

        appPackageNames = new ArrayList<>();
        appTitles = new ArrayList<>();
        appImages = new ArrayList<>();

        // Runs the loader that fills the static lists and, when done, binds them to the search
        // field.
        asynctaskMy = new ProgressDialogAsync(getContext());
        asynctaskMy.execute();

        btnAddToRecyclerView = view.findViewById(R.id.btnAddToRecyclerView);
        btnSave = view.findViewById(R.id.btnSave);
        buttonAddDelay = view.findViewById(R.id.buttonAddDelay);
        btnDeleteAll = view.findViewById(R.id.btnDeleteAll);
        seekBarDelay = view.findViewById(R.id.seekBarDelay);
        textViewDelay = view.findViewById(R.id.textViewDelay);
        iVDropDown = view.findViewById(R.id.iVDropDown);

        pressBtnAddToRecyclerView();


        autoCompleteTextView = view.findViewById(R.id.actv);

        autoCompleteTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the suggestion list on any touch; returning false lets the field still
                // handle the touch itself.
                autoCompleteTextView.showDropDown();
                return false;
            }
        });

        // Reads the picked AppItem from the adapter (the filtered list, so position is the visible
        // one) and keeps its title, package and icon for the add button.
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // argument position gives the index of item which is clicked
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectedItemTitle = ((AppItem) parent.getAdapter().getItem(position)).getTitle();
                selectedItemPackageName = ((AppItem) parent.getAdapter().getItem(position)).getPackageName();
                selectedItemImage = ((AppItem) parent.getAdapter().getItem(position)).getImage();
                if (getActivity() != null) {
                    hideSoftKeyboard(getActivity());
                }
            }
        });
        iVDropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoCompleteTextView.showDropDown();
            }
        });


        pressButtonSave();


        setOnSeekBarChangeListener();


        // With the defaults this sets the bar maximum to 7, giving eight steps from 2 to 9.
        seekBarDelay.setMax((max - min) / step);
        seekBarDelay.setProgress(0);
        pressButtonAddDelay();
        pressBtnDeleteAll();

        return view;
    }

    /**
     * Hides the keyboard only when some view has focus and is attached to a window, since
     * hideSoftInputFromWindow needs that view's token.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && activity.getCurrentFocus() != null) {
            if (activity.getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Gives the search field a new adapter over a copy of appItems, so later changes to appItems
     * do not alter the list the adapter holds.
     */
    public static void addItemOnAutoCompleteTextView(Context context, AutoCompleteTextView autoCompleteTextView) {
        AutoCompleteAppAdapter autoCompleteAppAdapter = new AutoCompleteAppAdapter(context, new ArrayList<>(appItems));
        autoCompleteAppAdapter.notifyDataSetChanged();
        autoCompleteTextView.setAdapter(autoCompleteAppAdapter);
    }

    @Override
    public void onStop() {

        super.onStop();

    }


    /**
     * Clears every row through the adapter, or shows a snackbar when there is nothing to delete.
     */
    public void pressBtnDeleteAll() {
        btnDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myItemAdapter.getItemCount() > 0) {
                    myItemAdapter.deleteAllItemsFromRecyclerView();
                } else {
                    Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.error_noItemToDelete), Snackbar.LENGTH_LONG).show();
                }

            }


        });

    }

    /**
     * Appends a delay row: it shows the delay icon and delay label, and stores the seconds shown
     * in textViewDelay in the package name field, which is how save and validation spot delay
     * rows.
     */
    private void pressButtonAddDelay() {
        buttonAddDelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final int position = myItemAdapter.getItemCount();
                final Drawable image = ContextCompat.getDrawable(getActivity(), R.drawable.delay);
                int pinnedToSwipeLeftAmount = 0;
                String TEXT = getString(R.string.delayInSec);
                // The delay value is the seek bar text, for example "5", placed where an app row
                // keeps its package name.
                String PACKAGE_NAME = textViewDelay.getText().toString();


                final ExampleDataProvider.ConcreteData item = new ExampleDataProvider.ConcreteData(
                        position, 0, TEXT, pinnedToSwipeLeftAmount, PACKAGE_NAME, image);
                myItemAdapter.onItemAdded(item);

            }
        });
    }

    /**
     * Keeps textViewDelay in step with the bar so the add-delay button reads the current value;
     * the start and stop touch callbacks do nothing.
     */
    public void setOnSeekBarChangeListener() {
        seekBarDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // For example, progress 3 with min 2 and step 1 shows 5.
                int value = min + progress * step;
                textViewDelay.setText(String.valueOf(value));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Resets the validation flags before saving so the outcome of an earlier save does not carry
     * over.
     */
    public void pressButtonSave() {
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCorrectList = true;
                previousIsNumber = false;
                saveDataInSharedPreferencesForListOfPackages();

            }
        });
    }

    /**
     * Marks the list invalid when a numeric entry (a delay row) directly follows another numeric
     * entry; the false result stays until the flags are reset, so every later call also returns
     * false. For [app, 3, 5] the call for 5 returns false.
     */
    public boolean checkIfListIsCorrect(String packageName) {

        if (DraggableSwipeableExampleFragment.isNumber(packageName)) {
            if (previousIsNumber) {
                System.out.println("Error");
                isCorrectList = false;
            }
            previousIsNumber = true;
        } else {
            previousIsNumber = false;
        }
        return isCorrectList;
    }

    /**
     * Walks the adapter's rows in display order, validating each and joining package names and
     * delay values with "--" after each one, for example "pkgA--3--pkgB--".
     */
    public void saveDataInSharedPreferencesForListOfPackages() {


        List<ExampleDataProvider.ConcreteData> resultList = myItemAdapter.onGetAllItems();
        dataForSPSet = "";

        boolean isListCorrect = true;


        // Stops at the first failing row; the partly built string is then discarded because
        // nothing is written.
        for (ExampleDataProvider.ConcreteData item : resultList) {
            String packageName = item.getPackageName();
            isListCorrect = checkIfListIsCorrect(packageName);

            if (!isListCorrect) {
                break;
            }

            dataForSPSet = dataForSPSet + packageName + "--";
        }

        // On success, clears the preferences file and stores the new string with a synchronous
        // commit, then confirms with a snackbar; otherwise only an error snackbar is shown.
        if (isListCorrect) {
            SharedPreferences sp = getContext().getSharedPreferences(savedListInSP, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.clear();
            edit.putString(savedListInSPKey, dataForSPSet);
            edit.commit();
            Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.savedCorrectly), Snackbar.LENGTH_LONG).show();
        } else {
            Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.error_cannotSave), Snackbar.LENGTH_LONG).show();
        }
    }


    /**
     * Appends the app last picked in the search field; before any pick it shows an error snackbar
     * instead. The selection is not cleared, so pressing again adds the same app again.
     */
    public void pressBtnAddToRecyclerView() {
        btnAddToRecyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = myItemAdapter.getItemCount();

                int pinnedToSwipeLeftAmount = 0;


                if (selectedItemTitle != null) {
                    final ExampleDataProvider.ConcreteData item = new ExampleDataProvider.ConcreteData(
                            position, 0, selectedItemTitle, pinnedToSwipeLeftAmount, selectedItemPackageName, selectedItemImage);
                    myItemAdapter.onItemAdded(item);
                } else {
                    Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.errorSelectApp), Snackbar.LENGTH_LONG).show();
                }

            }
        });
    }


    /**
     * Queries activities that answer MAIN with the LAUNCHER category, stores the result in the
     * static pkgAppsList, and hands it to packageNameToList to build the lists.
     */
    public void getPackageNameFromAllInstalledApplications(Context context, List<ResolveInfo> pkgAppsList, List<String> appPackageNames, List<Drawable> appImages, List<String> appTitles) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        DraggableSwipeableExampleFragment.pkgAppsList = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        packageNameToList(context, DraggableSwipeableExampleFragment.pkgAppsList, appPackageNames, appImages, appTitles);
    }

    /**
     * Replaces appItems, then for each launcher activity appends its package, icon and label to
     * the parallel lists and an AppItem, counting each in appNumber; the default home app is
     * appended last without being counted.
     */
    public static void packageNameToList(Context context, List<ResolveInfo> pkgAppsList, List<String> appPackageNames, List<Drawable> appImages, List<String> appTitles) {
        appItems = new ArrayList<>();

        for (ResolveInfo ri : pkgAppsList) {
            String packageName = ri.activityInfo.packageName;
            appPackageNames.add(packageName);
            appImages.add(getApplicationIcon(context, packageName));
            appTitles.add(getNameOfApplication(context, packageName));


            appItems.add(new AppItem(getNameOfApplication(context, packageName), packageName, getApplicationIcon(context, packageName)));
            appNumber++;

        }

        // the default home launcher is listed as well
        Intent defaultHome = new Intent(Intent.ACTION_MAIN);
        // Resolves the activity that would handle a home intent by default and takes its package.
        defaultHome.addCategory(Intent.CATEGORY_HOME);
        String packageName = context.getPackageManager().resolveActivity(defaultHome, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        String title = getNameOfApplication(context, packageName);
        Drawable image = getApplicationIcon(context, packageName);
        appItems.add(new AppItem(title, packageName, image));
        appPackageNames.add(packageName);
        appImages.add(image);
        appTitles.add(title);
    }

    /**
     * Logs the package name of every installed application, including those without a launcher
     * activity.
     */
    private static void getApps(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            Log.d("a", "Installed package :" + packageInfo.packageName);
        }
    }

    /**
     * Builds the list from the activity's data provider, wraps the adapter first for drag and then
     * for swipe, and attaches the managers to the RecyclerView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = getView().findViewById(R.id.recycler_view);

        mLayoutManager = new LinearLayoutManager(requireContext());

        mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);

        mRecyclerViewTouchActionGuardManager.setEnabled(true);

        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();

        final NinePatchDrawable drawable = (NinePatchDrawable) ContextCompat.getDrawable(requireContext(), R.drawable.material_shadow_z3);
        mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(drawable);

        mRecyclerViewSwipeManager = new RecyclerViewSwipeManager();

        // The host must be an AutorunList, because the data provider and the remove, pin and click
        // events all go through it by cast.
        myItemAdapter = new DraggableSwipeableExampleAdapter(getDataProvider());
        myItemAdapter.setEventListener(new DraggableSwipeableExampleAdapter.EventListener() {


            @Override
            public void onItemRemoved(int position) {
                ((AutorunList) getActivity()).onItemRemoved(position);
            }


            @Override
            public void onItemPinned(int position) {
                ((AutorunList) getActivity()).onItemPinned(position);
            }

            @Override
            public void onItemViewClicked(View v, boolean pinned) {
                onItemViewClick(v, pinned);
            }
        });

        mAdapter = myItemAdapter;

        // The swipe wrapper goes around the drag wrapper, and the RecyclerView receives the
        // outermost one.
        mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(myItemAdapter);      // wrap for dragging
        mWrappedAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(mWrappedAdapter);       // wrap for swiping

        final GeneralItemAnimator animator = new DraggableItemAnimator();

        animator.setSupportsChangeAnimations(false);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter
        mRecyclerView.setItemAnimator(animator);

        if (!supportsViewElevation()) {
            // Lollipop or later has native drop shadow feature. ItemShadowDecorator is not required.
            mRecyclerView.addItemDecoration(new ItemShadowDecorator((NinePatchDrawable) ContextCompat.getDrawable(requireContext(), R.drawable.material_shadow_z1)));
        }
        mRecyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(requireContext(), R.drawable.list_divider_h), true));

        // NOTE:
        // The initialization order is very important! This order determines the priority of touch event handling.
        //
        // priority: TouchActionGuard > Swipe > DragAndDrop
        mRecyclerViewTouchActionGuardManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewSwipeManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);
    }


    /**
     * Ends any drag in progress before the fragment pauses, so none is left running while it is
     * not in the foreground.
     */
    @Override
    public void onPause() {
        mRecyclerViewDragDropManager.cancelDrag();
        super.onPause();
    }

    /**
     * Releases the managers, detaches the animator and adapter from the view, then releases the
     * adapter wrappers; the null checks let this run when setup did not finish.
     */
    @Override
    public void onDestroyView() {
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
            mRecyclerViewDragDropManager = null;
        }

        if (mRecyclerViewSwipeManager != null) {
            mRecyclerViewSwipeManager.release();
            mRecyclerViewSwipeManager = null;
        }

        if (mRecyclerViewTouchActionGuardManager != null) {
            mRecyclerViewTouchActionGuardManager.release();
            mRecyclerViewTouchActionGuardManager = null;
        }

        if (mRecyclerView != null) {
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }

        // releaseAll unwinds both wrapper layers around the base adapter.
        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            mWrappedAdapter = null;
        }
        mAdapter = null;
        mLayoutManager = null;

        super.onDestroyView();
    }

    /**
     * Maps the clicked row view to its adapter position; NO_POSITION, returned when the view is
     * not bound to a position, is ignored. The activity also receives the parallel app lists.
     */
    private void onItemViewClick(View v, boolean pinned) {
        final int position = mRecyclerView.getChildAdapterPosition(v);
        if (position != RecyclerView.NO_POSITION) {
            ((AutorunList) getActivity()).onItemClicked(position, appPackageNames, appImages, appTitles);
        }

    }

    private boolean supportsViewElevation() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Takes the data provider from the host activity, so the list contents live in the activity
     * rather than the fragment.
     */
    public AbstractDataProvider getDataProvider() {
        return ((AutorunList) getActivity()).getDataProvider();
    }

    /**
     * Notifies the unwrapped adapter; the wrappers pass the change on to the RecyclerView.
     */
    public void notifyItemChanged(int pos) {
        mAdapter.notifyItemChanged(pos);
    }

    /**
     * Also scrolls to the inserted row so it is on screen.
     */
    public void notifyItemInserted(int pos) {
        mAdapter.notifyItemInserted(pos);
        mRecyclerView.scrollToPosition(pos);
    }

    /**
     * Alternate loader that fills the search field's current adapter item by item: onPreExecute
     * queries launcher activities and resets appItems on the UI thread, doInBackground builds an
     * AppItem per package, and onProgressUpdate adds each one to the adapter.
     */
    class MyTask extends AsyncTask<Void, AppItem, String> {
        AutoCompleteAppAdapter autoCompleteAppAdapter;

        @Override
        protected String doInBackground(Void... params) {
        for (ResolveInfo ri : pkgAppsList) {
            String packageName = ri.activityInfo.packageName;
            publishProgress(new AppItem(getNameOfApplication(getContext(), packageName), packageName, getApplicationIcon(getContext(), packageName)));

            appItems.add(new AppItem(getNameOfApplication(getContext(), packageName), packageName, getApplicationIcon(getContext(), packageName)));

        }
        return "Success";
    }

        @Override
        protected void onPreExecute() {

        // Requires an adapter already set on the search field, since items are added to it in
        // onProgressUpdate.
        autoCompleteAppAdapter = (AutoCompleteAppAdapter) autoCompleteTextView.getAdapter();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        appItems = new ArrayList<>();
        pkgAppsList = getContext().getPackageManager().queryIntentActivities(mainIntent, 0);
    }

        @Override
        protected void onProgressUpdate(AppItem... values) {
        super.onProgressUpdate();

        // Only when the popup is open does it call showDropDown and then dismissDropDown, which
        // leaves the popup closed.
        autoCompleteAppAdapter.add(values[0]);
        if (autoCompleteTextView.isPopupShowing()) {
            autoCompleteTextView.showDropDown();
            autoCompleteTextView.dismissDropDown();
        }
    }
}

/**
 * Loads all launcher apps in the background behind a non-cancelable progress dialog, then binds
 * them to the search field. It is a non-static inner class, so it uses the fragment's activity,
 * resources, strings and static lists.
 */
public class ProgressDialogAsync extends AsyncTask<String, Integer, String> {
    ProgressDialog progressDialog;
    Context context;

    public ProgressDialogAsync(Context context) {
        this.context = context;
    }

    /**
     * Pins the current orientation so the activity does not rotate while loading; any orientation
     * other than portrait is pinned as landscape.
     */
    private void lockScreenOrientation(Activity activity) {
        if (activity != null && getResources() != null) {
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    /**
     * Returns orientation control to the sensor after loading.
     */
    private void unlockScreenOrientation(Activity activity) {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Runs on the UI thread: locks orientation, queries launcher activities, resets the counter
     * and shows a horizontal dialog whose maximum equals the number of activities found.
     */
    @Override
    public void onPreExecute() {
        super.onPreExecute();
        lockScreenOrientation(getActivity());
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);

        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        pkgAppsList = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        // For example, 40 launcher activities give a maximum of 40, and the loop below raises
        // progress from 1 to 40.
        numberOfInstalledApps = pkgAppsList.size();
        appNumber = 0;
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(numberOfInstalledApps);
        progressDialog.setMessage(getString(R.string.loadingMessage));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public String doInBackground(String... params) {
        // Replaces appItems but appends to the parallel lists created in onCreateView; each
        // package is looked up twice, once for the lists and once for its AppItem.
        appItems = new ArrayList<>();
        for (ResolveInfo ri : pkgAppsList) {
            String packageName = ri.activityInfo.packageName;
            appPackageNames.add(packageName);
            appImages.add(getApplicationIcon(context, packageName));
            appTitles.add(getNameOfApplication(context, packageName));

            appItems.add(new AppItem(getNameOfApplication(context, packageName), packageName, getApplicationIcon(context, packageName)));
            appNumber++;

            // Reports the running count, which onProgressUpdate shows in the dialog on the UI
            // thread.
            publishProgress(appNumber);
        }

        // The default home app is added after the loop, so it adds no progress step.
        Intent defaultHome = new Intent(Intent.ACTION_MAIN);
        defaultHome.addCategory(Intent.CATEGORY_HOME);
        String packageName = context.getPackageManager().resolveActivity(defaultHome, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        String title = getNameOfApplication(context, packageName);
        Drawable image = getApplicationIcon(context, packageName);
        appItems.add(new AppItem(title, packageName, image));
        appPackageNames.add(packageName);
        appImages.add(image);
        appTitles.add(title);

        return "Success";
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        progressDialog.setProgress(values[0]);
    }

    /**
     * Closes the dialog if it is still showing, gives the search field an adapter over the
     * finished list, and releases the orientation lock.
     */
    @Override
    public void onPostExecute(String result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        addItemOnAutoCompleteTextView(getContext(), autoCompleteTextView);
        unlockScreenOrientation(getActivity());
    }
}}
