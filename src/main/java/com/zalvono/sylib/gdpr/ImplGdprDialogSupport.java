/*
 * Mirrors the platform dialog for support.v4 fragment managers: same consent view, same Callbacks
 * binding from parent fragment or host, same retained-instance and onResume agreement handling.
 * GDPRHelper's Builder sets its arguments and support FragmentManager, then calls show(), which
 * adds it under GDPRHelper.TAG. While showing, checkAgreement finds it by that tag and swaps in a
 * new caller bundle through updateBundle.
 */
package com.zalvono.sylib.gdpr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ImplGdprDialogSupport extends DialogFragment implements IDialog {
    private static final String TAG = ImplGdprDialogSupport.class.getSimpleName();

    private GDPRHelper.Callbacks mCallbacks;
    private FragmentManager mFragmentManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The support library has no version gate here; both attach overloads bind the same
        // callbacks.
        onAttachInternal(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachInternal(context);
    }

    private void onAttachInternal(Context context) {
        // Parent fragment first, so a dialog shown from a child manager reports to that fragment
        // rather than the activity.
        if (getParentFragment() instanceof GDPRHelper.Callbacks) {
            mCallbacks = (GDPRHelper.Callbacks) getParentFragment();
        } else if (context instanceof GDPRHelper.Callbacks) {
            mCallbacks = (GDPRHelper.Callbacks) context;
        }

        if (mCallbacks == null) {
            // Attaching to a host that implements no Callbacks fails at once instead of on the
            // first click.
            throw new ClassCastException(context.toString()
                    + " must implement " + TAG + ".Callbacks");
        }

        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.GDPRTheme_DialogWhenLarge);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Without cancel the user cannot skip consent; the dialog leaves only through agreement.
        setCancelable(false);
        return GDPRHelper.generateContentView(this, inflater, container, mCallbacks);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Catches consent saved while paused, reporting it with isAgreedJustNow true before
        // dismissing.
        if (GDPRHelper.isGDPRAgreed(getActivity())) {
            mCallbacks.onGDPRAgreed(true, getBundle());
            dismiss();
        }
    }

    /**
     * Clear the dismiss message of a retained dialog before its view is destroyed.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Stops the torn-down view of a retained dialog from dismissing the fragment during a
        // configuration change.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void setFragmentManager(@NonNull FragmentManager fm) {
        mFragmentManager = fm;
    }

    @Override
    public void setFragmentManager(@NonNull android.app.FragmentManager fm) {
        // Rejects the platform manager; only the support manager from the other overload is valid
        // here.
        throw new IllegalArgumentException("Support.v4 of FragmentManager is required");
    }

    @Nullable
    @Override
    public Bundle getBundle() {
        return getArguments().getBundle(GDPRHelper.ARG_BUNDLE);
    }

    @Override
    public void updateBundle(@Nullable Bundle newBundle) {
        // Overwrites the nested caller bundle in place; a null argument clears what onGDPRAgreed
        // will receive.
        getArguments().putBundle(GDPRHelper.ARG_BUNDLE, newBundle);
    }

    @Override
    public void show() {
        if (mFragmentManager == null) {
            throw new RuntimeException("FragmentManager is null, call setFragmentManager() first");
        }
        try {
            // A show after state saving throws IllegalStateException, which is logged and
            // swallowed.
            show(mFragmentManager, GDPRHelper.TAG);
        } catch (IllegalStateException e) {
            Log.e(TAG, "show AlertSupportFragment fail");
        }
    }
}
