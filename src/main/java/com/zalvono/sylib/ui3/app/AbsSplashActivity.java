/*
 * Shows a background layout for a set delay on a worker thread, then starts the next activity and
 * finishes itself. The nested AsyncThreadWork runs doThreadWork off the main thread and passes its
 * result to a single listener on the main thread, unless the task was cancelled. When the delay
 * ends, the next intent is built from values that subclasses supply. It keeps any "redirect"
 * extra, adds connection extras parsed from the launch URI, and is routed through a what's-new
 * screen when the stored release version differs from the build's version. onDestroy cancels the
 * work so that a destroyed splash starts nothing.
 */
package com.zalvono.sylib.ui3.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zalvono.sylib.ui3.help.HelpActivity;
import com.zalvono.sylib.ui3.help.HelpPreferences;

public abstract class AbsSplashActivity extends FragmentActivity {
    /**
     * Default delay in milliseconds, returned by getSplashDisplayTime; subclasses can override
     * that method instead of changing this value.
     */
    private static final int SPLASH_DISPLAY_LENGHT = 1000;

    private AsyncThreadWork<Void, Void, Object> mWork = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getBackgroundLayoutId());

        // When onDestroy cancels the task, the sleep is interrupted and the InterruptedException
        // is swallowed by doInBackground.
        mWork = new AsyncThreadWork<Void, Void, Object>() {
            @Override
            protected Object doThreadWork() throws Exception {
                Thread.sleep(getSplashDisplayTime());
                return null;
            }
        };
        mWork.setOnCompleteListener(new AsyncThreadWork.OnCompleteListener<Object>() {

            @Override
            public void onComplete(Object result) {
                // The subclass string is used as the intent action, not as a class name;
                // FLAG_ACTIVITY_CLEAR_TOP removes activities that sit above an existing instance
                // of the target.
                Intent intent = new Intent(getEmptyGuardActivityName());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                String oldCookie = getIntent().getStringExtra("redirect");
                if (oldCookie != null) {
                    intent.putExtra("redirect", oldCookie);
                }
                checkLoginFromIntent(intent);
                AbsSplashActivity activity = AbsSplashActivity.this;
                // Saving the build version first makes doWhatsnew false, so the what's-new screen
                // never follows the wizard path.
                if (needShowWizard()) {
                    HelpPreferences.setReleaseVersion(activity, HelpPreferences.getReleaseVersionInBuild(activity));
                }
                boolean doWhatsnew = isSupportWhatsNew() && !HelpPreferences.getReleaseVersion(activity).equals(
                                                                                  HelpPreferences.getReleaseVersionInBuild(activity));

                if (needShowWizard() || !doWhatsnew) {
                    startActivity(intent);
                } else {

                    // Example: stored "1.0" and build "1.1" starts the what's-new screen with the
                    // real next intent under "nextActivityIntent". Storing "1.1" afterwards makes
                    // the screen appear only once per version.
                    Intent wnintent = getWhatsNewIntent();
                    wnintent.putExtra("nextActivityIntent", intent);
                    String tmpVersion = HelpPreferences.getReleaseVersionInBuild(activity);

                    startActivity(wnintent);
                    HelpPreferences.setReleaseVersion(activity, tmpVersion);

                }
                finish();
            }
        });

        mWork.execute();
    }

    /**
     * Copies connection details from the launch data URI into the given intent, returning false
     * without touching it when there is no URI or no host. Example: host h, port 5001 and user
     * info "u:p:q" give address "h:5001", user "u" and pass "p:q", because the split keeps
     * everything after the first colon. Without a port getPort returns -1, so the address is the
     * host alone.
     */
    protected boolean checkLoginFromIntent(Intent intent) {
        Uri uri = getIntent().getData();
        if (uri == null) {
            return false;
        }

        String address = uri.getHost();
        if (null == address || address.isEmpty()) {
            return false;
        }

        String scheme = uri.getScheme();
        // The scheme-to-HTTPS decision is left to the subclass.
        boolean useHTTPS = checkLoginForHttps(scheme);

        int port = uri.getPort();
        if (port > 0) {
            address = address + ":" + port;
        }

        String userInfo = uri.getUserInfo();
        String username = null;
        String password = null;
        if (null != userInfo && !userInfo.isEmpty()) {
            String[] cridentials = userInfo.split(":", 2);
            username = cridentials[0];
            if (cridentials.length > 1) {
                password = cridentials[1];
            }
        }

        intent.putExtra("address", address);
        intent.putExtra("user", username);
        intent.putExtra("pass", password);
        intent.putExtra("useHTTPS", useHTTPS);

        return true;

    }

    public abstract String getEmptyGuardActivityName();

    public abstract int getBackgroundLayoutId();

    public abstract boolean checkLoginForHttps(String schema);

    protected boolean needShowWizard() {
        return false;
    }

    protected boolean isSupportWhatsNew() {
        return false;
    }

    protected Intent getWhatsNewIntent() {
        return new Intent(this, HelpActivity.class);
    }

    protected long getSplashDisplayTime() {
        return SPLASH_DISPLAY_LENGHT;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflates the layout so that it matches the new configuration.
        setContentView(getBackgroundLayoutId());
    }

    @Override
    public void onDestroy() {
        // cancel(true) interrupts the sleeping worker, and a cancelled task does not reach the
        // listener, so no activity is started after destroy.
        if (mWork != null && !mWork.isCancelled()) {
            mWork.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * AsyncTask wrapper that turns doInBackground into a single abstract doThreadWork and reports
     * the result through one optional listener.
     */
    static public abstract class AsyncThreadWork<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

        public interface OnCompleteListener<Result> {
            public void onComplete(Result rets);
        }

        private OnCompleteListener<Result> completeListener = null;
        /**
         * Reset in onPreExecute and set in onPostExecute, so it stays false while the task runs or
         * after it is cancelled.
         */
        private boolean isComplete = false;

        public void setOnCompleteListener(OnCompleteListener<Result> listener) {
            this.completeListener = listener;
        }

        public boolean isComplete() {
            return isComplete;
        }

        @Override
        protected Result doInBackground(Params... params) {
            Result result = null;
            try {
                // Any exception is discarded and the result stays null, so the listener is still
                // called, with null.
                result = doThreadWork();
            } catch (Exception e) {
            }
            return result;
        }

        protected abstract Result doThreadWork() throws Exception;

        public void execute() {
            // Passes two null parameters to AsyncTask.execute; subclasses typed with Void ignore
            // them.
            this.execute(null, null);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.isComplete = false;

        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            this.isComplete = true;

            // Listener is skipped for cancelled tasks, although isComplete is still set.
            if (isCancelled()) {
                return;
            }

            if (this.completeListener != null) {
                this.completeListener.onComplete(result);
            }
        }
    }
}
