/*
 * An Application that tracks whether the app is in the foreground by counting resumes and pauses
 * across all activities, decides on each resume whether to open the passcode screen, and forwards
 * every lifecycle callback to registered listeners. A drop to the background is confirmed only
 * after a two-second delay, so switching between the app's own activities does not count, and the
 * confirmation time is kept as mLastBackgroundTimestamp. On resume, the passcode opens after a
 * return from the background or for an activity marked by metadata as launched, provided the
 * passcode is enabled and its expiration window has passed, or whenever PasscodeActivity has set
 * the pending flag.
 */
package com.zalvono.sylib.passcode;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PasscodeApplication extends Application {

    private static final String TAG = PasscodeApplication.class.getSimpleName();
    public static final String METADATA_ISNEED_PASSCODE_ACTIVITY = "com.zalvono.sylib.openpasscode.isNeedPasscodeActivity";
    public static final String METADATA_ISLAUNCHED_PASSCODE_ACTIVITY = "com.zalvono.sylib.openpasscode.isLaunchedActivity";

    /**
     * Set in the constructor, so getInstance and getContext return null or fail until the
     * framework has created the application.
     */
    private static PasscodeApplication mInstance;

    private List<ForegroundBackgroundListener> mForegroundBackgroundListeners = new ArrayList<>();
    private List<ActivityLifecycleListener> mActivityLifecycleListener = new ArrayList<>();
    private ForegroundBackgroundHelper mForegroundBackgroundHelper = new ForegroundBackgroundHelper();
    /**
     * A pending request to show the passcode. It stays true across resumes of exempt activities
     * until one that needs the passcode resumes.
     */
    protected boolean mShouldShowPasscode = false;
    /**
     * Both this flag and mSkipPasscode are one-shot: every activity resume clears them.
     */
    protected boolean mStartPasscodeForResult = false;
    protected boolean mSkipPasscode = false;
    /**
     * Stays 0 until the first confirmed background, so at the first check the expiration time is
     * just the window length and has almost surely passed.
     */
    private long mLastBackgroundTimestamp = 0;

    public PasscodeApplication() {
        mInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All foreground tracking and listener forwarding depend on this registration.
        registerActivityLifecycleCallbacks(mForegroundBackgroundHelper);
    }

    public boolean isForeground() {
        return mForegroundBackgroundHelper.isForeground();
    }

    public synchronized void registerForegroundBackgroundListener(ForegroundBackgroundListener listener) {
        mForegroundBackgroundListeners.add(listener);
    }

    public synchronized void unregisterForegroundBackgroundListener(ForegroundBackgroundListener listener) {
        mForegroundBackgroundListeners.remove(listener);
    }

    public synchronized void registerActivityLifecycleListener(ActivityLifecycleListener listener) {
        mActivityLifecycleListener.add(listener);
    }

    public synchronized void unregisterActivityLifecycleListener(ActivityLifecycleListener listener) {
        mActivityLifecycleListener.remove(listener);
    }

    public static PasscodeApplication getInstance() {
        return mInstance;
    }

    public static Context getContext() {
        return mInstance.getApplicationContext();
    }

    /**
     * Defaults to true, so an activity is exempt only when its manifest meta-data sets this key to
     * false. A failed lookup also keeps the default.
     */
    protected boolean isNeedPasscodeActivity(Activity activity) {
        boolean needPasscodeActivity = true;

        ComponentName componentName = activity.getComponentName();

        try {
            PackageManager packageManager = getPackageManager();
            ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA);

            if (activityInfo != null) {
                if (activityInfo.metaData != null) {
                    needPasscodeActivity = activityInfo.metaData.getBoolean(PasscodeApplication.METADATA_ISNEED_PASSCODE_ACTIVITY, true);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return needPasscodeActivity;
    }

    /**
     * Defaults to false, so only activities whose meta-data sets this key to true are treated as
     * launched.
     */
    protected boolean isLaunchedActivity(Activity activity) {
        boolean isLaunchedActivity = false;

        ComponentName componentName = activity.getComponentName();

        try {
            PackageManager packageManager = getPackageManager();
            ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA);

            if (activityInfo != null) {
                if (activityInfo.metaData != null) {
                    isLaunchedActivity = activityInfo.metaData.getBoolean(PasscodeApplication.METADATA_ISLAUNCHED_PASSCODE_ACTIVITY, false);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return isLaunchedActivity;
    }

    public boolean shouldShowPasscode() {
        return mShouldShowPasscode;
    }

    public void setShouldShowPasscode(boolean showPasscode) {
        mShouldShowPasscode = showPasscode;
    }

    public void setStartPasscodeForResult(boolean startPasscodeForResult) {
        mStartPasscodeForResult = startPasscodeForResult;
    }

    public void setSkipPasscode(boolean skip) {
        mSkipPasscode = skip;
    }

    public long getLastBackgroundTimestamp() {
        return mLastBackgroundTimestamp;
    }

    public interface ForegroundBackgroundListener {

        void onForeground();

        void onBackground();
    }

    public interface ActivityLifecycleListener {

        void onActivityCreated(Activity activity, Bundle savedInstanceState);

        void onActivityStarted(Activity activity);

        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);

        void onActivityStopped(Activity activity);

        void onActivitySaveInstanceState(Activity activity, Bundle outState);

        void onActivityDestroyed(Activity activity);
    }

    /**
     * Counts lifecycle events for all activities. Only the resume and pause counts decide the
     * foreground state.
     */
    private class ForegroundBackgroundHelper implements Application.ActivityLifecycleCallbacks {
        private static final int DELAYED_DURATION_TO_DETERMINE_BACKGROUND = 2000;

        private boolean mIsForeground = false;
        private boolean mIsPossibleBackground = false;
        private int mStarted;
        private int mResumed;
        private int mPaused;
        private int mStopped;
        private Handler mHandler = new Handler();

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            for (PasscodeApplication.ActivityLifecycleListener listener : mActivityLifecycleListener) {
                listener.onActivityCreated(activity, savedInstanceState);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            ++mStarted;

            for (PasscodeApplication.ActivityLifecycleListener listener : mActivityLifecycleListener) {
                listener.onActivityStarted(activity);
            }
        }

        /**
         * isForegroundActivity is true only on the resume that just moved the state from
         * background to foreground. For example, with a 60000 ms window, a background confirmed at
         * 100000 and a resume at 130000 give an expiration of 160000, which is later than 130000,
         * so no passcode is shown.
         */
        private boolean shouldShowPasscode(boolean isForegroundBeforeResumed, Activity activity) {
            boolean showPasscode = false;

            boolean isForegroundActivity = (mIsForeground && !isForegroundBeforeResumed);
            boolean isLaunchedActivity = PasscodeApplication.this.isLaunchedActivity(activity);
            if ((isForegroundActivity
                    || isLaunchedActivity)
                    && PasscodeCommon.getPasscodeEnable(activity)) {
                showPasscode = true;
            }

            if (showPasscode) {
                long currentTime = System.currentTimeMillis();
                long expirationTimeStamp = mLastBackgroundTimestamp + PasscodeCommon.getPasscodeExpirationMilliSeconds(activity);
                if (expirationTimeStamp <= currentTime) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onActivityResumed(Activity activity) {

            ++mResumed;

            // Captured before checkForegroundBackground, because that call can flip mIsForeground
            // and the comparison needs the earlier value.
            boolean isForegroundBeforeResumed = mIsForeground;
            checkForegroundBackground();
            boolean showPasscode = shouldShowPasscode(isForegroundBeforeResumed, activity);
            // The flag is set so that, if this activity is exempt, the request carries over to the
            // next resumed activity. It is cleared once the screen opens or the skip flag is set.
            if (showPasscode || mShouldShowPasscode) {
                mShouldShowPasscode = true;
                if (isNeedPasscodeActivity(activity) && !mSkipPasscode) {
                    PasscodeCommon.openPasscodeActivity(activity, mStartPasscodeForResult);
                    mShouldShowPasscode = false;
                }
                if (mSkipPasscode) {
                    mShouldShowPasscode = false;
                }
            }

            mStartPasscodeForResult = false;
            mSkipPasscode = false;

            for (PasscodeApplication.ActivityLifecycleListener listener : mActivityLifecycleListener) {
                listener.onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            ++mPaused;
            checkForegroundBackground();

            for (PasscodeApplication.ActivityLifecycleListener listener : mActivityLifecycleListener) {
                listener.onActivityPaused(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            ++mStopped;

            for (PasscodeApplication.ActivityLifecycleListener listener : mActivityLifecycleListener) {
                listener.onActivityStopped(activity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            for (PasscodeApplication.ActivityLifecycleListener listener : mActivityLifecycleListener) {
                listener.onActivitySaveInstanceState(activity, outState);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            for (PasscodeApplication.ActivityLifecycleListener listener : mActivityLifecycleListener) {
                listener.onActivityDestroyed(activity);
            }
        }

        private void checkForegroundBackground() {
            // A move to the foreground is reported at once. A possible move to the background is
            // only marked and then checked again after the delay.
            final boolean currentForeground = isForeground();
            if (!mIsForeground && currentForeground) {
                Log.d(TAG, "background -> foreground");
                mIsForeground = true;
                mIsPossibleBackground = false;
                notifyOnForeground();
            } else if (mIsForeground && !currentForeground) {
                mIsPossibleBackground = true;
                delayToDetermineBackground();
            }
        }

        /**
         * For example, A resumes (1 > 0), then A pauses (1 > 1 is false), which marks a possible
         * background. If B resumes within two seconds (2 > 1), the delayed check sees the
         * foreground again and reports nothing.
         */
        private boolean isForeground() {
            return mResumed > mPaused;
        }

        private void notifyOnForeground() {
            for (PasscodeApplication.ForegroundBackgroundListener listener : mForegroundBackgroundListeners) {
                listener.onForeground();
            }
        }

        private void notifyOnBackground() {
            for (PasscodeApplication.ForegroundBackgroundListener listener : mForegroundBackgroundListeners) {
                listener.onBackground();
            }
        }

        private void delayToDetermineBackground() {
            // After the delay, the background is confirmed only if nothing resumed in the
            // meantime. Listeners are notified and the timestamp is recorded, and the
            // possible-background mark is cleared either way.
            mHandler.postDelayed(new Runnable() {
                                     @Override
                                     public void run() {
                                         final boolean currentForeground = isForeground();
                                         if (mIsPossibleBackground && !currentForeground) {
                                             Log.d(TAG, "foreground -> background");
                                             mIsForeground = false;
                                             notifyOnBackground();
                                             mLastBackgroundTimestamp = System.currentTimeMillis();
                                         }

                                         mIsPossibleBackground = false;
                                     }
                                 },
                    DELAYED_DURATION_TO_DETERMINE_BACKGROUND);
        }
    }
}
