/*
 * A wizard page whose fragment is FolderBrowserFragment. The page counts as complete once its data
 * holds, under DESTINATION_KEY, a File that is currently a directory, and it adds no review items.
 */
package com.zalvono.dsnote.wizardpager.pages;

import androidx.fragment.app.Fragment;

import com.zalvono.dsnote.wizardpager.fragments.FolderBrowserFragment;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.ReviewItem;

import java.io.File;
import java.util.ArrayList;

public class FolderBrowserPage extends Page {
    public static final String TAG = FolderBrowserPage.class.getSimpleName();
    public static final String DESTINATION_KEY = "destination";

    public FolderBrowserPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return FolderBrowserFragment.newInstance(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {

    }

    @Override
    public boolean isCompleted() {
        // Checked on each call, so a destination that is deleted after being chosen makes the page
        // incomplete again.
        File file = (File) mData.getSerializable(DESTINATION_KEY);
        return ( file != null && file.isDirectory() );
    }
}
