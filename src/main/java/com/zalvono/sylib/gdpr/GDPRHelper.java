package com.zalvono.sylib.gdpr;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.f2prateek.rx.preferences2.Preference;
import com.f2prateek.rx.preferences2.RxSharedPreferences;
import com.zalvono.sylib.uiguideline.widget.IntroView;

/**
 * Display GDPR agreement.
 */
public class GDPRHelper {
    public static final String TAG = "GDPRHelper";
    public static final String ARG_CHANGE_ORIENTATION = "change_orientation";
    public static final String ARG_ORIENTATION = "orientation";

    public static final String ARG_BUNDLE = "bundle";

    private static final String GDPR_PREFS = "GDPR";
    private static final String KEY_AGREE = "agree";

    private static SharedPreferences getDefaultSharedPreferences(@NonNull Context context) {
        return context.getSharedPreferences(GDPR_PREFS, Context.MODE_PRIVATE);
    }

    private static RxSharedPreferences getDefaultRxSharedPreferences(@NonNull Context context) {
        final SharedPreferences spf = getDefaultSharedPreferences(context);
        return RxSharedPreferences.create(spf);
    }

    /**
     * Get {@link com.f2prateek.rx.preferences2.Preference} of States (agree or not) on GDPR consent
     * Register to this preference can be update when states changed
     *
     * @see com.f2prateek.rx.preferences2.Preference#asObservable()
     *
     * @param context
     * @return
     */
    public static Preference<Boolean> getPreferenceOnGDPRAgreed(@NonNull Context context) {
        // The default is read from the same key, so it only applies while the key is absent, and
        // then it is always false.
        return getDefaultRxSharedPreferences(context).getBoolean(KEY_AGREE, isGDPRAgreed(context));
    }

    /**
     * Reset states (agree or not) on GDPR consent
     *
     * @param context
     */
    public static void resetAgreement(@NonNull Context context) {
        // Removing the key rather than writing false makes the preference fall back to its
        // default, and Rx observers of the key are notified.
        getDefaultSharedPreferences(context).edit().remove(KEY_AGREE).apply();
    }

    /**
     * Check if agree or not on GDPR consent
     * Directly return persisted result from SharedPreferences
     *
     * @param context
     * @return
     */
    public static boolean isGDPRAgreed(@NonNull Context context) {
        return getDefaultSharedPreferences(context).getBoolean(KEY_AGREE, false);
    }

    /**
     * Check from a fragmentManager that GDPR agreement is showing or not
     *
     * @param fmApp app.FragmentManager
     * @return boolean is dialog showing or not
     */
    public static boolean isGDPRDialogShowing(@NonNull FragmentManager fmApp) {
        // Only the presence of a fragment under TAG is checked, so a dialog added but not yet
        // shown, or being dismissed, still counts as showing.
        Fragment fragment =  fmApp.findFragmentByTag(GDPRHelper.TAG);
        return fragment != null;
    }

    /**
     * Check from a fragmentManager that GDPR agreement is showing or not
     *
     * @param fm support.v4.FragmentManager
     * @return boolean is dialog showing or not
     */
    public static boolean isGDPRDialogShowing(@NonNull android.support.v4.app.FragmentManager fm) {
        android.support.v4.app.Fragment fragment =  fm.findFragmentByTag(GDPRHelper.TAG);
        return fragment != null;
    }

    /**
     * This method show GDPR agreement view to user
     * if not yet agreed, otherwise it just return agreement states
     *
     * @param contextCallbacks Callbacks of GDPRHelper.Callbacks
     * @param fragmentMgr      delegation of show dialog
     * @param bundle           will be restore from Callbacks.onGDPRAgreed(boolean, bundle)
     * @param updateBundle     true if need to mutate existing dialog's bundle
     */
    public static void checkAgreement(@NonNull Callbacks contextCallbacks, @NonNull android.support.v4.app.FragmentManager fragmentMgr, @Nullable Bundle bundle, boolean updateBundle) {
        checkAgreementInternal(contextCallbacks, fragmentMgr, bundle, updateBundle);
    }

    /**
     * This method show GDPR agreement view to user
     * if not yet agreed, otherwise it just return agreement states
     *
     * @param contextCallbacks Callbacks of GDPRHelper.Callbacks
     * @param fragmentMgr      delegation of show dialog
     * @param bundle           will be restore from Callbacks.onGDPRAgreed(boolean, bundle)
     */
    public static void checkAgreement(@NonNull Callbacks contextCallbacks, @NonNull android.support.v4.app.FragmentManager fragmentMgr, @Nullable Bundle bundle) {
        checkAgreementInternal(contextCallbacks, fragmentMgr, bundle, true);
    }

