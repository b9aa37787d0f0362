/*
 * Shows the GDPR consent screen as a platform DialogFragment that GDPRHelper's Builder creates,
 * fills with arguments and shows through show(). On attach it binds the Callbacks to the parent
 * fragment if that implements them, otherwise to the host context, and it retains itself across
 * configuration changes. The view comes from GDPRHelper.generateContentView, whose agree button
 * stores consent and dismisses. setFragmentManager must run before show(), which adds the dialog
 * under GDPRHelper.TAG so checkAgreement can find it and update its bundle.
 */
package com.zalvono.sylib.gdpr;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ImplGdprDialogApp extends DialogFragment implements IDialog {
    private static final String TAG = ImplGdprDialogApp.class.getSimpleName();

    private GDPRHelper.Callbacks mCallbacks;
    private FragmentManager mFragmentManager;

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity context) {
        super.onAttach(context);
        // API 23 deprecate onAttach(Activity) after reference:
        // https://developer.android.com/reference/android/app/Fragment.html#onAttach(android.app.Activity)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // From API 23 the framework's onAttach(Context) also reaches this method, so the
            // version gate keeps onAttachInternal to one run per attach.
            onAttachInternal(context);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachInternal(context);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void onAttachInternal(Context context) {
        // A parent fragment that implements Callbacks wins over the activity; getParentFragment
        // needs API 17, hence the TargetApi.
        if (getParentFragment() instanceof GDPRHelper.Callbacks) {
            mCallbacks = (GDPRHelper.Callbacks) getParentFragment();
        } else if (context instanceof GDPRHelper.Callbacks) {
            mCallbacks = (GDPRHelper.Callbacks) context;
        }

        if (mCallbacks == null) {
            throw new ClassCastException(context.toString()
                    + " must implement " + TAG + ".Callbacks");
        }

        // The fragment object survives configuration changes, and each new attach rebinds
        // mCallbacks to the current host.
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
        // Non-cancelable, so back and outside taps do nothing and only the agree button or
        // onResume ends the dialog.
        setCancelable(false);
        return GDPRHelper.generateContentView(this, inflater, container, mCallbacks);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If consent was stored while the dialog was not in front, this reports it as just agreed
        // and closes the dialog.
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
        // On a configuration change the retained dialog's view is torn down; clearing the message
        // stops that teardown from dismissing the fragment itself.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void setFragmentManager(@NonNull android.support.v4.app.FragmentManager fm) {
        // This overload exists only for the interface; Builder passes the platform manager to the
        // other one.
        throw new IllegalArgumentException("android.app of FragmentManager is required");
    }

    @Override
    public void setFragmentManager(@NonNull FragmentManager fm) {
        mFragmentManager = fm;
    }

    @Nullable
    @Override
    public Bundle getBundle() {
        // Reads the caller's bundle nested under ARG_BUNDLE in the arguments Builder set; null
        // when none was given.
        return getArguments().getBundle(GDPRHelper.ARG_BUNDLE);
    }

    @Override
    public void updateBundle(@Nullable Bundle newBundle) {
        // checkAgreement calls this when the dialog is already showing, so the next onGDPRAgreed
        // receives the newest bundle.
        getArguments().putBundle(GDPRHelper.ARG_BUNDLE, newBundle);
    }

    @Override
    public void show() {
        if (mFragmentManager == null) {
            throw new RuntimeException("FragmentManager is null, call setFragmentManager() first");
        }
        try {
            // show() throws IllegalStateException after the host saved its state; that case is
            // logged and the dialog stays unshown.
            show(mFragmentManager, GDPRHelper.TAG);
        } catch (IllegalStateException e) {
            Log.e(TAG, "show AlertSupportFragment fail");
        }
    }
}
