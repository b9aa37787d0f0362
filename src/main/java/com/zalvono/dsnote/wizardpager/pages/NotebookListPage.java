/*
 * Wizard page for choosing notebooks, shown by NotebookListFragment. It counts as completed once
 * its data holds a non-empty list under SELECTED_NOTES_KEY, which the fragment writes when next is
 * pressed.
 */
package com.zalvono.dsnote.wizardpager.pages;

import androidx.fragment.app.Fragment;

import com.zalvono.dsnote.wizardpager.fragments.NotebookListFragment;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.ReviewItem;

import java.util.ArrayList;

public class NotebookListPage extends Page {
    public static final String TAG = "NotebookListPage";
    public static final String SELECTED_NOTES_KEY = "selected_notes";

    public NotebookListPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return NotebookListFragment.newInstance(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {

    }

    @Override
    public boolean isCompleted() {
        ArrayList<String> arr = mData.getStringArrayList(SELECTED_NOTES_KEY);
        // Both a missing list and an empty list leave the page incomplete.
        return !(arr == null || arr.isEmpty());
    }
}
