/*
 * Stand-in for the WizardPager library (com.tech.freak.wizardpager.model.ReviewItem), written for
 * this project: one line of a wizard's review (title, shown value, key of the page it came from).
 */
package com.tech.freak.wizardpager.model;

/**
 * Unlike the library's ReviewItem, this one has no weight and no setters.
 */
public class ReviewItem {
    private final String mTitle;
    private final String mDisplayValue;
    private final String mPageKey;

    public ReviewItem(String title, String displayValue, String pageKey) {
        mTitle = title;
        mDisplayValue = displayValue;
        mPageKey = pageKey;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDisplayValue() {
        return mDisplayValue;
    }

    public String getPageKey() {
        return mPageKey;
    }
}
