/*
 * Displays a collapsible list of a historical note's attachments and opens a chosen one in an
 * external viewer. setAttachments stores the note, drops attachments that carry a ref, feeds the
 * rest to the adapter and updates the count label. Tapping a row builds a link from the note and
 * the attachment. For an encrypted note, a CheckTokenTask first obtains a token using the note's
 * password, while a progress dialog is shown; cancelling the dialog aborts the task. The header
 * toggle shows or hides the list and swaps the indicator icon, and destroy dismisses the dialog.
 */
package com.zalvono.dsnote.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.adapters.TempAttachmentAdapter;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.exceptions.ErrorCodeException;
import com.zalvono.dsnote.exceptions.HttpConnectException;
import com.zalvono.dsnote.fragments.NoteDialogFragment;
import com.zalvono.dsnote.net.WebAPI;
import com.zalvono.dsnote.tasks.CheckTokenTask;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.lib.widget.CheckableLinearLayout;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The historical attachments.
 *
 */
public class TempAttachmentView extends LinearLayout {
    private final Context mContext;

    private final CheckableLinearLayout mHead;
    private final ImageView mIndicator;
    private final TextView mCount;
    private final ListView mListView;

    private TempAttachmentAdapter mAdapter = null;

    /**
     * The note last passed to setAttachments; clicks are ignored until it is set, and openLink
     * reads its link id and version.
     */
    private NoteDialogFragment.HistoricalNote mNote;

    /**
     * At most one token check is kept: a new click aborts an unfinished one before replacing it.
     */
    private CheckTokenTask mCheckTokenTask;
    private ProgressDialog mProgressDialog = null;

    public TempAttachmentView(Context context) {
        this(context, null);
    }

    public TempAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.widget_attachments, this, true);

        mHead = v.findViewById(R.id.head_title);

        mIndicator = v.findViewById(R.id.indicator);

        mCount = v.findViewById(R.id.count);
        mCount.setText("0");

        mListView = v.findViewById(R.id.attachments);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            if (mNote == null) {
                return;
            }
            // Captured before the task starts so the completion callback opens the row that was
            // tapped, not whatever is selected later.
            NoteDialogFragment.HistoricalAttachment attachment = mAdapter.getItem(position);

            if (mNote.isEncrypt()) {
                if (mCheckTokenTask != null && !mCheckTokenTask.isComplete()) {
                    mCheckTokenTask.abort();
                }
                mCheckTokenTask = new CheckTokenTask(mContext);
                mCheckTokenTask.setRemoteObjId(mNote.getRemoteObjId());
                mCheckTokenTask.setPassword(mNote.getPassword());
                // Any failure hides the dialog and shows an error; an ErrorCodeException supplies
                // its own message resource, any other exception is mapped by HttpConnectException.
                mCheckTokenTask.setOnGenericExceptionListener((e) -> {
                    mProgressDialog.hide();
                    int resId = R.string.error_unknown;
                    if (e instanceof ErrorCodeException) {
                        ErrorCodeException errCode = (ErrorCodeException) e;
                        resId = errCode.getCode().getResId();
                    } else {
                        resId = HttpConnectException.getResId(e);
                    }
                    ErrMsg msg = new ErrMsg(mContext);
                    msg.setTitle(R.string.note)
                            .setMessage(resId)
                            .setPositiveButton(R.string.str_ok, null)
                            .show();
                });

                mCheckTokenTask.setOnCompleteListener((token) -> {
                    mProgressDialog.hide();
                    openLink(attachment, token);
                });
                // The thread pool executor lets this run alongside other AsyncTasks instead of
                // queueing behind them on the serial executor.
                mCheckTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                mProgressDialog.show();
            } else {
                openLink(attachment, null);
            }
        });

        mAdapter = new TempAttachmentAdapter(mContext);
        mListView.setAdapter(mAdapter);

        // Created after the click listener is registered, but clicks can only arrive after the
        // constructor returns, so the listener always finds the dialog set.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(mContext.getString(R.string.loading));
        // Cancelling with back aborts a pending token check.
        mProgressDialog.setOnCancelListener((dialog) -> {
            if (mCheckTokenTask != null && !mCheckTokenTask.isComplete()) {
                mCheckTokenTask.abort();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs only when the view is inflated from XML; checking the header shows the list with
        // the close icon, unchecking hides it with GONE so it takes no space.
        mHead.setOnCheckedChangeListener((buttonView, isChecked) -> {
            int visibility = isChecked ? View.VISIBLE : View.GONE;
            mListView.setVisibility(visibility);

            int resId = isChecked ? R.drawable.bt_close : R.drawable.bt_open;
            mIndicator.setImageResource(resId);
        });
    }

    /**
     * Shows the attachments of the note, skipping those whose ref is not empty.
     * @param note The note.
     */
    public void setAttachments(NoteDialogFragment.HistoricalNote note) {
        // The note is stored even when its attachment list is null, in which case the adapter and
        // count keep their previous contents.
        mNote = note;
        if (mNote.getAttachments() != null) {
            // Works on a copy so removing shared-link entries leaves the note's own list
            // untouched; e.g. three attachments with one non-empty ref leave two in the adapter
            // and a count of "2".
            List<NoteDialogFragment.HistoricalAttachment> attachments = new ArrayList<>(mNote.getAttachments());

            Iterator<NoteDialogFragment.HistoricalAttachment> it = attachments.iterator();
            while (it.hasNext()) {
                NoteDialogFragment.HistoricalAttachment a = it.next();

                // If the attachment is a shared link, the ref field of the attachment
                // is not empty, skip and remove it.
                if (!TextUtils.isEmpty(a.getRef())) {
                    it.remove();
                }
            }

            mAdapter.setAttachments(attachments);
            mCount.setText(Integer.toString(attachments.size()));
        }
    }

    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public int size() {
        // Reports the filtered count held by the adapter, or 0 without one.
        return mAdapter != null ? mAdapter.getCount():0;
    }

    public void destroy() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Builds base/ns/dv/linkId/version/remoteFileId/name?_sid=... from the current connection URL
     * and that URL's session id, then starts whatever activity handles ACTION_VIEW for it. The sid
     * and token pass through Gson, so each appears as a JSON string literal wrapped in double
     * quotes.
     */
    private void openLink(NoteDialogFragment.HistoricalAttachment historicalAttachment, String token) {
        String linkId = mNote.getLinkId();
        String version = mNote.getVersion();
        String remoteFileId = historicalAttachment.getRemoteFileId();
        String name = historicalAttachment.getName();
        URL url = NetUtils.getConnectURL(mContext);
        WebAPI webAPI = WebAPI.getInstance(mContext);
        String sid = webAPI.getSessionId(url);
        Gson gson = new Gson();
        String href = url.toExternalForm() + "/ns/dv/" + linkId + "/" + version + "/" + remoteFileId + "/" + name
                + "?_sid=" + gson.toJson(sid);
        // Only encrypted notes get a token from CheckTokenTask; plain notes pass null, so the
        // token parameter is left out.
        if (!TextUtils.isEmpty(token)) {
            href += "&token=" + gson.toJson(token);
        }
        Uri uri = Uri.parse(href);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        mContext.startActivity(intent);
    }
}
