/*
 * Builds the navigation drawer by inflating the menu layout and routing each drawer entry and
 * new-note icon to the host activity's Callbacks. It shows item counts for six entries, each
 * loaded by a GenerateItemCountLoader keyed by loader id. The selected entry is tracked in
 * mLastItemResId and saved to shared preferences, so onActivityCreated can restore it. While the
 * fragment is resumed, a local broadcast receiver turns sync broadcasts into the sync button's
 * state and a status line. On IDLE it reloads the counts, and on ERROR it stores the exception and
 * error code. A later tap on the sync button reads that stored error to choose a credential, OTP,
 * maintenance or certificate flow, or a plain manual pull through SyncService.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.CertificateManageActivity;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.exceptions.ErrorCodeException;
import com.zalvono.dsnote.loaders.GenerateItemCountLoader;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.DateUtils;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.views.DrawerBasicItem;
import com.zalvono.sylibx.sycertificatemanager.util.AbstractCertificateUtil;
import com.zalvono.sylibx.sycertificatemanager.util.CertificateUtil;
import com.zalvono.sylibx.syhttp3.relay.RelayException;

import java.util.Locale;

import javax.net.ssl.SSLException;

/**
 * The host activity must implement Callbacks; onAttach throws a ClassCastException otherwise.
 */
public class DrawerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Integer> {
    public static final String TAG = "DrawerFragment";

    /**
     * These ITEM_ values are what selectDrawerItem and performItemClick take and what is saved
     * under LAST_ITEM_ID. They are not the layout view ids, and they are not loader ids.
     */
    public static final int ITEM_SHORTCUT = 100;
    public static final int ITEM_ALL_NOTES = 101;
    public static final int ITEM_NOTEBOOK = 102;
    public static final int ITEM_TAG = 103;
    public static final int ITEM_JOINED = 104;
    public static final int ITEM_SEARCH = 105;
    public static final int ITEM_TODO = 106;
    public static final int ITEM_SETTING = 107;

    /**
     * Name of the preference file and the key inside it. Only selections other than search and
     * setting are ever written here.
     */
    public static final String PREF_LAST_ITEM = "prefLastItem";
    public static final String LAST_ITEM_ID = "lastItemId";

    private Activity mActivity;
    private View mView;
    private ScrollView mScrollView;
    private Callbacks mCallbacks;

    private DrawerBasicItem mAllNotesItem;
    private DrawerBasicItem mNotebookItem;
    private DrawerBasicItem mTagItem;
    private DrawerBasicItem mJoinedItem;
    private DrawerBasicItem mShortcutItem;
    private DrawerBasicItem mSearchItem;
    private DrawerBasicItem mTodoItem;
    private DrawerBasicItem mSettingItem;

    /**
     * Holds the view id (not an ITEM_ constant) of the last selected entry in the persistent list.
     * A value of 0 means nothing has been selected yet, and selectDrawerItem then treats it as the
     * all-notes entry.
     */
    private int mLastItemResId;

    private TextView mSync;
    private TextView mSyncStatus;
    private TextView mSyncStatusLine2;
    /**
     * Holds the last sync error taken from an ERROR broadcast. Any other status clears it, and the
     * sync button's click handler reads it to choose what to do.
     */
    private Exception mException;
    /**
     * Holds the numeric code of mException when that exception is an ErrorCodeException. It stays
     * 0 after a successful status or for other exception types.
     */
    private int mErrorCode = 0;

    /**
     * Maps the clicked view id to an ITEM_ constant, highlights and saves that entry first, and
     * then notifies the host.
     */
    private final View.OnClickListener mDrawerItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int clickedId = v.getId();

            // When no host is attached, no entry is highlighted or reported, but the subtitle
            // below is still cleared.
            if (mCallbacks != null) {
                if (clickedId == R.id.shortcut) {
                    selectDrawerItem(ITEM_SHORTCUT);
                    mCallbacks.onShortcutItemClicked();
                } else if (clickedId == R.id.all_notes) {
                    selectDrawerItem(ITEM_ALL_NOTES);
                    mCallbacks.onAllNotesItemClicked();
                } else if (clickedId == R.id.notebook) {
                    selectDrawerItem(ITEM_NOTEBOOK);
                    mCallbacks.onNotebookItemClicked();
                } else if (clickedId == R.id.tag) {
                    selectDrawerItem(ITEM_TAG);
                    mCallbacks.onTagItemClicked();
                } else if (clickedId == R.id.joined) {
                    selectDrawerItem(ITEM_JOINED);
                    mCallbacks.onJoinedItemClicked();
                } else if (clickedId == R.id.search) {
                    selectDrawerItem(ITEM_SEARCH);
                    mCallbacks.onSearchItemClicked();
                } else if (clickedId == R.id.todo) {
                    selectDrawerItem(ITEM_TODO);
                    mCallbacks.onTodoItemClicked();
                } else if (clickedId == R.id.setting) {
                    selectDrawerItem(ITEM_SETTING);
                    mCallbacks.onSettingItemClicked();
                }
            }

