/*
 * Stand-in for the WizardPager library (com.tech.freak.wizardpager.model.Page), written for this
 * project: one step of a wizard, with its data in a Bundle, the fragment that shows it and its
 * review items. A page reports data changes to its model through ModelCallbacks.
 */
package com.tech.freak.wizardpager.model;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public abstract class Page {
    protected ModelCallbacks mCallbacks;
    protected Bundle mData = new Bundle();
    protected String mTitle;
    protected boolean mRequired = false;

    protected Page(ModelCallbacks callbacks, String title) {
        mCallbacks = callbacks;
        mTitle = title;
    }

    public Bundle getData() {
        return mData;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public Page setRequired(boolean required) {
        mRequired = required;
        return this;
    }

    /** The page's key; the model finds pages by it. */
    public String getKey() {
        // WizardPager puts a parent key in front of the title for pages inside a branch; here the
        // key is always the bare title.
        return mTitle;
    }

    public Page findByKey(String key) {
        return getKey().equals(key) ? this : null;
    }

    public abstract Fragment createFragment();

    public abstract void getReviewItems(ArrayList<ReviewItem> dest);

    public boolean isCompleted() {
        return true;
    }

    /** Tells the model that this page's data changed. */
    public void notifyDataChanged() {
        mCallbacks.onPageDataChanged(this);
    }
}
