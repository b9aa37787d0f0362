/*
 * Shows a dialog that lists the files attached to one note and lets the user open or download each
 * one. A CursorLoader queries the note provider for the note's files and feeds the rows to
 * AttachmentCursorAdapter. The loader is started in onResume and destroyed in onPause, so the list
 * is queried again each time the dialog comes back to the front. Tapping a row opens the local
 * file in a viewer app when it exists; otherwise it asks the adapter to download it. The host
 * registers Callbacks through setCallbacks and receives the adapter's image-removal requests and
 * the dialog's dismissal.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.adapters.AttachmentCursorAdapter;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.sylib.utilities.util.NetworkUtil;
import com.zalvono.lib.util.MimeTypeMap;

import java.io.File;
import java.util.List;

public class EditorAttachmentListDialogFragment extends DialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "EditorAttachmentListDialogFragment";

    /**
     * The only loader id that onCreateLoader accepts; any other id throws
     * IllegalArgumentException.
     */
    private static final int LOADER_FILES = 402;

    /**
     * Set by setCallbacks. Every use checks for null, so removal requests and dismissal are
     * dropped if the host never registers a listener.
     */
    private Callbacks mCallbacks;

    /**
     * Captured in onAttach and used by the adapter, the loader, the intent lookups and the error
     * dialog, all of which run after attach.
     */
    private Activity mActivity;
    private String mNoteId;
    private AttachmentCursorAdapter mAdapter;

    public interface Callbacks {
        void removeEmbeddedImage(String fileId);

        void onDismiss();
    }

    /**
     * The note id is stored in the arguments under "noteId" so that onCreate can read it back,
     * including after the fragment is recreated.
     */
    public static EditorAttachmentListDialogFragment newInstance(String nID) {
        EditorAttachmentListDialogFragment fragment = new EditorAttachmentListDialogFragment();

        // Save the input into a bundle and pass into the DialogFragment
        Bundle args = new Bundle();
        args.putString("noteId", nID);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);

        // Initial data
        mNoteId = getArguments().getString("noteId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_attachments, container, false);
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        ListView listView = v.findViewById(R.id.lv_attachments);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon fakes a Back key press, down then up, so closing from the
                // toolbar goes through the same handling as the hardware Back key.
                View rootView = v.getRootView();
                rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        });

        //
        // ListView
        //
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is cursor-backed, so the clicked list position is also the row index
                // in the current cursor.
                Cursor c = mAdapter.getCursor();
                if (c.moveToPosition(position)) {
                    String fileId = c.getString(c.getColumnIndex("file_id"));
                    String path = c.getString(c.getColumnIndex("path"));
                    String parentID = c.getString(c.getColumnIndex("parent_id"));

                    // A null or empty path becomes File(""), which never exists, so an attachment
                    // with no local copy takes the download branch.
                    File attachment = new File(!TextUtils.isEmpty(path) ? path : "");
                    if (!attachment.exists()) {
                        checkToDownload(fileId, parentID);
                    } else {
                        //
                        // Open the attachment directly
                        //
                        Uri uri = Utils.getFileProviderUri(requireContext(),
                                new File(path).getAbsoluteFile());

                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // The MIME type is guessed from the file name's extension. If it is
                        // unknown, the user chooses a type through Utils.selectMimeType instead of
                        // the app launching an untyped intent.
                        MimeTypeMap map = MimeTypeMap.getSingleton(mActivity);
                        String mimeType = map.getMIMETypeByFileName(path);
                        if (mimeType == null) {
                            Utils.selectMimeType(mActivity, uri);
                            return;
                        }
                        intent.setDataAndType(uri, mimeType);

                        // Checks that at least one app can handle the typed intent. When none can,
                        // the same chooser fallback is used, so startActivity is never called
                        // without a handler.
                        List<ResolveInfo> activities = mActivity.getPackageManager()
                                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (activities.size() <= 0) {
                            Utils.selectMimeType(mActivity, uri);
                        } else {
                            // Read access to the FileProvider URI is granted through Utils before
                            // the viewer is launched.
                            Utils.grantUriPermission(intent);
                            mActivity.startActivity(intent);
                        }
                    }
                }
            }
        });

        //
        // Attachment Adapter
        //
        mAdapter = new AttachmentCursorAdapter(mActivity);
        // The adapter reports a file id to remove, and the host is asked to drop the matching
        // embedded image.
        mAdapter.setCallbacks(fId -> {
            if (mCallbacks != null) {
                mCallbacks.removeEmbeddedImage(fId);
            }
        });
        listView.setAdapter(mAdapter);

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // Replaces the dialog window's enter and exit animation with the platform's
            // translucent animation.
            window.getAttributes().windowAnimations =
                    android.R.style.Animation_Translucent;
        }
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // While the instance is retained, detaching the dismiss listener first keeps the dialog
        // teardown in super.onDestroyView from reaching onDismiss and the host's onDismiss
        // callback.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mActivity = (Activity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses a loader that already has this id or creates a new one. It is paired
        // with destroyLoader in onPause.
        LoaderManager.getInstance(this).initLoader(LOADER_FILES, null, this);
    }

    @Override
    public void onPause() {
        // Destroying the loader here makes onLoaderReset clear the adapter's cursor, and the next
        // onResume runs a fresh query.
        LoaderManager.getInstance(this).destroyLoader(LOADER_FILES);
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keep this fragment instance across configuration changes
        setRetainInstance(true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mCallbacks != null) {
            mCallbacks.onDismiss();
        }
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /************************************************************************
     *
     * File downloading
     *
     ************************************************************************/
    private void checkToDownload(String fileId, String parentID) {
        // When offline, only an error dialog is shown. When online, the adapter starts the
        // download for the file id and parent id.
        if (!NetworkUtil.isNetworkConnected(mActivity)) {
            new ErrMsg(mActivity)
                    .setTitle(R.string.download)
                    .setMessage(R.string.error_network_not_available)
                    .setPositiveButton(R.string.str_ok, null)
                    .show();
        } else {
            mAdapter.performDownloadClick(fileId, parentID);
        }
    }

    /************************************************************************
     *
     * Cursor loader callbacks
     *
     ************************************************************************/

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        Loader<Cursor> l;
        switch (id) {
            case LOADER_FILES:
                // Selects all columns of the file rows whose parent_id is this note and whose ref
                // is null, sorted by file name case-insensitively. mNoteId is bound as a selection
                // argument rather than written into the SQL.
                l = new CursorLoader(
                        mActivity, NoteProvider.CONTENT_URI_FILES,
                        null, // return all columns
                        "parent_id = ? and ref is null",
                        new String[]{mNoteId},
                        "filename collate nocase asc"
                );
                break;
            default:
                throw new IllegalArgumentException("An invalid Loader id was passed in.");
        }
        return l;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, @Nullable Cursor data) {
        // A null cursor is ignored, so the rows already shown remain on screen.
        if (data != null) {
            mAdapter.swapCursor(data);
        }

    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The adapter exists only once onCreateView has run, so a reset that happens before that
        // has nothing to clear.
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }
}