    /**
     * This method show GDPR agreement view to user
     * if not yet agreed, otherwise it just return agreement states
     *
     * @param contextCallbacks Callbacks of GDPRHelper.Callbacks
     * @param fragmentMgr      delegation of show dialog
     * @param bundle           will be restore from Callbacks.onGDPRAgreed(boolean, bundle)
     * @param updateBundle     true if need to mutate existing dialog's bundle
     */
    @RequiresApi(api=Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void checkAgreement(@NonNull Callbacks contextCallbacks, @NonNull android.app.FragmentManager fragmentMgr, @Nullable Bundle bundle, boolean updateBundle) {
        checkAgreementInternal(contextCallbacks, fragmentMgr, bundle, updateBundle);
    }

    /**
     * This method show GDPR agreement view to user
     * if not yet agreed, otherwise it just return agreement states
     *
     * @param contextCallbacks Callbacks of GDPRHelper.Callbacks
     * @param fragmentMgr      delegation of show dialog
     * @param bundle           will be restore from Callbacks.onGDPRAgreed(boolean, bundle)
     */
    @RequiresApi(api=Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void checkAgreement(@NonNull Callbacks contextCallbacks, @NonNull android.app.FragmentManager fragmentMgr, @Nullable Bundle bundle) {
        checkAgreementInternal(contextCallbacks, fragmentMgr, bundle, true);
    }

    /**
     * fm is typed as Object so that both FragmentManager flavours share one path; anything else is
     * rejected with IllegalArgumentException.
     */
    private static void checkAgreementInternal(@NonNull Callbacks contextCallbacks, @NonNull Object fm, @Nullable Bundle bundle, boolean updateBundle) {
        android.app.FragmentManager fmApp = null;
        android.support.v4.app.FragmentManager fmSupport = null;
        if (fm instanceof android.app.FragmentManager) {
            fmApp = (android.app.FragmentManager) fm;
            // Nested fragments and getParentFragment() on the framework classes need API 17, so
            // framework managers are refused on older devices.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
               throw new UnsupportedOperationException("Use support.v4 of FragmentManager instead before API 17");
            }
        } else if (fm instanceof android.support.v4.app.FragmentManager) {
            fmSupport = (android.support.v4.app.FragmentManager) fm;
        } else {
            throw new IllegalArgumentException(fm + " must be one of app or support.v4 FragmentManager");
        }

        // If a dialog is already under TAG, no second one is added; at most its bundle is swapped,
        // and no callback fires now.
        if (fmApp != null && isGDPRDialogShowing(fmApp)) {
            Fragment fragment = fmApp.findFragmentByTag(GDPRHelper.TAG);
            // updateBundle may pass null, which clears the caller's bundle on the existing dialog.
            if (updateBundle && fragment instanceof IDialog){
                ((IDialog)fragment).updateBundle(bundle);
            }
        } else if (fmSupport != null && isGDPRDialogShowing(fmSupport)) {
            android.support.v4.app.Fragment fragment = fmSupport.findFragmentByTag(GDPRHelper.TAG);
            if (updateBundle && fragment instanceof IDialog){
                ((IDialog)fragment).updateBundle(bundle);
            }
        } else {
            Context context = null;
            // The context comes from the callbacks object itself, so a Callbacks that is not an
            // Activity or fragment, or a fragment not yet attached, ends in
            // IllegalArgumentException.
            if (contextCallbacks instanceof Activity) {
                context = (Activity) contextCallbacks;
            } else if (contextCallbacks instanceof Fragment) {
                context = ((Fragment)contextCallbacks).getActivity();
            } else if (contextCallbacks instanceof android.support.v4.app.Fragment) {
                context = ((android.support.v4.app.Fragment)contextCallbacks).getContext();
            }

            if (context == null)
                throw new IllegalArgumentException("Give Fragment/Activity implements Callback as first argument is required");

            final boolean isGDPRAgreed = isGDPRAgreed(context);
            // Peek if agreement is cached or not
            if (contextCallbacks instanceof PeekCallbacks && ((PeekCallbacks)contextCallbacks).onPeekAgreement(isGDPRAgreed)){
                return;
            }

            // The context, not only contextCallbacks, must implement Callbacks, so a Callbacks
            // fragment in a plain Activity is rejected here.
            if (context instanceof Callbacks) {
                if (isGDPRAgreed) {
                    // false tells the caller the consent was stored earlier, not given just now.
                    contextCallbacks.onGDPRAgreed(false, bundle);
                } else {
                    Builder builder = new Builder();
                    builder.setBundle(bundle);

                    // Check large screen or not and get original orientation
                    // Set portrait when not large screen
                    Integer oldOrientation = null;
                    // Small screens are forced to portrait; the previous requested orientation
                    // goes into the dialog arguments so it can be restored after the user agrees.
                    if (context instanceof Activity && !isLargeScreen(context)) {
                        oldOrientation = ((Activity)context).getRequestedOrientation();
                        ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    // null means the orientation was not changed, and build() then records that
                    // nothing needs restoring.
                    builder.setOrientation(oldOrientation);

                    if (fmApp != null) {
                        builder.setFragmentManger(fmApp);
                    } else {
                        builder.setFragmentManger(fmSupport);
                    }

                    IDialog dialog = builder.build();
                    dialog.show();
                }
            } else {
                throw new IllegalArgumentException(context.toString()
                        + " must implement " + TAG + ".Callbacks");
            }
        }
    }

    /**
     * Builds the dialog body shared by both dialog flavours; agreeing stores consent, restores
     * orientation, notifies the callbacks and then dismisses.
     */
    protected static View generateContentView(@NonNull final IDialog dialog, final LayoutInflater inflater, final @Nullable ViewGroup container, @NonNull final Callbacks callbacks) {
        final Context context = inflater.getContext();
        View ret = inflater.inflate(R.layout.dialog_gdpr_layout, container, false);
        final IntroView text = ((IntroView) ret.findViewById(R.id.gdpr_introview));
        text.setLinkClickListener(new IntroView.LinkActionListener() {
            @Override
            public void onClick(View v, @Nullable String url) {
                try {
                    // url may be null; any failure to parse or start an activity is swallowed so a
                    // link tap cannot crash the dialog.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK lets startActivity work even when the view's context is not an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(intent);
                } catch (Exception e) {}
            }
        });

        final Button btn = (Button) ret.findViewById(R.id.gdpr_agree);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writing through the Rx preference stores consent and notifies its observers
                    // before the callback runs.
                    getPreferenceOnGDPRAgreed(context).set(true);
                    GDPRHelper.tryRestoreActivityOrientation(dialog);
                    callbacks.onGDPRAgreed(true, dialog.getBundle());
                    dialog.dismiss();
                }
            });
        }

        return ret;
    }

    /**
     * Any failure is only logged, so a restore problem never blocks agreement.
     */
    private static void tryRestoreActivityOrientation(IDialog dialog) {
        try {
            Bundle args = dialog.getArguments();
            Activity activity = dialog.getActivity();
            if (activity != null && args != null
                    && args.getBoolean(GDPRHelper.ARG_CHANGE_ORIENTATION)) {
                // ARG_ORIENTATION is read only when ARG_CHANGE_ORIENTATION is true, since it is
                // written only in that case.
                activity.setRequestedOrientation(args.getInt(GDPRHelper.ARG_ORIENTATION));
            }
        } catch (Exception e) {
            Log.w(GDPRHelper.TAG, "Can not restore orientation : " + e);
        }
    }

    private static boolean isLargeScreen(@NonNull Context context) {
        return context.getResources().getBoolean(R.bool.large_screen);
    }

    /**
     * Exactly one FragmentManager must be set; each setter clears the other so the last call wins.
     */
    private static class Builder {
        private Integer mOrientation;
        private Bundle mBundle;
        private android.support.v4.app.FragmentManager mSupportFragmentManager;
        private android.app.FragmentManager mAppFragmentManager;

        private Builder() {}

        private Builder setOrientation(Integer orientation) {
            mOrientation = orientation;
            return this;
        }

        private Builder setBundle(Bundle bundle) {
            mBundle = bundle;
            return this;
        }

        private Builder setFragmentManger(android.support.v4.app.FragmentManager fm) {
            mSupportFragmentManager = fm;
            mAppFragmentManager = null;
            return this;
        }

        private Builder setFragmentManger(android.app.FragmentManager fm) {
            mAppFragmentManager = fm;
            mSupportFragmentManager = null;
            return this;
        }

        private IDialog build() {
            if (mSupportFragmentManager == null && mAppFragmentManager == null) {
                throw new RuntimeException("need to set FragmentManager before build");
            } else if (mSupportFragmentManager != null && mAppFragmentManager != null) {
                throw new RuntimeException("FragmentManager is ambiguous");
            }

            final boolean isSupportVersion = (mSupportFragmentManager != null);
            final IDialog dialog;

            // The caller's bundle is nested under ARG_BUNDLE so it cannot collide with the
            // orientation keys.
            Bundle args = new Bundle();
            if (mOrientation == null) {
                args.putBoolean(ARG_CHANGE_ORIENTATION, false);
            } else {
                args.putBoolean(ARG_CHANGE_ORIENTATION, true);
                args.putInt(ARG_ORIENTATION, mOrientation);
            }

            if (mBundle != null) {
                args.putBundle(GDPRHelper.ARG_BUNDLE, mBundle);
            }

            if (isSupportVersion) {
                ImplGdprDialogSupport supportDialog = new ImplGdprDialogSupport();
                dialog = supportDialog;
                supportDialog.setFragmentManager(mSupportFragmentManager);
                supportDialog.setArguments(args);
            } else {
                ImplGdprDialogApp appDialog = new ImplGdprDialogApp();
                dialog = appDialog;
                appDialog.setFragmentManager(mAppFragmentManager);
                appDialog.setArguments(args);
            }

            return dialog;
        }
    }

    public interface Callbacks {
        /**
         * @param isAgreedJustNow state of do user just agree from dialog
         * @param bundleSet argument be set from initiator
         */
        void onGDPRAgreed(boolean isAgreedJustNow, @Nullable Bundle bundleSet);
    }

    public interface PeekCallbacks extends Callbacks{
        /**
         * @param isAgreed state of cached states on GDPR consent
         * @return true if callback do something, dialog will not show
         */
        boolean onPeekAgreement(boolean isAgreed);
    }
}
