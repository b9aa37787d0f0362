/*
 * Shows the user's shortcuts as a sectioned list inside a ProgressFragment and routes taps to the
 * host activity. GenerateShortcutsLoader builds pairs of a header and its children, which feed
 * ShortcutListAdapter. The loader starts in onResume and is destroyed in onPause. A
 * ContentObserver on the shortcuts URI forces a reload whenever that data changes. Taps are mapped
 * by shortcut category to Callbacks methods, and notes are first resolved to their parent notebook
 * through NoteProvider.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.devspark.progressfragment.ProgressFragment;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.adapters.ShortcutListAdapter;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.loaders.GenerateShortcutsLoader;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.sylib.util.IOUtils;

import java.util.List;

public class ShortcutListFragment extends ProgressFragment implements
        LoaderManager.LoaderCallbacks<List<Pair<ShortcutDao, List<ShortcutDao>>>> {
    public static final String TAG = "ShortcutListFragment";

    /**
     * The only loader id onCreateLoader accepts; any other id throws.
     */
    private static final int LOADER_ALL_SHORTCUTS = 100;

    private Activity mActivity;
    private View mView;
    /**
     * Cast from the context in onAttach, which throws if the host does not implement Callbacks.
     */
    private Callbacks mCallbacks;
    private ShortcutListAdapter mAdapter;
    /**
     * Kept so that onAttach can unregister the old observer before registering a new one, and
     * onDestroy can unregister it at the end.
     */
    private ContentObserver mObserver;

    /**
     * Required interface for hosting activities.
     */
    public interface Callbacks {
        public abstract void onNotebookSelected(String notebookId, boolean isSmart);
        public abstract void onTagSelected(String tagId);
        public abstract void onShortcutNoteSelected(String notebookId, String noteId);
    }

    /**
     * Create new instance.
     */
    public static ShortcutListFragment newInstance() {
        return new ShortcutListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_shortcuts, container, false);

        ListView listView = (ListView) mView.findViewById(R.id.lv_shortcuts);
        // Header rows are ignored. Notebooks and stacks both open as non-smart notebooks, smart
        // notebooks open as smart, tags are passed by id, and notes go through onNoteSelected to
        // find their notebook.
        listView.setOnItemClickListener((parent, v, position, id) -> {
            if (mAdapter.isHeader(position)) {
                return;
            }

            ShortcutDao dao = mAdapter.getItem(position);
            ShortcutDao.Category category = dao.getCategory();
            switch (category) {
                case NOTEBOOK:
                case STACK:
                    String stackId = dao.getRefObjectId();
                    mCallbacks.onNotebookSelected(stackId, false);
                    break;
                case NOTE:
                    String noteId = dao.getRefObjectId();
                    onNoteSelected(noteId);
                    break;
                case SMART:
                    stackId = dao.getRefObjectId();
                    mCallbacks.onNotebookSelected(stackId, true);
                    break;
                case TAG:
                    String tag = dao.getRefObjectId();
                    mCallbacks.onTagSelected(tag);
                    break;
            }

            ((ListView) parent).setItemChecked(position, true);
        });

        mAdapter = new ShortcutListAdapter(mActivity);
        listView.setAdapter(mAdapter);

        // Returns ProgressFragment's own layout. mView, which holds the list, is placed into it
        // later by setContentView in onActivityCreated.
        return inflater.inflate(R.layout.fragment_progress_custom, container, false);
    }

    /**
     * Looks up the note row by appending the note id to the notes URI, then passes the row's
     * parent_id and the note id to the host. If the query returns null or no row, nothing is
     * dispatched. The finally block closes the cursor on every path, including that early return.
     */
    private void onNoteSelected(String noteId) {
        Cursor cursor = null;
        try {
            Uri noteUri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + noteId);
            cursor = mActivity.getContentResolver().query(noteUri, null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }

            String parentId = cursor.getString(cursor.getColumnIndex("parent_id"));
            mCallbacks.onShortcutNoteSelected(parentId, noteId);
        } finally {
            IOUtils.closeSilently(cursor);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps the fragment instance across configuration changes. onAttach then runs again with
        // the new activity, which is why it replaces the observer there.
        setRetainInstance(true);
        setContentView(mView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;

        if (!(context instanceof Callbacks)) {
            throw new ClassCastException(context.toString()
                    + " must implement " + TAG + ".Callbacks");
        }

        mCallbacks = (Callbacks) context;
        if (mObserver != null) {
            mActivity.getContentResolver().unregisterContentObserver(mObserver);
        }
        // A Handler built with no arguments uses the calling thread's looper, so onChange and the
        // reload it starts run on that thread. The observer is registered with descendants
        // enabled, so changes to any URI under the shortcuts URI also trigger it.
        mObserver = new ContentObserver(new Handler()) {
            @Override
            public boolean deliverSelfNotifications() {
                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (!isAdded()) {
                    // Not attached
                    return;
                }

                // initLoader returns the existing loader for this id, or creates one. forceLoad
                // then makes it load again even if it already holds data.
                LoaderManager.getInstance(ShortcutListFragment.this).initLoader(LOADER_ALL_SHORTCUTS, null, ShortcutListFragment.this).forceLoad();
            }
        };

        mActivity.getContentResolver().registerContentObserver(
                NoteProvider.CONTENT_URI_SHORTCUTS,
                true, mObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mActivity.getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LoaderManager.getInstance(this).initLoader(LOADER_ALL_SHORTCUTS, null, this);
    }

    @Override
    public void onPause() {
        // Destroying the loader on pause triggers onLoaderReset once data has been delivered,
        // which empties the list. onResume then creates a fresh loader that loads again.
        LoaderManager.getInstance(this).destroyLoader(LOADER_ALL_SHORTCUTS);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_shortcuts, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<List<Pair<ShortcutDao, List<ShortcutDao>>>> onCreateLoader(int i, Bundle bundle) {
        switch(i) {
            case LOADER_ALL_SHORTCUTS:
                // Hides the content behind the progress indicator until onLoadFinished shows it
                // again.
                setContentShown(false);
                return new GenerateShortcutsLoader(mActivity);
            default:
                throw new IllegalArgumentException("An invalid Loader id was passed in.");
        }
    }

    @Override
    public void onLoadFinished(Loader<List<Pair<ShortcutDao, List<ShortcutDao>>>> loader, List<Pair<ShortcutDao, List<ShortcutDao>>> list) {
        mAdapter.setItems(list);
        mAdapter.notifyDataSetChanged();

        // An adapter with zero rows switches the fragment to its empty view.
        setContentEmpty(mAdapter.getCount() == 0);
        setContentShown(true);
    }

    @Override
    public void onLoaderReset(Loader<List<Pair<ShortcutDao, List<ShortcutDao>>>> loader) {
        new Handler().post(() -> {
            // clear adapter in next loop
            mAdapter.clearItems();
            mAdapter.notifyDataSetChanged();
        });
    }
}
