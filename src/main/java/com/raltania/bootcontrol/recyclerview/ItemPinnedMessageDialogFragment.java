/*
 * Shows a dialog saying a row was pinned, and it can be closed only by its OK or Cancel button.
 * Either button hands the row's position and the chosen pinned state to the host activity, which
 * must implement EventListener.
 */
package com.raltania.bootcontrol.recyclerview;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.raltania.bootcontrol.R;

/**
 * Tells that a row was pinned; OK keeps it pinned, Cancel unpins it.
 */
public class ItemPinnedMessageDialogFragment extends DialogFragment {
    private static final String KEY_ITEM_POSITION = "position";

    public interface EventListener {
        void onNotifyItemPinnedDialogDismissed(int position, boolean pinned);
    }

    /**
     * The position goes into the arguments because they are restored with the fragment when it is
     * recreated.
     */
    public static ItemPinnedMessageDialogFragment newInstance(int position) {
        final ItemPinnedMessageDialogFragment fragment = new ItemPinnedMessageDialogFragment();
        final Bundle args = new Bundle();
        args.putInt(KEY_ITEM_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int position = requireArguments().getInt(KEY_ITEM_POSITION);
        // A host activity that does not implement EventListener fails here with a
        // ClassCastException.
        final EventListener listener = (EventListener) requireActivity();
        // Back and outside taps are ignored, so the listener always hears OK or Cancel.
        setCancelable(false);
        return new AlertDialog.Builder(requireActivity())
                .setMessage(R.string.dialog_message_item_pinned)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onNotifyItemPinnedDialogDismissed(position, true))
                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> listener.onNotifyItemPinnedDialogDismissed(position, false))
                .create();
    }
}
