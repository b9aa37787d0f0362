/*
 * Runs the login screen. It reads an address, account, password and HTTPS flag and builds one or
 * two candidate server URLs. It passes them with the credentials in a shared LoginData to a
 * LoginTask on the thread pool and shows a progress dialog while that runs. On success it stores
 * the credentials and opens MainActivity with the launching intent's extras. A certificate error
 * can lead back into login() through LoginHandler, and an OTP error opens a dialog that adds the
 * code to the same LoginData and logs in again. Other errors show a message, and the typed values
 * are kept across configuration changes and instance-state restore.
 */
package com.zalvono.dsnote.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.exceptions.ErrorCodeException;
import com.zalvono.dsnote.exceptions.HttpConnectException;
import com.zalvono.dsnote.migration.util.DataMigrateHelper;
import com.zalvono.dsnote.models.LoginData;
import com.zalvono.dsnote.net.ApiRequest.ErrorCode;
import com.zalvono.dsnote.net.WebAPI;
import com.zalvono.dsnote.tasks.LoginTask;
import com.zalvono.dsnote.udc.UDCHelper;
import com.zalvono.dsnote.utils.EdgeToEdgeHelper;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.sylib.data.SynoURL;
import com.zalvono.sylibx.gdprhelper.AgreementInfo;
import com.zalvono.sylibx.gdprhelper.GDPRHelper;
import com.zalvono.sylibx.sycertificatemanager.util.AbstractCertificateUtil;
import com.zalvono.sylibx.sycertificatemanager.util.CertificateUtil;
import com.zalvono.sylibx.syhttp3.relay.RelayException;
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

/**
 * Implements GDPRHelper.Callbacks so that the agreement check started in onCreate reports its
 * result through onGDPRAgreed.
 */
public class LoginActivity extends AppCompatActivity implements GDPRHelper.Callbacks {
    private static final String TAG = "LoginActivity";
    private static final String ACCOUNT = "account";
    private static final String PASSWORD = "password";
    private static final String ADDRESS = "address";
    private static final String HTTPS = "https";

    /**
     * Posts login() back onto the looper of the thread that creates it, which is onCreate's
     * thread, so callbacks can ask for a retry without calling login() directly. The weak
     * reference lets a destroyed activity be collected; a message that arrives after that is
     * dropped.
     */
    private static class LoginHandler extends Handler {
        public final static int LOGIN = 1;

        private final WeakReference<LoginActivity> mActivity;

        public LoginHandler(LoginActivity aActivity) {
            mActivity = new WeakReference<>(aActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOGIN: {
                    LoginActivity activity = mActivity.get();
                    if (activity != null) {
                        activity.login();
                    }
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Takes a pooled Message that carries only the what code; no arguments or object are
         * attached.
         */
        public void sendMessage(int what) {
            Message msg = Message.obtain();
            msg.what = what;
            sendMessage(msg);
        }
    }

    private EditText mAddressEdit;
    private EditText mAccountEdit;
    private EditText mPasswdEdit;
    private View mLoginView;
    private CheckBox mHttpsCheckBox;
    private LoginTask mLoginTask;
    private ProgressDialog mProgressDialog;
    /**
     * Armed by the first back press and cleared after Common.BACK_PRESS_DELAY. A second press
     * while it is still set exits the app.
     */
    private final AtomicBoolean mPressBackExit = new AtomicBoolean(false);
    private final Handler mHandler = new Handler();
    private LoginHandler mLoginHandler;
    /**
     * Kept across attempts and filled in place, so an OTP code and trust flag set in
     * handleOTPError are still there when login() runs again.
     */
    private LoginData mLoginData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdgeHelper.enable(this);
        super.onCreate(savedInstanceState);
        // Sets the first_link flag in the pref_link preferences each time this screen is created.
        getSharedPreferences("pref_link", Context.MODE_PRIVATE).edit().putBoolean("first_link", true).apply();
        // Clears all relay records on every creation, before any login attempt can run.
        RelayUtil.clearAllRelayRecords();

        mLoginHandler = new LoginHandler(this);
        initView();
        // The result arrives in onGDPRAgreed, which passes it on to UDCHelper.
        GDPRHelper.checkAgreement(this, getSupportFragmentManager(), null);
    }

    @Override
    public void onGDPRAgreed(boolean agreed, AgreementInfo info, Bundle args) {
        UDCHelper.INSTANCE.onGdprResult(agreed, info);
    }

    @Override
    public void onBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            // getAndSet reads and arms the flag in one step. With no fragments on the back stack,
            // the first press sees false, shows the toast and schedules the reset. A second press
            // before the delay ends sees true and exits.
            if (mPressBackExit.getAndSet(true)) {
                Utils.exit(this);
            } else {
                Toast.makeText(this, R.string.check_to_leave_toast, Toast.LENGTH_SHORT).show();
                mHandler.postDelayed(() -> mPressBackExit.set(false), Common.BACK_PRESS_DELAY);
            }
        }
    }

