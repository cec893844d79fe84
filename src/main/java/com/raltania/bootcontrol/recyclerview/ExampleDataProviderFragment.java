package com.raltania.bootcontrol.recyclerview;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Headless fragment that keeps the editor's rows, also across a recreation of AutorunList.
 */
public class ExampleDataProviderFragment extends Fragment {
    private AbstractDataProvider mDataProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        mDataProvider = new ExampleDataProvider(requireContext());
    }

    public AbstractDataProvider getDataProvider() {
        return mDataProvider;
    }
}
