/*
 * Wizard page that creates an EncryptListFragment and forwards notebook ids to it. It adds no
 * review items and never reports itself as completed.
 */
package com.zalvono.dsnote.wizardpager.pages;

import androidx.fragment.app.Fragment;

import com.zalvono.dsnote.wizardpager.fragments.EncryptListFragment;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.ReviewItem;

import java.util.ArrayList;
import java.util.List;

public class EncryptListPage extends Page {
    public static final String TAG = "EncryptListPage";

    /**
     * Set only by createFragment and holds the most recently created fragment.
     */
    private EncryptListFragment mFragment;

    public EncryptListPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        mFragment = EncryptListFragment.newInstance(getKey());
        return mFragment;
    }

    /**
     * Before createFragment has run, this does nothing. Otherwise the fragment gets its own copy
     * of the ids.
     */
    public void setNotebookIds(List<String> ids) {
        if (mFragment != null) {
            mFragment.setNotebookIds(new ArrayList<>(ids));
        }
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {

    }

    @Override
    public boolean isCompleted() {
        // Always incomplete, whatever data the page holds.
        return false;
    }
}