    private void initView() {
        setContentView(R.layout.activity_login);
        EdgeToEdgeHelper.applyToContentView(this);

        mAddressEdit = findViewById(R.id.address);
        mAccountEdit = findViewById(R.id.account);
        mPasswdEdit = findViewById(R.id.password);
        final View httpsLayout = findViewById(R.id.layout_https);
        mHttpsCheckBox = findViewById(R.id.cb_https);
        mLoginView = findViewById(R.id.btn_login);
        final ImageView settingsButton = findViewById(R.id.login_setting);
        // initView runs again from onConfigurationChanged, so the dialog is created only once and
        // then set up again on each call.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.connecting));
        // Cancelling the dialog with back aborts a task that has not finished; touches outside it
        // are ignored.
        mProgressDialog.setOnCancelListener(dialog -> {
            if (mLoginTask != null && !mLoginTask.isComplete()) {
                mLoginTask.abort();
            }
        });

        httpsLayout.setOnClickListener(view -> mHttpsCheckBox.performClick());
        // A click logs in only when the address and account are both filled in; an empty password
        // is allowed. Otherwise the click is silently ignored.
        mLoginView.setOnClickListener(view -> {
            final String address = mAddressEdit.getText().toString();
            final String account = mAccountEdit.getText().toString();
            if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(account)) {
                login();
            }
        });
        settingsButton.setOnClickListener(view -> startActivity(DisplayPrefsActivity.Type.LoginSetting.getIntent(this)));

