/*
 * Lets the user choose a notebook for an app widget, or cancel, and reports the choice to the host
 * activity, which must implement Callbacks (checked in onAttach). Notebooks for the linked UID
 * come as pairs from loader 300, which runs only between onResume and onPause. onCreateView builds
 * the list inside mView but returns the ProgressFragment's own view; mView becomes the content in
 * onActivityCreated.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.devspark.progressfragment.ProgressFragment;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.adapters.NotebookListAppWidgetAdapter;
import com.zalvono.dsnote.daos.NotebookDao;
import com.zalvono.dsnote.loaders.GenerateAppWidgetNotebooksLoader;
import com.zalvono.dsnote.utils.NetUtils;

import java.util.List;

public class NotebookListAppWidgetFragment extends ProgressFragment implements LoaderManager.LoaderCallbacks<List<Pair<NotebookDao, List<NotebookDao>>>> {
    public final static String TAG = NotebookListAppWidgetFragment.class.getSimpleName();

    public interface Callbacks {
        void onCancelClicked();
        void onNotebookSelected(String notebookId, boolean isSmartNotebook);
    }

    private Callbacks mCallbacks;
    private Activity mActivity;
    private NotebookListAppWidgetAdapter mAdapter;
    private View mView;

    public static NotebookListAppWidgetFragment newInstance() {
        NotebookListAppWidgetFragment fragment = new NotebookListAppWidgetFragment();

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mActivity = (Activity) context;

        // Fails fast at attach time, so later clicks never call into a host that cannot receive
        // them.
        if (!(context instanceof Callbacks)) {
            throw new ClassCastException(context.toString() + " must implement " + TAG + ".Callbacks");
        }

        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.appwidget_fragment_notebooks, container, false);

        ListView notebooks = (ListView) mView.findViewById(R.id.notebooks);
        // Header rows are ignored. For any other row, the notebook id and smart-notebook flag go
        // to the host first, then the row is marked checked.
        notebooks.setOnItemClickListener((parent, itemView, position, id) -> {
            if (mAdapter.isHeader(position)) {
                return;
            }

            NotebookDao notebookDao = mAdapter.getItem(position);
            String notebookId = notebookDao.getNotebookId();

            mCallbacks.onNotebookSelected(notebookId, notebookDao.isSmartNotebook());

            ((ListView) parent).setItemChecked(position, true);
        });

        // Set up adapter
        mAdapter = new NotebookListAppWidgetAdapter(mActivity);
        notebooks.setAdapter(mAdapter);

        Button cancelButton = (Button) mView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(v -> {
            mCallbacks.onCancelClicked();
        });

        // Returns the base class's progress view; mView is not attached until setContentView in
        // onActivityCreated.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setContentView(mView);
        setEmptyImage(R.drawable.bgicon_nodata1);
    }

    @Override
    public void onResume() {
        super.onResume();

        LoaderManager.getInstance(this).initLoader(300, null, this);
    }

    @Override
    public void onPause() {
        LoaderManager.getInstance(this).destroyLoader(300);

        super.onPause();
    }

    ////////////////////////////////////////////////////////////////////////////////
    //                              LOADER                                        //
    ////////////////////////////////////////////////////////////////////////////////
    @Override
    public Loader<List<Pair<NotebookDao, List<NotebookDao>>>> onCreateLoader(int id, Bundle args) {
        // Only id 300 is served; any other id throws.
        if (id != 300) {
            throw new IllegalArgumentException("An invalid Loader id was passed in.");
        }

        GenerateAppWidgetNotebooksLoader loader = new GenerateAppWidgetNotebooksLoader(mActivity);
        // Limits the loaded notebooks to the account UID that NetUtils reports as linked.
        loader.setUID(NetUtils.getLinkedUID(mActivity));

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<Pair<NotebookDao, List<NotebookDao>>>> loader,
                               List<Pair<NotebookDao, List<NotebookDao>>> data) {
        // Refreshes the list, then swaps the progress view for the content, or for the empty image
        // when no rows came back.
        mAdapter.setItems(data);
        mAdapter.notifyDataSetChanged();

        setContentEmpty(mAdapter.getCount() == 0);
        setContentShown(true);
    }

    @Override
    public void onLoaderReset(Loader<List<Pair<NotebookDao, List<NotebookDao>>>> loader) {
        // A Handler made here uses the calling thread's looper, so the adapter is cleared on a
        // later pass of that loop rather than inside the reset callback.
        new Handler().post(() -> {
            mAdapter.clearItems();
            mAdapter.notifyDataSetChanged();
        });
    }
}