            // This cast requires the host to be an AppCompatActivity. The subtitle is cleared
            // after every drawer click, whichever entry was tapped.
            ActionBar actionBar = ((AppCompatActivity) mActivity).getSupportActionBar();
            if(actionBar != null) {
                actionBar.setSubtitle(null);
            }
        }
    };

    /**
     * The codes 100 to 105 only mean something to the host's onCreateNoteClicked. They share
     * numeric values with some ITEM_ constants but are not drawer ids.
     */
    private final View.OnClickListener mNewNoteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCallbacks != null) {
                if (v.getId() == R.id.new_camera) {
                    mCallbacks.onCreateNoteClicked(100);
                } else if (v.getId() == R.id.new_video) {
                    mCallbacks.onCreateNoteClicked(101);
                } else if (v.getId() == R.id.new_photo) {
                    mCallbacks.onCreateNoteClicked(102);
                } else if (v.getId() == R.id.new_rec) {
                    mCallbacks.onCreateNoteClicked(103);
                } else if (v.getId() == R.id.new_att) {
                    mCallbacks.onCreateNoteClicked(104);
                } else if (v.getId() == R.id.new_plain) {
                    mCallbacks.onCreateNoteClicked(105);
                }
            }
        }
    };

    /**
     * Runs only while resumed, because it is registered in onResume and unregistered in onPause,
     * and it receives just the two sync actions in that filter.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Returns early when the fragment is not attached, because the status handling below
            // calls getString, requireContext and getResources.
            if(!isAdded()) {
                return;
            }
            // Stays null unless a starting broadcast carries a progress extra. A null value
            // selects the one-line status display below.
            Float syncProcess = null;
            String action = intent.getAction();
            // Actions are compared without regard to case. Starting disables the button and
            // finishing enables it again, and both then go on to the status handling.
            if ("com.zalvono.dsnote.SYNC_PULL_STARTING".equalsIgnoreCase(action)) {
                mSync.setEnabled(false);
                mSync.setText(R.string.syncing);
                if (intent.hasExtra("syncProcess")) {
                    syncProcess = intent.getFloatExtra("syncProcess", 0f);
                }
            } else if ("com.zalvono.dsnote.SYNC_PULL_FINISHED".equalsIgnoreCase(action)) {
                mSync.setEnabled(true);
                mSync.setText(R.string.sync);
            }
            // The status extra is read for both actions and decides everything that follows.
            SyncService.SyncStatus status = (SyncService.SyncStatus) intent.getSerializableExtra("syncStatus");
            long currentTime;
            // IDLE has no break, so after reloading the counts it falls through to default and
            // also refreshes the last-sync line.
            switch (status) {
                case IDLE:
                    // Loader ids select which item count GenerateItemCountLoader computes
                    LoaderManager lm = LoaderManager.getInstance(DrawerFragment.this);
                    // restartLoader drops any loader with the same id and builds a new one through
                    // onCreateLoader, and forceLoad starts it at once. The six ids match those in
                    // startLoader.
                    lm.restartLoader(100, null, DrawerFragment.this).forceLoad();
                    lm.restartLoader(200, null, DrawerFragment.this).forceLoad();
                    lm.restartLoader(900, null, DrawerFragment.this).forceLoad();
                    lm.restartLoader(300, null, DrawerFragment.this).forceLoad();
                    lm.restartLoader(500, null, DrawerFragment.this).forceLoad();
                    lm.restartLoader(600, null, DrawerFragment.this).forceLoad();
                default:
                    // Uses the broadcast's timestamp and falls back to the current time when the
                    // extra is missing.
                    currentTime = intent.getLongExtra("currentTime", System.currentTimeMillis());
                    String lastSyncTime = getString(R.string.last_sync_time) + ": " + DateUtils.getDateTimeString(requireContext(), currentTime);
                    if(syncProcess != null){
                        // The progress is formatted with no decimals in the English locale and put
                        // in place of "{0}". For example, 42.6 becomes "43". In this case the
                        // second line shows the last sync time.
                        String mSyncProcess = getString(R.string.str_sync_progress).replace("{0}", String.format(Locale.ENGLISH, "%.0f", syncProcess));
                        mSyncStatus.setText(mSyncProcess);
                        mSyncStatusLine2.setText(lastSyncTime);
                        mSyncStatusLine2.setVisibility(View.VISIBLE);
                    }else {
                        mSyncStatus.setText(lastSyncTime);
                        mSyncStatusLine2.setVisibility(View.INVISIBLE);
                        mSyncStatusLine2.setText("");
                    }
                    mSyncStatus.setTextColor(getResources().getColor(R.color.sync_success_gray));
                    // A non-error status clears the stored error, so the next tap on the sync
                    // button just starts a manual pull.
                    mException = null;
                    mErrorCode = 0;
                    break;
                // A generic failure text is set first, and the checks below may replace it with a
                // more specific one.
                case ERROR:
                    mException = (Exception) intent.getSerializableExtra("exception");
                    mSyncStatus.setText(R.string.error_sync_fail);
                    if(mException instanceof ErrorCodeException) {
                        ErrorCodeException errorCodeException = (ErrorCodeException) mException;
                        ApiRequest.ErrorCode mCode = errorCodeException.getCode();
                        mErrorCode = mCode.getCode();
                        // Codes not listed here, including 407 when it reaches this point, keep
                        // the generic failure text.
                        switch (mErrorCode) {
                            case 400:
                            case 401:
                            case 402:
                                mSyncStatus.setText(R.string.error_auth);
                                break;
                            case 403:
                            case 404:
                                mSyncStatus.setText(R.string.error_otp_incorrect);
                                break;
                            case 406:
                                mSyncStatus.setText(R.string.error_otp_enforced);
                                break;
                            case 407:
                                mSyncStatus.setText(R.string.error_max_tries);
                                break;
                            case 408:
                            case 409:
                            case 410:
                            case 411:
                                mSyncStatus.setText(R.string.error_auth);
                                break;
                            case 900:
                            case 901:
                            case 902:
                                mSyncStatus.setText(R.string.error_system_maintaining);
                                break;
                        }

                        // The contact-support text replaces any message chosen above and includes
                        // the code. The detail dialog opens only when the exception data has an
                        // "error_note_id" entry.
                        if(errorCodeException.isNeedContactSupport()) {
                            String failContactMsg = Utils.substString(R.string.error_sync_fail_contact_support, String.valueOf(mErrorCode));
                            mSyncStatus.setText(failContactMsg);
                            if(errorCodeException.getData().containsKey("error_note_id")) {
                                showContactSupportDialogDetail(errorCodeException.getCode().getCode(), errorCodeException.getData().getString("error_note_id"));
                            }
                        }
                    }else if(mException instanceof SSLException){
                        mSyncStatus.setText(R.string.error_certificate_is_replaced);
                    }else if (mException instanceof RelayException) {
                        // Only errno 19 gets its own message; any other errno keeps the generic
                        // failure text.
                        int errno = ((RelayException)mException).getErrno();
                        if (errno == 19) {
                            mSyncStatus.setText(R.string.error_tunnel_disabled);
                        }
                    }
                    // Every error shows in red on a single line, and the second line is cleared
                    // and hidden.
                    mSyncStatus.setTextColor(getResources().getColor(R.color.sync_unsuccessful_red));
                    mSyncStatusLine2.setVisibility(View.INVISIBLE);
                    mSyncStatusLine2.setText("");
                    break;
            }
        }
    };

    /**
     * Takes no arguments; all state comes from the attach and view lifecycle.
     */
    public static DrawerFragment newInstance() {
        return new DrawerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        mView = inflater.inflate(R.layout.drawer_menu, container, false);

        mScrollView = mView.findViewById(R.id.llv_left_drawer);

        // The ids of these views are what mLastItemResId stores and what selectDrawerItem looks up
        // again.
        mShortcutItem = mView.findViewById(R.id.shortcut);
        mAllNotesItem = mView.findViewById(R.id.all_notes);
        mNotebookItem = mView.findViewById(R.id.notebook);
        mTagItem = mView.findViewById(R.id.tag);
        mJoinedItem = mView.findViewById(R.id.joined);
        mSearchItem = mView.findViewById(R.id.search);
        mTodoItem = mView.findViewById(R.id.todo);
        mSettingItem = mView.findViewById(R.id.setting);

        mShortcutItem.setOnClickListener(mDrawerItemClickListener);
        mAllNotesItem.setOnClickListener(mDrawerItemClickListener);
        mNotebookItem.setOnClickListener(mDrawerItemClickListener);
        mNotebookItem.setOnClickListener(mDrawerItemClickListener);
        mTagItem.setOnClickListener(mDrawerItemClickListener);
        mJoinedItem.setOnClickListener(mDrawerItemClickListener);
        mSearchItem.setOnClickListener(mDrawerItemClickListener);
        mTodoItem.setOnClickListener(mDrawerItemClickListener);
        mSettingItem.setOnClickListener(mDrawerItemClickListener);

        // All six icons share one listener, which tells them apart by view id.
        ImageView cameraView = mView.findViewById(R.id.new_camera);
        ImageView videoView = mView.findViewById(R.id.new_video);
        ImageView photoView = mView.findViewById(R.id.new_photo);
        ImageView recView = mView.findViewById(R.id.new_rec);
        ImageView attView = mView.findViewById(R.id.new_att);
        ImageView plainView = mView.findViewById(R.id.new_plain);

        cameraView.setOnClickListener(mNewNoteClickListener);
        videoView.setOnClickListener(mNewNoteClickListener);
        photoView.setOnClickListener(mNewNoteClickListener);
        recView.setOnClickListener(mNewNoteClickListener);
        attView.setOnClickListener(mNewNoteClickListener);
        plainView.setOnClickListener(mNewNoteClickListener);

        mSync = mView.findViewById(R.id.sync);
        // Chooses the action from the error stored by the last ERROR broadcast. With no stored
        // error it starts a plain manual pull.
        mSync.setOnClickListener(view -> {
            if (mException != null) {
                if (mException instanceof ErrorCodeException) {
                    // Each dialog retries the sync after the user confirms. Codes without a case,
                    // such as 407 or 0, retry at once with a manual pull.
                    switch (mErrorCode) {
                        case 400:
                        case 401:
                        case 402:
                            promptChangePasswordDialog(R.string.error_password);
                            break;
                        case 403:
                        case 404:
                        case 406:
                            promptEnterOTPDialog(mErrorCode);
                            break;
                        case 408:
                        case 409:
                            promptChangePasswordDialog(R.string.error_pwd_expired);
                            break;
                        case 410:
                            promptChangePasswordDialog(R.string.error_pwd_must_change);
                            break;
                        case 411:
                            promptAccountLockedDialog();
                            break;
                        case 900:
                        case 901:
                        case 902:
                            promptSynoDriveErrorDialog(mErrorCode);
                            break;
                        default:
                            startManualPullSync();
                            break;
                    }
                }else if(mException instanceof SSLException){
                    handleCertificateError();
                }else {
                    startManualPullSync();
                }
            }else {
                startManualPullSync();
            }
        });

        mSyncStatus = mView.findViewById(R.id.sync_status);
        mSyncStatusLine2 = mView.findViewById(R.id.sync_status_line2);

        // mActivity is already set here because onAttach runs before onCreateView. A SYNC_STATUS
        // action is sent to SyncService each time the view is created.
        Intent intent = new Intent(mActivity, SyncService.class);
        intent.putExtra("action", SyncService.Action.SYNC_STATUS);
        ServiceHelper.startService(mActivity, intent);

        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The Activity cast comes before the Callbacks check, so a context that is not an Activity
        // fails on this cast instead of producing the custom message.
        mActivity = (Activity) context;
        if (!(context instanceof Callbacks)) {
            throw new ClassCastException(context.toString() + " must implement " + TAG +".Callbacks");
        }
        mCallbacks = (Callbacks) context;
    }

    /**
     * Runs after onCreateView, so the item views that selectDrawerItem looks up already exist. All
     * notes is the default when nothing was saved.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SharedPreferences pref = mActivity.getSharedPreferences(PREF_LAST_ITEM, Context.MODE_PRIVATE);
        selectDrawerItem(pref.getInt(LAST_ITEM_ID, ITEM_ALL_NOTES));
    }

    @Override
    public void onResume() {
        super.onResume();
        mTodoItem.setVisibility(NetUtils.supportApi(mActivity, "SYNO.NoteStation.Todo") ? View.VISIBLE : View.GONE);

        // Counts load only while resumed, because onPause destroys these loaders and the
        // receiver's registration follows the same pairing.
        startLoader();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalvono.dsnote.SYNC_PULL_STARTING");
        filter.addAction("com.zalvono.dsnote.SYNC_PULL_FINISHED");
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mMessageReceiver, filter);
    }

    @Override
    public void onPause() {
        // Loaders are destroyed and the receiver is unregistered before the superclass call.
        stopLoader();
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    public Loader<Integer> onCreateLoader(int id, Bundle args) {
        // The loader id doubles as the kind of count the loader computes.
        return new GenerateItemCountLoader(mActivity, id);
    }

    /**
     * Nothing to release; the counts shown keep their last values.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Integer> loader) {

    }

    @Override
    public void onLoadFinished(@NonNull Loader<Integer> loader, Integer data) {
        // Maps each loader id back to its entry. Unknown ids are ignored, and the search and
        // setting entries never get a count.
        switch (loader.getId()) {
            case 100:
                mShortcutItem.setItemCount(data);
                break;
            case 200:
                mAllNotesItem.setItemCount(data);
                break;
            case 300:
                mNotebookItem.setItemCount(data);
                break;
            case 500:
                mTagItem.setItemCount(data);
                break;
            case 600:
                mJoinedItem.setItemCount(data);
                break;
            case 900:
                mTodoItem.setItemCount(data);
                break;
        }
    }

    /**
     * initLoader reuses a live loader that has the same id and otherwise creates one through
     * onCreateLoader. Because stopLoader destroys them on pause, each resume gets new loaders. The
     * order of the ids has no effect.
     */
    public void startLoader() {
        LoaderManager lm = LoaderManager.getInstance(this);
        lm.initLoader(100, null, this);
        lm.initLoader(200, null, this);
        lm.initLoader(900, null, this);
        lm.initLoader(300, null, this);
        lm.initLoader(500, null, this);
        lm.initLoader(600, null, this);
    }

    /**
     * Must use the same six ids as startLoader, or a loader would stay alive across pauses.
     */
    public void stopLoader() {
        LoaderManager lm = LoaderManager.getInstance(this);
        lm.destroyLoader(100);
        lm.destroyLoader(200);
        lm.destroyLoader(900);
        lm.destroyLoader(300);
        lm.destroyLoader(500);
        lm.destroyLoader(600);
    }

    /**
     * Highlights and saves the entry without calling the host or clearing the subtitle.
     */
    public void setItemSelectedWithoutCallback(int itemId) {
        selectDrawerItem(itemId);
    }

    /**
     * post delays the scroll until queued layout work has run, so fullScroll sees the final
     * content height. Nothing happens before the view exists.
     */
    public void scrollToBottom(){
        if(mScrollView != null){
            mScrollView.post(() -> mScrollView.fullScroll(View.FOCUS_DOWN));
        }
    }

    /**
     * performClick goes through mDrawerItemClickListener, so the host callback runs and the
     * subtitle is cleared. Search, setting and unknown ids all fall back to all notes.
     */
    public void performItemClick(int itemId) {
        switch (itemId) {
            case ITEM_SHORTCUT:
                mShortcutItem.performClick();
                break;
            case ITEM_NOTEBOOK:
                mNotebookItem.performClick();
                break;
            case ITEM_TAG:
                mTagItem.performClick();
                break;
            case ITEM_JOINED:
                mJoinedItem.performClick();
                break;
            case ITEM_TODO:
                mTodoItem.performClick();
                break;
            case ITEM_ALL_NOTES:
            default:
                mAllNotesItem.performClick();
                break;
        }
    }

    /**
     * Deactivates the search, setting and previous entries, then activates the target and records
     * its view id. Search and setting are transient: they turn the previous entry back on and
     * leave mLastItemResId and the saved preference unchanged. For example, with notebook
     * selected, ITEM_SEARCH turns notebook off and on again and never activates the search entry.
     */
    private void selectDrawerItem(int id) {
        // The first call has no previous entry, so all notes stands in as the one to deactivate.
        if (mLastItemResId == 0) {
            mLastItemResId = mAllNotesItem.getId();
        }

        // This lookup needs mView, so the method must not run before onCreateView.
        DrawerBasicItem currentItem = mView.findViewById(mLastItemResId);

        mSearchItem.setActivated(false);
        mSettingItem.setActivated(false);
        currentItem.setActivated(false);

        switch (id) {
            case ITEM_SHORTCUT:
                mShortcutItem.setActivated(true);
                mLastItemResId = mShortcutItem.getId();
                break;
            case ITEM_NOTEBOOK:
                mNotebookItem.setActivated(true);
                mLastItemResId = mNotebookItem.getId();
                break;
            case ITEM_TAG:
                mTagItem.setActivated(true);
                mLastItemResId = mTagItem.getId();
                break;
            case ITEM_JOINED:
                mJoinedItem.setActivated(true);
                mLastItemResId = mJoinedItem.getId();
                break;
            case ITEM_TODO:
                mTodoItem.setActivated(true);
                mLastItemResId = mTodoItem.getId();
                break;
            case ITEM_SEARCH:
            case ITEM_SETTING:
                currentItem.setActivated(true);
                break;
            case ITEM_ALL_NOTES:
            default:
                mAllNotesItem.setActivated(true);
                mLastItemResId = mAllNotesItem.getId();
                break;
        }

        // The ITEM_ constant is saved, not the view id, because onActivityCreated passes it
        // straight back into this method.
        if (id != ITEM_SEARCH && id != ITEM_SETTING) {
            SharedPreferences prefs = mActivity.getSharedPreferences(PREF_LAST_ITEM, Context.MODE_PRIVATE);
            prefs.edit().putInt(LAST_ITEM_ID, id).apply();
        }
    }

    /**
     * Input is not checked: whatever is typed, even an empty string, goes to NetUtils.setPassword,
     * and then a manual pull starts. Cancel only closes the dialog, so the stored error remains
     * for the next tap.
     */
    private void promptChangePasswordDialog(int message){
        View view = View.inflate(mActivity, R.layout.dialog_link_password, null);
        final EditText etPassword = view.findViewById(R.id.password);
        new AlertDialog.Builder(mActivity)
                .setView(view)
                .setTitle(R.string.error_auth)
                .setMessage(message)
                .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                    String password = etPassword.getText().toString();
                    NetUtils.setPassword(mActivity, password);
                    Intent intent = new Intent(mActivity, SyncService.class);
                    intent.putExtra("action", SyncService.Action.PULL_MANUAL);
                    ServiceHelper.startService(mActivity, intent);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Passes the server address and the stored exception to the certificate helper. Trusting the
     * certificate starts a manual pull, and declining does nothing.
     */
    private void handleCertificateError(){
        CertificateUtil.INSTANCE.handleCertificateError(NetUtils.getAddress(requireContext()), mException, requireActivity(), new AbstractCertificateUtil.CallBack() {
            @Override
            public void trust() {
                startManualPullSync();
            }

            @Override
            public void unTrust() {

            }
        }, null, CertificateManageActivity.class);
    }

    /**
     * Other dialogs build this same PULL_MANUAL intent inline instead of calling this helper.
     */
    private void startManualPullSync(){
        Intent intent = new Intent(mActivity, SyncService.class);
        intent.putExtra("action", SyncService.Action.PULL_MANUAL);
        ServiceHelper.startService(mActivity, intent);
    }

    /**
     * The dialog only reports the lock. OK retries a manual pull, and there is no cancel button.
     */
    private void promptAccountLockedDialog(){
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.error_auth)
                .setMessage(R.string.error_account_locked)
                .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                    Intent intent = new Intent(mActivity, SyncService.class);
                    intent.putExtra("action", SyncService.Action.PULL_MANUAL);
                    ServiceHelper.startService(mActivity, intent);
                }).show();
    }

    private void showContactSupportDialogDetail(int errorCode, String errorNoteId){

        // No dialog appears without a note id, or when the activity is missing, finishing or
        // destroyed, because the dialog needs a live window.
        if (errorNoteId == null) return;
        if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()){
            return;
        }

        String failContactMsg = Utils.substString(R.string.error_sync_fail_contact_support, String.valueOf(errorCode));
        // Shows the contact-support text with the code, followed by the object id on its own line.
        String detailMsg = failContactMsg + "\n" +
                "Object ID" + " : " + errorNoteId;
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.error_sync_fail)
                .setMessage(detailMsg)
                .setPositiveButton(R.string.str_close, null)
                .setNegativeButton(R.string.copy, (dialog, which) -> {
                    boolean isSuccess = false;
                    try {
                        // For code 500 and id "n1" the clip reads "<fail text> : Code 500 , Object
                        // ID : n1" with a trailing newline, in the English locale.
                        String clipMsg = String.format(Locale.ENGLISH, "%s : Code %d , Object ID : %s\n", getString(R.string.error_sync_fail), errorCode, errorNoteId);
                        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            ClipData clip = ClipData.newPlainText("DSNote", clipMsg);
                            clipboard.setPrimaryClip(clip);
                            isSuccess = true;
                        }
                    } catch (Exception ignored) {

                    }
                    if (isSuccess) {
                        Toast.makeText(mActivity, R.string.str_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mActivity, R.string.str_failed, Toast.LENGTH_SHORT).show();
                    }

                }).show();
    }

    /**
     * Codes 403 and 404 ask for an OTP and 406 shows an information message. Any other code shows
     * nothing, but the caller only passes those three.
     */
    private void promptEnterOTPDialog(int errorCode) {
        if(errorCode == 404 || errorCode == 403){
            View view = View.inflate(mActivity, R.layout.dialog_enter_otp, null);
            final EditText otp = view.findViewById(R.id.otp);
            LinearLayout trustLayout = view.findViewById(R.id.trust_layout);
            // The trust-device row is visible only when NetUtils.supportApi accepts this API name
            // and 6. The checkbox state is saved through setTrustDevice even while the row is
            // hidden.
            trustLayout.setVisibility(NetUtils.supportApi(mActivity, "SYNO.API.Auth", 6) ? View.VISIBLE : View.GONE);
            CheckBox trustDevice = view.findViewById(R.id.trust_device);
            AlertDialog dialog = new AlertDialog.Builder(mActivity)
                    .setView(view)
                    .setTitle(R.string.error_sync_fail)
                    .setPositiveButton(R.string.str_ok, (dialog1, which) -> {
                        // The OTP and trust choice are stored through NetUtils before the pull
                        // starts, so that the retry can read them.
                        String text = otp.getText().toString();
                        NetUtils.setOTPCode(mActivity, text);
                        boolean isChecked = trustDevice.isChecked();
                        NetUtils.setTrustDevice(mActivity, isChecked);
                        Intent intent = new Intent(mActivity, SyncService.class);
                        intent.putExtra("action", SyncService.Action.PULL_MANUAL);
                        ServiceHelper.startService(mActivity, intent);
                    })
                    .setNegativeButton(R.string.cancel, null).create();
            dialog.show();
        }else if(errorCode == 406){
            // Code 406 only explains the situation and retries a pull on OK; no input is
            // collected.
            new ErrMsg(mActivity)
                    .setTitle(R.string.error_sync_fail)
                    .setMessage(R.string.error_otp_enforced)
                    .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                        Intent synctent = new Intent(mActivity, SyncService.class);
                        synctent.putExtra("action", SyncService.Action.PULL_MANUAL);
                        ServiceHelper.startService(mActivity, synctent);
                    }).show();
        }
    }

    /**
     * Starts from the generic maintenance message, and only admins get the more specific text for
     * each code.
     */
    private void promptSynoDriveErrorDialog(int errorCode) {
        int errorMsgRes = R.string.error_maintenance;
        if (NetUtils.isAdmin(requireContext())) {
            switch (errorCode) {
                case 900:
                    errorMsgRes = R.string.error_volume_moving;
                    break;
                case 901:
                case 902:
                    errorMsgRes = R.string.error_backuping;
                    break;
            }
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.error_system_maintaining)
                .setMessage(errorMsgRes)
                .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                    Intent intent = new Intent(mActivity, SyncService.class);
                    intent.putExtra("action", SyncService.Action.PULL_MANUAL);
                    ServiceHelper.startService(mActivity, intent);
                }).show();
    }

    /**
     * Implemented by the host activity. The click listeners call these methods after the drawer
     * has updated its own selection.
     */
    public interface Callbacks {
        void onShortcutItemClicked();
        void onAllNotesItemClicked();
        void onNotebookItemClicked();
        void onTagItemClicked();
        void onJoinedItemClicked();
        void onSearchItemClicked();
        void onTodoItemClicked();
        void onSettingItemClicked();
        void onCreateNoteClicked(int type);
    }
}
