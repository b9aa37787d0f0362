/*
 * Loads all tags through a CursorLoader on NoteProvider.CONTENT_URI_TAGS and shows them in a
 * TagSelectCursorAdapter that ticks rows against mSelects. The selection starts from newInstance's
 * argument, or from the saved state after re-creation. The loader's cursor is swapped into the
 * adapter when it arrives and swapped out on reset. Each button ends the dialog with dismiss,
 * after OK or Reset has first reported to the callbacks.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.adapters.TagSelectCursorAdapter;
import com.zalvono.dsnote.providers.NoteProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user tick any of the local tags. OK reports the ticked titles, sorted, through
 * Callbacks.onTagsSelected; Reset reports that the tag condition is cleared through
 * Callbacks.onReset. Cancel reports nothing.
 */
public class TagSelectDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = "TagSelectDialogFragment";

    private static final String ARG_TAGS = "tags";
    /**
     * Loader id within this fragment's LoaderManager; initLoader with the same id reuses the
     * existing loader after re-creation.
     */
    private static final int LOADER_TAGS = 510;

    private Activity mActivity;
    private Callbacks mCallbacks;
    private TagSelectCursorAdapter mAdapter;
    /**
     * The ticked titles. A copy of the caller's list, so that Cancel leaves the caller's list as
     * it was; the adapter edits this copy in place.
     */
    private ArrayList<String> mSelects;

    public interface Callbacks {
        void onTagsSelected(List<String> tags);

        void onReset();
    }

    public static TagSelectDialogFragment newInstance(ArrayList<String> tags) {
        TagSelectDialogFragment fragment = new TagSelectDialogFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_TAGS, tags);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast requires an Activity host; both the adapter and the CursorLoader are built with
        // it.
        mActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);

        // Saved state takes precedence over the arguments, so a re-created dialog keeps the ticks
        // made so far, not the caller's original list.
        ArrayList<String> tags = null;
        if (savedInstanceState != null) {
            tags = savedInstanceState.getStringArrayList(ARG_TAGS);
        } else if (getArguments() != null) {
            tags = getArguments().getStringArrayList(ARG_TAGS);
        }
        // A missing list in either place gives an empty selection, so mSelects is never null.
        mSelects = tags != null ? new ArrayList<>(tags) : new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_tags_select, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ListView listView = view.findViewById(R.id.lv_tags);
        Button resetButton = view.findViewById(R.id.reset);
        Button cancelButton = view.findViewById(R.id.cancel);
        Button okButton = view.findViewById(R.id.ok);

        toolbar.setTitle(R.string.tag);
        toolbar.setNavigationOnClickListener(v -> {
            // The navigation icon closes the dialog the same way the back key does.
            View rootView = v.getRootView();
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        // Created with a null cursor, so the list stays empty until onLoadFinished swaps one in.
        mAdapter = new TagSelectCursorAdapter(mActivity, null, 0, mSelects);
        listView.setAdapter(mAdapter);

        okButton.setOnClickListener(v -> {
            if (mCallbacks != null) {
                // A new list is handed over, so the callback never holds the adapter's own list.
                mCallbacks.onTagsSelected(new ArrayList<>(mAdapter.getSelectedItems()));
            }
            dismiss();
        });
        resetButton.setOnClickListener(v -> {
            // Clearing empties the list the adapter shares before onReset runs.
            mSelects.clear();
            if (mCallbacks != null) {
                mCallbacks.onReset();
            }
            dismiss();
        });
        cancelButton.setOnClickListener(v -> dismiss());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retained so the callbacks set by the caller survive rotation.
        setRetainInstance(true);
        // Started here, once the activity exists, because the loader is built with mActivity. If a
        // loader with this id already exists, its last cursor is delivered again.
        LoaderManager.getInstance(this).initLoader(LOADER_TAGS, null, this);
    }

    @Override
    public void onDestroyView() {
        // A retained instance outlives its view; the dismiss listener is cleared so re-creation
        // does not close the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current ticks under the same key the arguments use, which onCreate reads back
        // first.
        outState.putStringArrayList(ARG_TAGS, mSelects);
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Null projection, selection and selection arguments return every column of every tag row,
        // sorted by title with case ignored.
        return new CursorLoader(mActivity, NoteProvider.CONTENT_URI_TAGS, null, null, null,
                "title collate nocase asc");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Guarded because a load can finish when no view, and so no adapter, has been made yet.
        if (mAdapter != null) {
            mAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (mAdapter != null) {
            // Swapping in null releases the adapter's hold on the old cursor, which the loader
            // then closes.
            mAdapter.swapCursor(null);
        }
    }
}
