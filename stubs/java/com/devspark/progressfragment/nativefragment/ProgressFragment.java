/*
 * Stand-in for the android-progressfragment library's native variant
 * (com.devspark.progressfragment.nativefragment.ProgressFragment), written for this project on the
 * platform's android.app.Fragment, with the members this project's fragments call. See
 * com.devspark.progressfragment.ProgressViews for the views it uses.
 */
package com.devspark.progressfragment.nativefragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.devspark.progressfragment.ProgressViews;

public class ProgressFragment extends Fragment {
    private final ProgressViews mViews = new ProgressViews();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return ProgressViews.createLayout(inflater.getContext(), false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViews.ensure(view, false);
    }

    @Override
    public void onDestroyView() {
        mViews.reset();
        super.onDestroyView();
    }

    public void setContentView(View view) {
        mViews.setContentView(getView(), false, view);
    }

    public void setContentShown(boolean shown) {
        mViews.setContentShown(getView(), false, shown, true);
    }

    public void setContentEmpty(boolean isEmpty) {
        mViews.setContentEmpty(getView(), false, isEmpty);
    }
}
