/*
 * Lets a fragment hand its title string resource to the screen that hosts it.
 */
package com.zalvono.sylib.ui3.fragment;

/**
 * A fragment that names its own screen title; the hosting settings screen shows it in the action
 * bar. A value of zero or less means the fragment has no title of its own.
 */
public interface IfTitleFragment {
    int getTitleResId();
}