        // The address, account, password and HTTPS flag may be prefilled from the launching
        // intent (a launch link). A missing extra leaves its field empty, the box unticked.
        final Intent intent = getIntent();
        if (intent != null) {
            final String address = intent.getStringExtra("address");
            mAddressEdit.setText(address);

            final String account = intent.getStringExtra("account");
            mAccountEdit.setText(account);
            mPasswdEdit.setText(intent.getStringExtra("pass"));
            mHttpsCheckBox.setChecked(intent.getBooleanExtra("useHTTPS", false));

            // Focus goes to the first empty field in the order address, account, password, and to
            // the login button when all three are filled.
            setInputFocus();
        }
    }

    private String getUrlWithoutPort(URL url) {
        return String.format(Locale.ENGLISH, "%s://%s%s", url.getProtocol(), url.getHost(), url.getPath());
    }

    private void setInputFocus() {
        if (TextUtils.isEmpty(mAddressEdit.getText())) {
            mAddressEdit.requestFocus();
        } else if (TextUtils.isEmpty(mAccountEdit.getText())) {
            mAccountEdit.requestFocus();
        } else if (TextUtils.isEmpty(mPasswdEdit.getText())) {
            mPasswdEdit.requestFocus();
        } else {
            mLoginView.requestFocus();
        }
    }

    /**
     * Builds the candidate list. The first entry uses Common.HTTP_PORT or HTTPS_PORT when the
     * address has no port. When no explicit port was typed, a second entry on the same host uses
     * the DSM ports. Invalid input at any step shows an error and starts no task.
     */
    private void login() {
        final String address = mAddressEdit.getText().toString();
        final String account = mAccountEdit.getText().toString();
        final String password = mPasswdEdit.getText().toString();
        final boolean isHttps = mHttpsCheckBox.isChecked();
        int port = -1;
        try {
            // port stays -1 when the typed address cannot be parsed, and any value of zero or less
            // later counts as no port given.
            port = (new SynoURL(address)).getPort();
        } catch (Exception e) {
            // ignore, port has not been settled
        }
        final SynoURL url = SynoURL.composeValidURL(address, isHttps, Common.HTTP_PORT, Common.HTTPS_PORT);
        if (url == null) {
            new ErrMsg(this).setTitle(R.string.error).setMessage(R.string.str_invalid_url)
                    .setPositiveButton(R.string.str_ok, null).show();
            return;
        }

        final List<SynoURL> candidateUrls = new ArrayList<>();

        try {
            final URL mappedUrl = SynoURL.convertIPv4MappingUrl(url.getURL());
            // Rebuilds the URL from protocol, portless host and path, and the port as a separate
            // argument, after the IPv4 mapping step.
            final SynoURL normalizedUrl = new SynoURL(mappedUrl.getProtocol(), getUrlWithoutPort(mappedUrl), mappedUrl.getPort());
            candidateUrls.add(normalizedUrl);
        } catch (MalformedURLException e) {
            new ErrMsg(this).setTitle(R.string.error).setMessage(R.string.str_invalid_url)
                    .setPositiveButton(R.string.str_ok, null).show();
            return;
        }

        // The typed address is stored before the attempt, so it is kept even if the login fails.
        NetUtils.setAddress(this, address);
        WebAPI.getInstance(this).updateUserInputAddress(address);
        if (port <= 0) {
            // The second candidate is built from the first one without its port, so it shares the
            // mapped host and path and gets only the DSM default port.
            final SynoURL secondCandidate = SynoURL.composeValidURL(getUrlWithoutPort(candidateUrls.get(0).getURL()), isHttps, Common.DSM_HTTP_PORT, Common.DSM_HTTPS_PORT);
            if (secondCandidate == null) {
                new ErrMsg(this).setTitle(R.string.error).setMessage(R.string.str_invalid_url)
                        .setPositiveButton(R.string.str_ok, null).show();
                return;
            }
            candidateUrls.add(secondCandidate);
        }

        if (mLoginData == null) {
            mLoginData = new LoginData();
        }
        // first step, set candidate urls and user info
        mLoginData.setUrlCandidates(candidateUrls)
                .setAccount(account)
                .setPassword(password);

        // set to use latest db as default
        DataMigrateHelper.setToLatest(this);

        // start login flow
        doLoginProcess();
    }

    /**
     * Aborts an unfinished earlier task before replacing mLoginTask, so the dialog's cancel
     * listener always acts on the newest task.
     */
    private void doLoginProcess() {
        if (mLoginTask != null && !mLoginTask.isComplete()) {
            mLoginTask.abort();
        }
        mLoginTask = new LoginTask(this, mLoginData);

        mLoginTask.setOnProgressUpdateListener(progress -> {
            // Shows the syncing text followed by the value, for example progress 40 gives the text
            // plus " 40%".
            final String msg = getString(R.string.syncing) + " " + progress + "%";
            mProgressDialog.setMessage(msg);
        });
        mLoginTask.setOnGenericExceptionListener(e -> {
            // The dialog is hidden rather than dismissed so it can be shown again; onDestroy
            // dismisses it.
            mProgressDialog.hide();
            if (e instanceof SSLException) {
                Log.e(TAG, "cert: " + e.getMessage());
                // Passes the raw address text. trust() posts LOGIN, which runs login() again from
                // the current fields, while unTrust() does nothing and leaves the user on this
                // screen.
                CertificateUtil.INSTANCE.handleCertificateError(
                        mAddressEdit.getText().toString(),
                        e,
                        this,
                        new AbstractCertificateUtil.CallBack() {
                        @Override
                        public void trust() {
                            mLoginHandler.sendMessage(LoginHandler.LOGIN);
                        }

                        @Override
                        public void unTrust() {

                        }
                    },
                    null,
                    CertificateManageActivity.class
                );
                return;
            }
            int msgResId;
            if (e instanceof ErrorCodeException) {
                final ErrorCode error = ((ErrorCodeException) e).getCode();
                // OTP-related codes are handled by handleOTPError, which shows its own dialog, so
                // no generic message follows.
                if (handleOTPError(error)) {
                    return;
                }
                msgResId = error.getResId();
                // A no-privilege error becomes package-not-found when the server does not list the
                // SYNO.NoteStation.Info API.
                if (msgResId == R.string.error_no_privilege && !NetUtils.supportApi(this, "SYNO.NoteStation.Info")) {
                    msgResId = R.string.error_package_not_found;
                }
            } else if (e instanceof RelayException && ((RelayException) e).getErrno() == 19) {
                msgResId = R.string.error_tunnel_disabled;
            } else {
                msgResId = HttpConnectException.getResId(e);
            }

            new ErrMsg(this)
                    .setTitle(R.string.link)
                    .setMessage(msgResId)
                    .setPositiveButton(R.string.str_ok, null)
                    .show();
        });
        mLoginTask.setOnCompleteListener(pair -> {
            mProgressDialog.hide();

            // The credentials are read from the fields when the login completes, not when it
            // starts, so edits made during the login are what get stored.
            final String address = mAddressEdit.getText().toString();
            final String account = mAccountEdit.getText().toString();
            final String passwd = mPasswdEdit.getText().toString();

            NetUtils.setAddress(this, address);
            NetUtils.setAccount(this, account);
            NetUtils.setPassword(this, passwd);

            final Intent intent = getIntent();
            final Bundle extra = intent != null ? intent.getExtras() : null;
            navigateTo(extra);
        });
        // Runs on the shared thread pool instead of the default serial executor. The dialog text
        // is reset so progress text from an earlier run is not shown.
        mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mProgressDialog.setMessage(getString(R.string.connecting));
        mProgressDialog.show();
    }

    /**
     * Returns true when the error has been handled here. OTP_REQUIRE or OTP_INVALID opens the code
     * dialog, OTP_ENFORCED shows a message, and every other code returns false for the caller to
     * report.
     */
    private boolean handleOTPError(ErrorCode error) {
        if (error != ErrorCode.WEBAPI_AUTH_ERR_OTP_REQUIRE
                && error != ErrorCode.WEBAPI_AUTH_ERR_OTP_INVALID) {
            if (error == ErrorCode.WEBAPI_AUTH_ERR_OTP_ENFORCED) {
                new ErrMsg(this)
                        .setTitle(R.string.link)
                        .setMessage(R.string.error_otp_enforced)
                        .setPositiveButton(R.string.str_ok, null)
                        .show();
                return true;
            }
            return false;
        }

        // OTP_REQUIRE titles the dialog with the enter-code prompt, and OTP_INVALID titles it as
        // an incorrect code.
        int msgResId = error == ErrorCode.WEBAPI_AUTH_ERR_OTP_REQUIRE ? R.string.enter_otp_code : R.string.error_otp_incorrect;
        View view = View.inflate(this, R.layout.dialog_enter_otp, null);
        final EditText otpCodeEdit = view.findViewById(R.id.otp);
        final LinearLayout trustLayout = view.findViewById(R.id.trust_layout);
        // The trust-device option is shown only when NetUtils.supportApi accepts SYNO.API.Auth
        // with 6.
        final boolean showTrustLayout = NetUtils.supportApi(this, "SYNO.API.Auth", 6);
        trustLayout.setVisibility(showTrustLayout ? View.VISIBLE : View.GONE);
        final CheckBox trustDeviceCheckBox = view.findViewById(R.id.trust_device);
        new AlertDialog.Builder(this)
                .setTitle(msgResId)
                .setView(view)
                .setPositiveButton(R.string.str_ok, (dialog, whichButton) -> {
                    final String otpCode = otpCodeEdit.getText().toString();
                    // The checkbox is read even when its layout is hidden; in that case it sends
                    // whatever state the layout gives it.
                    final boolean trustDevice = trustDeviceCheckBox.isChecked();
                    mLoginData.setOtpCode(otpCode)
                            .setTrustDevice(trustDevice);
                    // OK puts the code into the shared LoginData and posts LOGIN. login()
                    // overwrites only the candidates, account and password, so the code is sent
                    // with the next task. Cancel does not retry.
                    mLoginHandler.sendMessage(LoginHandler.LOGIN);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        return true;
    }

    private void navigateTo(Bundle extra) {
        final Intent intent = new Intent(this, MainActivity.class);
        if (extra != null) {
            intent.putExtras(extra);
        }
        startActivity(intent);
        // Finishing here means back from MainActivity does not return to the login screen.
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The values are read before initView because setContentView replaces the views. initView
        // then reapplies the intent's prefill, and the captured values overwrite it.
        final String address = mAddressEdit.getText().toString();
        final String account = mAccountEdit.getText().toString();
        final String password = mPasswdEdit.getText().toString();
        final boolean https = mHttpsCheckBox.isChecked();
        initView();
        mAddressEdit.setText(address);
        mAccountEdit.setText(account);
        mPasswdEdit.setText(password);
        mHttpsCheckBox.setChecked(https);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key gives null text, which clears the field, and false for HTTPS. Because this
        // runs after onCreate, saved values replace the intent's prefill.
        final String address = savedInstanceState.getString(ADDRESS);
        final String account = savedInstanceState.getString(ACCOUNT);
        final String password = savedInstanceState.getString(PASSWORD);
        final boolean https = savedInstanceState.getBoolean(HTTPS);

        mAddressEdit.setText(address);
        mAccountEdit.setText(account);
        mPasswdEdit.setText(password);
        mHttpsCheckBox.setChecked(https);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        final String address = mAddressEdit.getText().toString();
        final String account = mAccountEdit.getText().toString();
        final String password = mPasswdEdit.getText().toString();
        final boolean https = mHttpsCheckBox.isChecked();

        outState.putString(ADDRESS, address);
        outState.putString(ACCOUNT, account);
        // The password is included so that a recreated screen still holds everything the user
        // typed.
        outState.putString(PASSWORD, password);
        outState.putBoolean(HTTPS, https);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here because the login callbacks only hide it, and it is tied to this
        // activity's window.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}
