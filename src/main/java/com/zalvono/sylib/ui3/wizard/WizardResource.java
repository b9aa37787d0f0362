/*
 * Mutable description of one wizard page: image, icon, title and content resource ids, plus an
 * optional link made of a text resource id and an action string. Pages start without a link;
 * setAction adds one and returns the same object so it can be chained onto the constructor.
 */
package com.zalvono.sylib.ui3.wizard;

public class WizardResource {

    private int mImgResId;
    private int mIconResId;
    private int mTitleStrResId;
    private int mContentStrResId;
    private int mActionStrResId;
    private String mAction;
    /**
     * False until setAction is called; while false the action id stays 0 and the action string
     * null.
     */
    private boolean mHasAction;

    public WizardResource(int imgResId, int iconResId, int titleStrResId, int contentStrResId) {
        mImgResId = imgResId;
        mIconResId = iconResId;
        mTitleStrResId = titleStrResId;
        mContentStrResId = contentStrResId;
        mHasAction = false;
    }

    public WizardResource setAction(int actionStrResId, String action) {
        mActionStrResId = actionStrResId;
        mAction = action;
        // Calling setAction again replaces the earlier link rather than adding a second one.
        mHasAction = true;

        return this;
    }

    public int getImgResId() {
        return mImgResId;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public int getTitleStrResId() {
        return mTitleStrResId;
    }

    public int getContentStrResId() {
        return mContentStrResId;
    }

    public int getActionStrResId() {
        return mActionStrResId;
    }

    public String getAction() {
        return mAction;
    }

    public boolean hasAction() {
        return mHasAction;
    }
}
