/*
 * Lets the user turn public sharing on or off for a notebook, note or smart notebook, and shows
 * and shares the resulting link. When the view is created it fetches the object's ACL with the
 * task that matches mType. Only when that ACL is enabled and has a public entry does it tick the
 * switch and fetch the public link. Toggling the switch runs PublicShareTask behind a cancellable
 * progress dialog, then shows or hides the link and fetches the object again. Each task field
 * holds one task at a time: every starter first aborts the unfinished previous task, and canceling
 * the dialog aborts all unfinished tasks.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.tasks.FetchNoteTask;
import com.zalvono.dsnote.tasks.FetchNotebookTask;
import com.zalvono.dsnote.tasks.FetchPublicLinkTask;
import com.zalvono.dsnote.tasks.FetchSmartNotebookTask;
import com.zalvono.dsnote.tasks.PublicShareTask;
import com.zalvono.dsnote.vos.api.AclVo;
import com.zalvono.dsnote.vos.api.NoteVo;
import com.zalvono.dsnote.vos.api.NotebookVo;
import com.zalvono.dsnote.vos.api.SmartVo;

public class ShareToPublicFragment extends Fragment {
    public static final String TAG = "ShareToPublicFragment";

    /**
     * Bundle key under which onSaveInstanceState keeps the displayed link, so that a recreated
     * view can show it again without fetching anything.
     */
    private static final String ARG_PUBLIC_LINK = "public_link";

    /**
     * Host activity, stored in onAttach. onAttach runs before onCreate, so this is already set
     * when the progress dialog and the tasks are built.
     */
    private Activity mActivity;
    private Callbacks mCallbacks;

    private ProgressDialog mProgressDialog;
    private SwitchCompat mEnblSwitch;
    private LinearLayout mLinkLayout;
    private TextView mLinkView;

    private FetchNotebookTask mFetchNotebookTask;
    private FetchSmartNotebookTask mFetchSmartNotebookTask;
    private FetchNoteTask mFetchNoteTask;
    private FetchPublicLinkTask mFetchLinkTask;
    private PublicShareTask mPublicShareTask;

    private String mObjId;
    /**
     * Compared with the Common.SHARE_* constants in the switches below. A value that matches none
     * of them starts no ACL fetch and no refresh.
     */
    private int mType; // 0 = notebook, 1 = note, 2 = smart notebook

    /**
     * Receives errors from the ACL, link and share tasks. The host must register it through
     * setCallbacks, or those errors are dropped.
     */
    public interface Callbacks {
        public void onError(Exception e);
    }

    /**
     * Stores the type and object id as arguments so they survive fragment recreation; onCreate
     * reads them back.
     */
    public static ShareToPublicFragment newInstance(int type, String objId) {
        ShareToPublicFragment fragment = new ShareToPublicFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("objId", objId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mType = args.getInt("type");
        mObjId = args.getString("objId");

        // One dialog serves the whole fragment lifetime. The back key can cancel it, which aborts
        // every task still running, but touches outside the dialog are ignored.
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (mFetchNotebookTask != null && !mFetchNotebookTask.isComplete()) {
                    mFetchNotebookTask.abort();
                }

                if (mFetchSmartNotebookTask != null && !mFetchSmartNotebookTask.isComplete()) {
                    mFetchSmartNotebookTask.abort();
                }

                if (mFetchNoteTask != null && !mFetchNoteTask.isComplete()) {
                    mFetchNoteTask.abort();
                }

                if (mFetchLinkTask != null && !mFetchLinkTask.isComplete()) {
                    mFetchLinkTask.abort();
                }

                if (mPublicShareTask != null && !mPublicShareTask.isComplete()) {
                    mPublicShareTask.abort();
                }
            }

        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_public_share, container, false);

        mEnblSwitch = (SwitchCompat) view.findViewById(R.id.enable);
        mLinkLayout = (LinearLayout) view.findViewById(R.id.link_view);
        mLinkView = (TextView) view.findViewById(R.id.link);
        Button shareBtn = (Button) view.findViewById(R.id.share);

        // The listener is attached before any ACL fetch starts, so later programmatic setChecked
        // calls in this class also reach setPublicShareLink.
        mEnblSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> setPublicShareLink(isChecked));

        // Opens the link with an ACTION_VIEW intent. Text that URLUtil rejects, including an empty
        // link view, shows an error dialog instead.
        mLinkView.setOnClickListener(v -> {
            String urlStr = mLinkView.getText().toString();
            if (!URLUtil.isValidUrl(urlStr)) {
                new ErrMsg(mActivity)
                        .setTitle(R.string.source_url)
                        .setMessage(R.string.error_invalid_url)
                        .setPositiveButton(R.string.str_ok, null)
                        .show();
                return;
            }
            Uri uri = Uri.parse(urlStr);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        });

        // Sends the link as plain text through the system chooser. Nothing happens while the
        // switch is off or no link is shown, and an invalid link shows the same error as tapping
        // the link.
        shareBtn.setOnClickListener(v -> {
            String link = mLinkView.getText().toString();

            if (!mEnblSwitch.isChecked() || TextUtils.isEmpty(link)) {
                return;
            }

            if (!URLUtil.isValidUrl(link)) {
                new ErrMsg(mActivity)
                        .setTitle(R.string.source_url)
                        .setMessage(R.string.error_invalid_url)
                        .setPositiveButton(R.string.str_ok, null)
                        .show();
                return;
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, link);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A non-empty link restored from saved state is shown directly, and both the ACL fetch and
        // the link fetch are skipped.
        if (savedInstanceState != null) {
            String link = savedInstanceState.getString(ARG_PUBLIC_LINK);
            if (!TextUtils.isEmpty(link)) {
                mLinkView.setText(link);
                return;
            }
        }

        // Picks the ACL fetch for this kind of object. On success, each of these fetches ends in
        // fetchPublicLinkTask.
        switch(mType) {
            case Common.SHARE_NOTEBOOK:
                fetchNotebookACL();
                break;
            case Common.SHARE_NOTE:
                fetchNoteACL();
                break;
            case Common.SHARE_SMART_NOTEBOOK:
                fetchSmartNotebookACL();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a non-empty link is saved. With an empty view the key stays absent, and
        // onViewCreated goes on to fetch.
        String link = mLinkView.getText().toString();
        if (!TextUtils.isEmpty(link)) {
            outState.putString(ARG_PUBLIC_LINK, link);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissed here so the dialog is not left showing after the fragment's view is torn down.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mFetchNotebookTask != null && !mFetchNotebookTask.isComplete()) {
            mFetchNotebookTask.abort();
        }

        if (mFetchNoteTask != null && !mFetchNoteTask.isComplete()) {
            mFetchNoteTask.abort();
        }
    }

    /**
     * Fetches the notebook and, if it is publicly shared, ticks the switch and loads the link. A
     * null result, data or ACL, a disabled ACL, or a missing public entry all return early: the
     * switch is left as it is and no link is fetched.
     */
    private void fetchNotebookACL() {
        if (mFetchNotebookTask != null && !mFetchNotebookTask.isComplete()) {
            mFetchNotebookTask.abort();
        }

        mFetchNotebookTask = new FetchNotebookTask(mActivity);
        mFetchNotebookTask.setNotebookId(mObjId);
        mFetchNotebookTask.setOnGenericExceptionListener(exception -> {
            // Results that arrive after the fragment is detached are dropped before they touch
            // views or the host.
            if (!isAdded()) {
                return;
            }

            handlerError(exception);
        });

        mFetchNotebookTask.setOnCompleteListener(vo -> {
            if (!isAdded()) {
                return;
            }
            if (vo == null) {
                return;
            }
            NotebookVo.NotebookDataVo dataVo = vo.getData();
            if (dataVo == null) {
                return;
            }

            AclVo aclVo = dataVo.getAcl();
            if (aclVo == null) {
                return;
            }
            // As in the note and smart notebook paths, a disabled ACL counts as not shared even
            // when a public entry is present.
            if (!aclVo.isEnabled()) {
                return;
            }
            if (aclVo.getPublic() == null) {
                return;
            }

            // If the switch was unchecked, this also fires its listener. setPublicShareLink(true)
            // then starts a PublicShareTask and shows the progress dialog, running alongside the
            // link fetch below.
            mEnblSwitch.setChecked(true);
            fetchPublicLinkTask();
        });
        mFetchNotebookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same flow as fetchNotebookACL, for a smart notebook, reading the ACL from the SmartVo data.
     */
    private void fetchSmartNotebookACL() {
        if (mFetchSmartNotebookTask != null && !mFetchSmartNotebookTask.isComplete()) {
            mFetchSmartNotebookTask.abort();
        }

        mFetchSmartNotebookTask = new FetchSmartNotebookTask(mActivity);
        mFetchSmartNotebookTask.setNotebookId(mObjId);
        mFetchSmartNotebookTask.setOnGenericExceptionListener(exception -> {
            if (!isAdded()) {
                return;
            }

            handlerError(exception);
        });

        mFetchSmartNotebookTask.setOnCompleteListener(vo -> {
            if (!isAdded()) {
                return;
            }
            if (vo == null) {
                return;
            }
            SmartVo.SmartDataVo dataVo = vo.getData();
            if (dataVo == null) {
                return;
            }

            AclVo aclVo = dataVo.getAcl();
            if (aclVo == null) {
                return;
            }
            if (!aclVo.isEnabled()) {
                return;
            }
            if (aclVo.getPublic() == null) {
                return;
            }

            mEnblSwitch.setChecked(true);
            fetchPublicLinkTask();
        });

        mFetchSmartNotebookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same flow as fetchNotebookACL, for a single note, reading the ACL from the NoteVo data.
     */
    private void fetchNoteACL() {
        if (mFetchNoteTask != null && !mFetchNoteTask.isComplete()) {
            mFetchNoteTask.abort();
        }

        mFetchNoteTask = new FetchNoteTask(mActivity);
        mFetchNoteTask.setNoteId(mObjId);
        mFetchNoteTask.setOnGenericExceptionListener(exception -> {
            if (!isAdded()) {
                return;
            }

            handlerError(exception);
        });

        mFetchNoteTask.setOnCompleteListener(vo -> {
            if (!isAdded()) {
                return;
            }
            if (vo == null) {
                return;
            }
            NoteVo.NoteDataVo dataVo = vo.getData();
            if (dataVo == null) {
                return;
            }

            AclVo aclVo = dataVo.getAcl();
            if (aclVo == null) {
                return;
            }
            if (!aclVo.isEnabled()) {
                return;
            }
            if (aclVo.getPublic() == null) {
                return;
            }

            mEnblSwitch.setChecked(true);
            fetchPublicLinkTask();
        });

        mFetchNoteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Requests the object's link in "public" mode, using the same type and id as the ACL fetch,
     * and shows the returned link in the link row.
     */
    private void fetchPublicLinkTask() {
        if (mFetchLinkTask != null && !mFetchLinkTask.isComplete()) {
            mFetchLinkTask.abort();
        }

        mFetchLinkTask = new FetchPublicLinkTask(mActivity);
        mFetchLinkTask.setType(mType);
        mFetchLinkTask.setObjId(mObjId);
        mFetchLinkTask.setMode("public");
        mFetchLinkTask.setOnGenericExceptionListener(exception -> {
            if (!isAdded()) {
                return;
            }

            handlerError(exception);
        });
        // The returned string is shown as it is; the link tap and share button handlers check it
        // with URLUtil when they use it.
        mFetchLinkTask.setOnCompleteListener(publicLink -> {
            if (!isAdded()) {
                return;
            }

            mLinkLayout.setVisibility(View.VISIBLE);
            mLinkView.setText(publicLink);
        });
        mFetchLinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Turns public sharing on or off for the object. The mode is set only when enabling; disabling
     * sends just the flag. The dialog is shown right after the task starts and dismissed on
     * success, and on error as long as the fragment is still added. On success, enabling shows the
     * returned link, disabling hides the link row, and the object is then fetched again by type.
     */
    private void setPublicShareLink(final boolean enabled) {
        if (mPublicShareTask != null && !mPublicShareTask.isComplete()) {
            mPublicShareTask.abort();
        }

        mPublicShareTask = new PublicShareTask(mActivity);
        mPublicShareTask.setType(mType);
        mPublicShareTask.setObjId(mObjId);
        mPublicShareTask.setEnbl(enabled);
        if (enabled) {
            mPublicShareTask.setMode("public");
        }
        mPublicShareTask.setOnGenericExceptionListener(exception -> {
            if (!isAdded()) {
                return;
            }

            handlerError(exception);
            mProgressDialog.dismiss();
        });
        mPublicShareTask.setOnCompleteListener(publicLink -> {
            mProgressDialog.dismiss();
            if (enabled) {
                mLinkLayout.setVisibility(View.VISIBLE);
                mLinkView.setText(publicLink);
            } else {
                mLinkLayout.setVisibility(View.GONE);
            }

            switch(mType) {
                case Common.SHARE_NOTEBOOK:
                    updateNotebookACL();
                    break;
                case Common.SHARE_NOTE:
                    updateNoteACL();
                    break;
                case Common.SHARE_SMART_NOTEBOOK:
                    updateSmartNotebookACL();
                    break;
            }
        });
        mPublicShareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mProgressDialog.show();
    }

    /**
     * Starts a fresh notebook fetch after the share state changes. Its listeners do nothing, so
     * neither its result nor its errors reach the UI or the host. It replaces, and first aborts if
     * still running, any fetch left by fetchNotebookACL.
     */
    private void updateNotebookACL() {
        if (mFetchNotebookTask != null && !mFetchNotebookTask.isComplete()) {
            mFetchNotebookTask.abort();
        }

        mFetchNotebookTask = new FetchNotebookTask(mActivity);
        mFetchNotebookTask.setNotebookId(mObjId);
        mFetchNotebookTask.setOnGenericExceptionListener(exception -> { });

        mFetchNotebookTask.setOnCompleteListener(vo -> { });
        mFetchNotebookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Smart notebook counterpart of updateNotebookACL, using the same empty listeners.
     */
    private void updateSmartNotebookACL() {
        if (mFetchSmartNotebookTask != null && !mFetchSmartNotebookTask.isComplete()) {
            mFetchSmartNotebookTask.abort();
        }

        mFetchSmartNotebookTask = new FetchSmartNotebookTask(mActivity);
        mFetchSmartNotebookTask.setNotebookId(mObjId);
        mFetchSmartNotebookTask.setOnGenericExceptionListener(exception -> { });

        mFetchSmartNotebookTask.setOnCompleteListener(vo -> { });
        mFetchSmartNotebookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Note counterpart of updateNotebookACL, using the same empty listeners.
     */
    private void updateNoteACL() {
        if (mFetchNoteTask != null && !mFetchNoteTask.isComplete()) {
            mFetchNoteTask.abort();
        }

        mFetchNoteTask = new FetchNoteTask(mActivity);
        mFetchNoteTask.setNoteId(mObjId);
        mFetchNoteTask.setOnGenericExceptionListener(exception -> { });

        mFetchNoteTask.setOnCompleteListener(vo -> { });
        mFetchNoteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Forwards the error to the host when callbacks are set; with none set, the error is dropped.
     */
    private void handlerError(Exception exception) {
        if (mCallbacks != null) {
            mCallbacks.onError(exception);
        }
    }

    /**
     * Errors raised before this is called are not delivered afterwards.
     */
    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

}
