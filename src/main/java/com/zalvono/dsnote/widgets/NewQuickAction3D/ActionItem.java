package com.zalvono.dsnote.widgets.NewQuickAction3D;

/**
 * One entry of a quick-action menu: icon resource, action id and checked state.
 */
public class ActionItem {

    /**
     * 0 means no icon resource has been set.
     */
    private int mIconResId      = 0;
    private int mActionId       = 0;
    private boolean mChecked    = false;

    /**
     * Constructor
     */
    public ActionItem(int openId, int iconId, boolean checked) {
        mIconResId    = iconId;
        mActionId     = openId;
        mChecked      = checked;
    }

    /**
     * Constructor
     */
    public ActionItem(int openId, int iconId) {
        // Items built this way start unchecked.
        this (openId, iconId, false);
    }

    /**
     * Set action icon
     */
    public void setIconResId(int resId) {
        mIconResId = resId;
    }

    /**
     * Get action icon
     */
    public int getIconResId() {
        return mIconResId;
    }

    /**
     * Set action id
     */
    public void setActionId(int actionId) {
        mActionId = actionId;
    }

    /**
     * Get action id
     */
    public int getActionId() {
        return mActionId;
    }


    /**
     * Set as the checked item
     */
    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    /**
     * Is the checked item
     */
    public boolean isChecked() {
        return mChecked;
    }



}
