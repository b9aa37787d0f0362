/*
 * Collects the options for a web clip (how much of the page to retrieve, the target notebook and
 * the tags) and hands them to the host activity when the dialog is dismissed. Starting values come
 * from the default shared preferences. The notebook row shows a title that loader 301 reads from
 * that notebook's own URI. If no row is found, loader 309 switches to the default notebook id,
 * saves it to preferences and loads that title instead. The notebook and tag pickers target this
 * fragment and report back through its Callbacks methods, updating the fields that onDismiss
 * passes on.
 */
package com.zalvono.dsnote.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.views.TwoRowItem;

import java.util.ArrayList;

public class ClipperDialogFragment extends DialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        ClipperNotebookDialogFragment.Callbacks,
        ClipperTagDialogFragment.Callbacks {
    public static final String TAG = ClipperDialogFragment.class.getSimpleName();

    /**
     * Called on each dismissal with the current retrieve type, notebook id and tag list. The list
     * is whatever the tag picker last passed, which may be null.
     */
    public interface Callbacks {
        void onDismiss(String retrieveType, String notebookId, ArrayList<String> tagTitles);
    }

    /**
     * Values read from the clipper_retrieve_type preference; a stored value matching neither one
     * checks the simplified button.
     */
    private static final String RETRIEVE_SIMPLIFIED = "simplified";
    private static final String RETRIEVE_WHOLE = "whole";

    private Activity mActivity;
    private Callbacks mCallbacks;
    private String mTitle;
    private String mRetrieveType;
    private String mNotebookId;
    private TwoRowItem mNotebookItem;
    private TwoRowItem mTagItem;
    private ArrayList<String> mTagTitles;

    public static ClipperDialogFragment newInstance(String title) {
        ClipperDialogFragment f = new ClipperDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;

        // Make sure that the hosting Activity has implemented
        // the Callback InteractionListener
        if (context instanceof ClipperDialogFragment.Callbacks) {
            mCallbacks = (ClipperDialogFragment.Callbacks) context;
        } else {
            // Failing at attach time means onDismiss never runs with a null mCallbacks.
            throw new ClassCastException(context.toString()
                    + " must implement " + ClipperDialogFragment.TAG + ".Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getArguments().getString("title");

        // Load the saved preference
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(requireActivity());
        mRetrieveType = prefs.getString("clipper_retrieve_type", RETRIEVE_SIMPLIFIED);
        // Uses the default notebook id when none was saved. A saved id whose notebook no longer
        // exists is caught later, when loader 301 finds no row.
        mNotebookId = prefs.getString("clipper_selected_notebook",
                NetUtils.getDefaultNotebookId(mActivity));
        // Starts empty each time; tags are not read from preferences.
        mTagTitles = new ArrayList<>();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        @SuppressLint("InflateParams")
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        final View layout = View.inflate(mActivity, R.layout.dialog_clipper, null);
        RadioGroup retrieveGroup = layout.findViewById(R.id.retrieve_group);
        mNotebookItem = layout.findViewById(R.id.notebook);
        mTagItem = layout.findViewById(R.id.tag);

        // Set the retrieve setting
        retrieveGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Only the two known button ids change mRetrieveType; any other id leaves it as it
            // was.
            if (checkedId == R.id.simplified) {
                mRetrieveType = RETRIEVE_SIMPLIFIED;
            } else if (checkedId == R.id.whole) {
                mRetrieveType = RETRIEVE_WHOLE;
            }
        });
        switch (mRetrieveType) {
        case RETRIEVE_SIMPLIFIED:
            retrieveGroup.check(R.id.simplified);
            break;
        case RETRIEVE_WHOLE:
            retrieveGroup.check(R.id.whole);
            break;
        default:
            retrieveGroup.check(R.id.simplified);
            break;
        }

        // Pick a notebook
        mNotebookItem.setOnEditButtonClickListener(view -> {
            ClipperNotebookDialogFragment dialog =
                    ClipperNotebookDialogFragment.newInstance(mNotebookId);
            dialog.setTargetFragment(ClipperDialogFragment.this, ClipperNotebookDialogFragment.REQUEST_NOTEBOOK);
            dialog.show(requireFragmentManager(), ClipperNotebookDialogFragment.TAG);
        });

        // The tag picker gets the current titles and sends the new list back through
        // onTagSelected.
        mTagItem.setOnEditButtonClickListener(view -> {
            ClipperTagDialogFragment dialog =
                    ClipperTagDialogFragment.newInstance(mTagTitles);
            dialog.setTargetFragment(ClipperDialogFragment.this, ClipperTagDialogFragment.REQUEST_TAGS);
            dialog.show(requireFragmentManager(), ClipperTagDialogFragment.TAG);
        });

        builder.setTitle(mTitle)
                .setView(layout)
                .setOnDismissListener(dialog -> {
                });

        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retained so the chosen values in these fields survive a configuration change.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        LoaderManager lm = LoaderManager.getInstance(this);
        // Loader 301 is created on each resume and destroyed on each pause, so the notebook title
        // is read again whenever the dialog comes back to the foreground.
        lm.initLoader(301, null, this);
    }

    @Override
    public void onPause() {
        LoaderManager lm = LoaderManager.getInstance(this);
        lm.destroyLoader(301);
        super.onPause();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface di) {
        super.onDismiss(di);
        // Reports the current choices to the host every time the dialog closes, whatever closed
        // it.
        mCallbacks.onDismiss(mRetrieveType, mNotebookId, mTagTitles);
    }

    @Override
    public void onNotebookSelected(String notebookId) {
        // restartLoader drops the query for the old id, so onCreateLoader builds a new URI from
        // the updated mNotebookId; forceLoad starts it at once.
        mNotebookId = notebookId;
        LoaderManager lm = LoaderManager.getInstance(this);
        Loader<Cursor> loader =
                lm.restartLoader(301, null, this);
        loader.forceLoad();
    }

    @Override
    public void onTagSelected(ArrayList<String> titles) {
        mTagTitles = titles;
        // A null or empty list leaves the tag row's text as it was. For ["work", "home"] the row
        // shows "work, home".
        if (mTagTitles != null && !mTagTitles.isEmpty()) {
            StringBuilder tagString = new StringBuilder();
            for (String title : mTagTitles) {
                if (tagString.length() > 0) {
                    tagString.append(", ");
                }
                tagString.append(title);
            }
            mTagItem.setInfo(tagString.toString());
        }
    }

    @NonNull
    @SuppressWarnings("ConstantConditions")
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri;
        switch (id) {
        case 301:
            String[] columns = {
                    "title"
            };
            // Queries a single notebook row by appending its id to the notebooks URI.
            uri = Uri.parse(NoteProvider.CONTENT_URI_NOTEBOOKS + "/" + mNotebookId);
            return new CursorLoader(mActivity, uri, columns, null, null, null);
        case 309:
            // Resets both the field and the saved preference to the default notebook before
            // querying its title.
            mNotebookId = NetUtils.getDefaultNotebookId(mActivity);
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(mActivity);
            prefs.edit().putString("clipper_selected_notebook", mNotebookId).apply();
            String[] defaultColumns = {
                    "title"
            };
            uri = Uri.parse(NoteProvider.CONTENT_URI_NOTEBOOKS + "/" + mNotebookId);
            return new CursorLoader(mActivity, uri, defaultColumns, null, null, null);
        default:
            throw new IllegalArgumentException("An invalid Loader id was passed in.");
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
        case 301:
        case 309:
            String notebookTitle = null;
            // A row with an empty title is shown under the default notebook label. No row at all
            // leaves notebookTitle null, which starts the fallback below.
            if (data != null && data.moveToFirst()) {
                int indexTitle = data.getColumnIndex("title");
                notebookTitle = data.getString(indexTitle);
                if (TextUtils.isEmpty(notebookTitle)) {
                    notebookTitle = getString(R.string.default_notebook);
                }
            }
            if (TextUtils.isEmpty(notebookTitle)) {
                // assume user deleted the folder remove it, so restore to default notebook
                if (loader.getId() == 301) {
                    LoaderManager lm = LoaderManager.getInstance(this);
                    lm.initLoader(309, null, this);
                }
            } else {
                mNotebookItem.setInfo(notebookTitle);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
