/*
 * Stand-in for the android-progressfragment library (com.devspark.progressfragment.ProgressFragment),
 * written for this project on androidx Fragment, with the members this project's fragments call.
 * The fragment shows a progress indicator until its content is shown, and an empty image instead
 * of the content when the content is empty. See ProgressViews for the views it uses.
 */
package com.devspark.progressfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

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

    /** Places the view in the content container, replacing the one set before. */
    public void setContentView(View view) {
        mViews.setContentView(getView(), false, view);
    }

    /** Shows the image in the empty view. */
    public void setEmptyImage(int resId) {
        mViews.setEmptyImage(getView(), false, resId);
    }

    /** Shows the content (true) or the progress indicator (false), with a fade. */
    public void setContentShown(boolean shown) {
        mViews.setContentShown(getView(), false, shown, true);
    }

    /** Shows the empty view instead of the content view (true), or the content view (false). */
    public void setContentEmpty(boolean isEmpty) {
        mViews.setContentEmpty(getView(), false, isEmpty);
    }
}
