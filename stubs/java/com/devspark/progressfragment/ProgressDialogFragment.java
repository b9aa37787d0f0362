/*
 * Stand-in for the android-progressfragment library's dialog variant
 * (com.devspark.progressfragment.ProgressDialogFragment), written for this project on androidx
 * DialogFragment, with the members this project's dialogs call: a header above the content, a
 * progress indicator while loading and an empty image when there is nothing to show. See
 * ProgressViews for the views it uses.
 */
package com.devspark.progressfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
    private final ProgressViews mViews = new ProgressViews();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return ProgressViews.createLayout(inflater.getContext(), true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViews.ensure(view, true);
    }

    @Override
    public void onDestroyView() {
        mViews.reset();
        super.onDestroyView();
    }

    /** Places the view in the header container, above the progress and content. */
    public void setHeaderView(View view) {
        mViews.setHeaderView(getView(), view);
    }

    public void setContentView(View view) {
        mViews.setContentView(getView(), true, view);
    }

    public void setEmptyImage(int resId) {
        mViews.setEmptyImage(getView(), true, resId);
    }

    public void setContentShown(boolean shown) {
        mViews.setContentShown(getView(), true, shown, true);
    }

    public void setContentEmpty(boolean isEmpty) {
        mViews.setContentEmpty(getView(), true, isEmpty);
    }

    /** Hides the content behind the progress indicator. */
    public void showProgress() {
        setContentShown(false);
    }

    /** Shows the content again, or the empty view when isEmpty is true. */
    public void hideProgress(boolean isEmpty) {
        setContentShown(true);
        setContentEmpty(isEmpty);
    }
}
