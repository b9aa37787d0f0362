/*
 * Lists notebooks as grouped entries produced by GenerateNotebooksLoader and reports picks and
 * deletions to the hosting activity, which must implement Callbacks. The loader runs from onResume
 * to onPause; each result replaces the adapter's items, restores the last idle scroll position and
 * applies the selected notebook id again. The selected id is kept in mSelectNotebookId and shown
 * as the list view's checked row; clicks and selectNotebook change both, while a deletion only
 * moves the checked row. In photo-share mode the options menu is left out, and the loader is told
 * not to show shared, trash or smart notebooks.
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
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.devspark.progressfragment.ProgressFragment;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.adapters.NotebookListAdapter;
import com.zalvono.dsnote.daos.NotebookDao;
import com.zalvono.dsnote.loaders.GenerateNotebooksLoader;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.Utils;

import java.util.List;

public class NotebookListFragment extends ProgressFragment implements LoaderManager.LoaderCallbacks<List<Pair<NotebookDao, List<NotebookDao>>>> {
  public static final String TAG = "NotebookListFragment";
  private static final int LOADER_NOTEBOOK = 300;

  private ListView mListView;

  /**
   * First visible row captured whenever scrolling stops, and restored after each load.
   */
  private int mListViewPosition = 0;
  private String mSelectNotebookId;

  private NotebookListAdapter mAdapter;

  private View mView;
  private Activity mActivity;
  private Callbacks mCallbacks;

  private boolean mPhotoShare;

  public static NotebookListFragment newInstance() {
    return newInstance(null, false);
  }

  public static NotebookListFragment newInstance(boolean photoShare) {
    return newInstance(null, photoShare);
  }

  public static NotebookListFragment newInstance(String notebookId) {
    return newInstance(notebookId, false);
  }

  /**
   * A null id is left out of the bundle, so onCreate reads null for it.
   */
  public static NotebookListFragment newInstance(String notebookId, boolean photoShare) {
    NotebookListFragment fragment = new NotebookListFragment();
    Bundle bundle = new Bundle();
    if (notebookId != null) bundle.putString("notebookId", notebookId);
    bundle.putBoolean("sharePhoto", photoShare);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    if (bundle != null) {
      mSelectNotebookId = bundle.getString("notebookId");
      mPhotoShare = bundle.getBoolean("sharePhoto", false);
    }

    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mView = inflater.inflate(R.layout.fragment_notebooks, container, false);

    mListView = mView.findViewById(R.id.lv_notebooks);
    mListView.setOnItemClickListener((parent, view, position, id) -> {
      // Header rows of the grouped list can't be selected.
      if (mAdapter.isHeader(position)) return;
      NotebookDao notebook = mAdapter.getItem(position);
      mSelectNotebookId = notebook.getNotebookId();
      // mCallbacks is never null here because onAttach rejects hosts that do not implement
      // Callbacks.
      mCallbacks.onNotebookSelected(mSelectNotebookId, notebook.isSmartNotebook());
      ListView listView = (ListView) parent;
      listView.setItemChecked(position, true);
    });

    mAdapter = new NotebookListAdapter(mActivity, mPhotoShare);
    mAdapter.setOnDeleteListener(objectId -> {
      // Move the selection to the default notebook
      try {
        for (int i = 0; i < mAdapter.getCount(); i++) {
          // A null item yields a null id, which never equals the default id.
          String notebookId = mAdapter.getItem(i) == null ? null : mAdapter.getItem(i).getNotebookId();
          if (NetUtils.getDefaultNotebookId(requireContext()).equals(notebookId)) {
            mListView.setItemChecked(i, true);
            mListView.smoothScrollToPosition(i);
            break;
          }
        }
      } catch (Exception ignored) {
      }

      mCallbacks.onNotebookDeleted(objectId);
    });

    mListView.setAdapter(mAdapter);
    mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
          mListViewPosition = mListView.getFirstVisiblePosition();
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      }
    });
    // The progress frame is returned here, and mView is installed into it in onActivityCreated.
    return inflater.inflate(R.layout.fragment_progress_custom, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setContentView(mView);
    setEmptyImage(R.drawable.bgicon_nodata1);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    if (!mPhotoShare) {
      inflater.inflate(R.menu.menu_notebooks, menu);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.create_notebook) {
      Utils.createNotebook(mActivity, this);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    mActivity = (Activity) context;

    // Fails fast with a message naming this fragment's Callbacks if the host does not implement
    // it.
    if (!(context instanceof Callbacks)) {
      throw new ClassCastException(context.toString() + " must implement " + TAG + ".Callbacks");
    }
    mCallbacks = (Callbacks) context;
  }

  @Override
  public void onResume() {
    super.onResume();

    LoaderManager.getInstance(this).initLoader(LOADER_NOTEBOOK, null, this);
  }

  @Override
  public void onPause() {
    LoaderManager.getInstance(this).destroyLoader(LOADER_NOTEBOOK);

    super.onPause();
  }

  public void notifyNoteCountChanged() {
    // Redraws the rows with the current items without reloading them.
    mAdapter.notifyDataSetChanged();
  }

  public void selectNotebook(String notebookId) {
    mSelectNotebookId = notebookId;
    // Posted to the current thread's looper, so it runs after the current pass, such as
    // onLoadFinished's notifyDataSetChanged. It reads mSelectNotebookId when it runs, so the
    // latest call wins, and a null id matches no row.
    new Handler().post(() -> {
      for (int i = 0; i < mAdapter.getCount(); i++) {
        if (mAdapter.getItem(i).getNotebookId().equalsIgnoreCase(mSelectNotebookId)) {
          mListView.setItemChecked(i, true);
          break;
        }
      }
    });
  }

  @NonNull
  @Override
  public Loader<List<Pair<NotebookDao, List<NotebookDao>>>> onCreateLoader(int id, Bundle bundle) {
    switch (id) {
      case LOADER_NOTEBOOK:
        final GenerateNotebooksLoader loader = new GenerateNotebooksLoader(mActivity);
        // Content changes deliver at most one reload per 1000 ms.
        loader.setUpdateThrottle(1000);
        loader.setUID(NetUtils.getLinkedUID(mActivity));
        loader.setShowShared(!mPhotoShare);
        // Each of the three flags is true only outside photo-share mode.
        loader.setShowTrash(!mPhotoShare);
        loader.setShowSmart(!mPhotoShare);
        return loader;
      default:
        throw new IllegalArgumentException("An invalid Loader id was passed in.");
    }
  }

  @Override
  public void onLoadFinished(@NonNull Loader<List<Pair<NotebookDao, List<NotebookDao>>>> loader, List<Pair<NotebookDao, List<NotebookDao>>> data) {
    mAdapter.setItems(data);
    mAdapter.notifyDataSetChanged();
    // Restores the scroll position recorded by the scroll listener before the reload.
    mListView.setSelection(mListViewPosition);
    setContentEmpty(mAdapter.getCount() == 0);
    setContentShown(true);

    // Checks the selected row again against the new items, since their positions may have changed.
    selectNotebook(mSelectNotebookId);
  }

  @Override
  public void onLoaderReset(@NonNull Loader<List<Pair<NotebookDao, List<NotebookDao>>>> loader) {
    // Clearing is posted rather than done inline, so it runs after the reset callback returns.
    new Handler().post(() -> {
      mAdapter.clearItems();
      mAdapter.notifyDataSetChanged();
    });
  }

  public interface Callbacks {
    /**
     * specialType carries the notebook's isSmartNotebook value.
     */
    void onNotebookSelected(String notebookId, boolean specialType);

    void onNotebookDeleted(String objectID);
  }
}
