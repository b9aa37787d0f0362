/*
 * Shows the user's joined notebooks, loaded in the background, and reports the tapped row to the
 * host activity. onAttach requires the host to implement Callbacks. onCreateView builds the list
 * and its adapter but returns the progress layout, and onActivityCreated later installs the list
 * as the ProgressFragment content. Loader 600 is created on every resume and destroyed on every
 * pause, so the list reloads each time the fragment returns to the foreground. While it loads, the
 * progress state is shown; the result then fills the adapter and sets the empty state.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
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

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.devspark.progressfragment.ProgressFragment;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.adapters.JoinedListAdapter;
import com.zalvono.dsnote.daos.NotebookDao;
import com.zalvono.dsnote.loaders.GenerateJoinedsLoader;

import java.util.List;

public class JoinedListFragment extends ProgressFragment
        implements LoaderManager.LoaderCallbacks<List<Pair<NotebookDao,List<NotebookDao>>>> {
    public static final String TAG = "JoinedListFragment";

    /**
     * Holds the list layout from onCreateView until onActivityCreated hands it to setContentView.
     */
    private View mView;
    private Activity mActivity;
    private Callbacks mCallbacks;
    private JoinedListAdapter mAdapter;

    /**
     * The host activity must implement this; onAttach throws ClassCastException otherwise.
     */
    public interface Callbacks {
        void onJoinNotebookSelected(long nid);

        void onJoinNotebookSelected(String id, boolean isSmartbook);
    }

    public static JoinedListFragment newInstance() {
        return new JoinedListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView;

        mView = inflater.inflate(R.layout.fragment_joined_notebooks, container, false);

        listView = mView.findViewById(R.id.lv_joined);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (mCallbacks != null) {
                NotebookDao notebookDao = mAdapter.getItem(position);

                // The combined row is recognised only by its title matching the localized string,
                // and it goes to the uid overload; every other row passes its notebook id and
                // smartbook flag.
                if (notebookDao.getTitle().equals(getString(R.string.all_joined_notes))) {
                    mCallbacks.onJoinNotebookSelected(notebookDao.getUid());
                } else {
                    mCallbacks.onJoinNotebookSelected(notebookDao.getNotebookId(), notebookDao.isSmartNotebook());
                }
            }

            // Checks the tapped row so it stays highlighted; this runs even when no callback is
            // set.
            ListView listView1 = (ListView) parent;
            listView1.setItemChecked(position, true);
        });

        // mActivity is already set here because onAttach runs before onCreateView.
        mAdapter = new JoinedListAdapter(mActivity, this);
        listView.setAdapter(mAdapter);

        // Returns the progress layout, not mView; the list is placed inside it later by
        // setContentView.
        return inflater.inflate(R.layout.fragment_progress_custom, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setRetainInstance(true);

        setContentView(mView);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // A context that is not an Activity makes this cast throw before the Callbacks check.
        mActivity = (Activity) context;

        if (context instanceof Callbacks) {
            mCallbacks = (Callbacks) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement " + TAG + ".Callbacks");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause destroys loader 600, so initLoader creates a fresh loader here and the data
        // reloads on every resume.
        LoaderManager.getInstance(this).initLoader(600, null, this);
    }

    @Override
    public void onPause() {
        LoaderManager.getInstance(this).destroyLoader(600);

        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @NonNull
    @Override
    public Loader<List<Pair<NotebookDao,List<NotebookDao>>>> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 600:
                // Shows the progress indicator until onLoadFinished shows the content again.
                setContentShown(false);
                return new GenerateJoinedsLoader(mActivity);
        }

        // Only id 600 is handled; any other id falls through to this exception.
        throw new IllegalArgumentException("An invalid Loader id was passed in.");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Pair<NotebookDao,List<NotebookDao>>>> loader,
                               List<Pair<NotebookDao,List<NotebookDao>>> joinedListPair) {
        mAdapter.setItems(joinedListPair);
        mAdapter.notifyDataSetChanged();

        // Set empty message when list is empty.
        setContentEmpty(mAdapter.getCount() == 0);

        // Display the list as long as this Fragment is attached.
        setContentShown(true);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Pair<NotebookDao,List<NotebookDao>>>> loader) {
        // The no-argument Handler uses the calling thread's Looper, so the clear runs after the
        // current callback returns.
        Handler handler = new Handler();
        handler.post(() -> {
            mAdapter.clearItems();
            mAdapter.notifyDataSetChanged();
        });
    }
}
