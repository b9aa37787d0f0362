/*
 * Seals PreferenceFragmentCompat's onCreatePreferences and forwards it to onCreateBasePreferences,
 * so every settings page builds its preferences through that one abstract hook.
 */
package com.zalvono.dsnote.fragments;

import android.os.Bundle;

import androidx.annotation.StringRes;
import androidx.preference.PreferenceFragmentCompat;

import com.zalvono.sylib.ui3.fragment.IfTitleFragment;

/**
 * Base of the settings pages shown by DisplayPrefsActivity. A page names its title, which the
 * activity shows in its toolbar, and builds its preferences in onCreateBasePreferences.
 */
public abstract class BasePrefsSettingFragment extends PreferenceFragmentCompat implements IfTitleFragment {

    @Override
    @StringRes
    public abstract int getTitleResId();

    /**
     * Builds the page's preferences, as onCreatePreferences would.
     */
    public abstract void onCreateBasePreferences(Bundle savedInstanceState, String rootKey);

    /**
     * Final, so a subclass cannot skip onCreateBasePreferences by overriding this method; both
     * arguments are passed on unchanged.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreateBasePreferences(savedInstanceState, rootKey);
    }
}
