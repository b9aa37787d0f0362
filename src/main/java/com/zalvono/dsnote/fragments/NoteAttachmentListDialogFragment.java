/*
 * Lists the files attached to one note in a dialog and opens them on tap. A CursorLoader, started
 * in onResume and destroyed in onPause, queries the note provider for that note's files and feeds
 * the cursor to an AttachmentCursorAdapter with its delete option hidden. Tapping a row reads the
 * stored local path. A missing file goes to a download check, and an existing one is handed to a
 * viewer app through a FileProvider URI. Removal requests from the adapter are forwarded to the
 * registered Callbacks.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.view.WindowManager;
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

public class NoteAttachmentListDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG = NoteAttachmentListDialogFragment.class.getSimpleName();

	/**
	 * Identifies this fragment's only loader in onCreateLoader and in the init and destroy calls.
	 */
	private static final int LOADER_GET_FILE_QUERY = 402;

	private String mNoteId;
	private Activity mActivity;
	private AttachmentCursorAdapter mAdapter;
	private Callbacks mCallbacks;

	public static NoteAttachmentListDialogFragment newInstance(String noteId) {
		NoteAttachmentListDialogFragment fragment = new NoteAttachmentListDialogFragment();
		Bundle args = new Bundle();
		args.putString("noteId", noteId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);
		mNoteId = getArguments().getString("noteId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dialog_attachments, container, false);
		Toolbar toolbar = view.findViewById(R.id.toolbar);
		ListView lv = view.findViewById(R.id.lv_attachments);

		// Simulate a back key press on the navigation icon
		toolbar.setNavigationOnClickListener(v -> {
			View rootView = v.getRootView();
			rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		});
		lv.setOnItemClickListener((parent, view1, position, id) -> {
			Cursor cursor = mAdapter.getCursor();
			// moveToPosition returns false for a position the current cursor no longer has, in
			// which case the tap does nothing.
			if (cursor.moveToPosition(position)) {
				String fileId = cursor.getString(cursor.getColumnIndex("file_id"));
				String path = cursor.getString(cursor.getColumnIndex("path"));
				String noteId = cursor.getString(cursor.getColumnIndex("parent_id"));
				// A null or empty path becomes an empty File, which never exists, so rows without
				// a local copy go to the download check.
				File file = new File(!TextUtils.isEmpty(path) ? path : "");
				if (!file.exists()) {
					checkToDownload(fileId, noteId);
					return;
				}
				Uri uri = Utils.getFileProviderUri(requireContext(), file.getAbsoluteFile());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				// The MIME type comes from the file name. When it is unknown, or no activity
				// resolves the view intent, the user is asked to pick a type instead.
				String type = MimeTypeMap.getSingleton(mActivity).getMIMETypeByFileName(path);
				if (type == null) {
					Utils.selectMimeType(mActivity, uri);
					return;
				} else {
					it.setDataAndType(uri, type);
				}

				// The single URI is also passed as a one-element video_list extra.
				it.putExtra("video_list", new Uri[]{uri});
				List<ResolveInfo> list = mActivity.getPackageManager().queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
				if (list.size() <= 0) {
					Utils.selectMimeType(mActivity, uri);
					return;
				}
				Utils.grantUriPermission(it);
				mActivity.startActivity(it);
			}
		});

		mAdapter = new AttachmentCursorAdapter(mActivity);
		mAdapter.hideDeleteOption();
		// The adapter reports a file name, which is passed on unchanged to removeEmbeddedImage.
		mAdapter.setCallbacks(filename -> {
			if (mCallbacks != null) {
				mCallbacks.removeEmbeddedImage(filename);
			}
		});
		lv.setAdapter(mAdapter);

		return view;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Window window = dialog.getWindow();
		if (window != null) {
			WindowManager.LayoutParams lp = window.getAttributes();
			// Uses the platform's translucent animation for the dialog window's enter and exit.
			lp.windowAnimations = android.R.style.Animation_Translucent;
		}
		return dialog;
	}

	@Override
	public void onDestroyView() {
		final Dialog dialog = getDialog();
		// Detaches the dismiss listener for a retained fragment so that tearing down the view on a
		// configuration change is not handled as a dismissal.
		if (dialog != null && getRetainInstance()) {
			dialog.setOnDismissListener(null);
		}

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
		// The loader exists only while the fragment is resumed: it is created here and destroyed
		// in onPause, so the list is queried again each time the dialog returns to the foreground.
		LoaderManager.getInstance(this).initLoader(LOADER_GET_FILE_QUERY, null, this);
	}

	@Override
	public void onPause() {
		LoaderManager.getInstance(this).destroyLoader(LOADER_GET_FILE_QUERY);
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retained across configuration changes, which keeps the note id, adapter and callbacks.
		setRetainInstance(true);
	}

	public void setCallbacks(Callbacks callbacks) {
		mCallbacks = callbacks;
	}

	private void checkToDownload(String fileId, String parentId) {
		// Without a connection an error dialog is shown and nothing is downloaded; otherwise the
		// download is left to the adapter.
		if (!NetworkUtil.isNetworkConnected(mActivity)) {
			new ErrMsg(mActivity).setTitle(R.string.download)
					.setMessage(R.string.error_network_not_available)
					.setPositiveButton(R.string.str_ok, null)
					.show();
			return;
		} else {
			mAdapter.performDownloadClick(fileId, parentId);
		}
	}

	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
		switch (id) {
			case LOADER_GET_FILE_QUERY:
				// Selects the note's files whose ref is null, sorted by file name ignoring case.
				// The null projection returns every column, and the click handler reads these by
				// name.
				return new CursorLoader(mActivity,
						NoteProvider.CONTENT_URI_FILES,
						null,
						"parent_id = ? and ref is null",
						new String[]{mNoteId},
						"filename collate nocase asc"
				);
			default:
				throw new IllegalArgumentException("An invalid Loader id was passed in.");
		}
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
		// A null cursor is ignored, so the previous rows stay on screen.
		if (data != null) {
			mAdapter.swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader) {
		// Clearing the cursor on reset stops the adapter from reading one the loader is about to
		// close.
		if (mAdapter != null) {
			mAdapter.swapCursor(null);
		}
	}

	public interface Callbacks {
		void removeEmbeddedImage(String noteId);
	}
}
