/*
 * Shows a multi-select dialog of notebooks, read by a CursorLoader from the notes content provider
 * and sorted by title without regard to case, and reports the choice through Callbacks.
 * onCreateView builds the header and list views but returns a progress layout, and
 * onActivityCreated then installs both into the progress dialog. The loader runs from onResume to
 * onPause, so each resume queries again. The checked state lives in the adapter's
 * SparseBooleanArray keyed by cursor position: onLoadFinished seeds it with the preselected ids,
 * the toggles update it, and OK reads it back against the same cursor to build id/title pairs.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.devspark.progressfragment.ProgressDialogFragment;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.lib.widget.ToggleImageButton;

import java.util.ArrayList;
import java.util.List;

public class NotebookListDialogFragment extends ProgressDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
  public final static String TAG = "NotebookListDialogFragment";
  /**
   * Loader ids are scoped to this fragment's own LoaderManager, so this id only needs to be unique
   * within the fragment.
   */
  private final static int LOADER_NOTEBOOK = 300;

  private ListView mListView;

  private ArrayList<String> mNotebookIds;
  private NotebookAdapter mAdapter;

  private View mView, mHeaderView;
  private Activity mActivity;
  private Callbacks mCallbacks;

  /**
   * The list goes into the arguments under "notebookId", which onCreate reads back.
   */
  public static NotebookListDialogFragment newInstance(ArrayList<String> notebookIds) {
    NotebookListDialogFragment fragment = new NotebookListDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putStringArrayList("notebookId", notebookIds);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The dialog style must be set before the dialog is created, which is why this happens in
    // onCreate.
    setStyle(STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);
    // May be null when newInstance was given null; onLoadFinished then preselects nothing.
    mNotebookIds = getArguments().getStringArrayList("notebookId");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mHeaderView = inflater.inflate(R.layout.fragment_dialog_notebooks_hd, container, false);
    Toolbar toolbar = mHeaderView.findViewById(R.id.toolbar);
    ImageView add = mHeaderView.findViewById(R.id.edit);
    toolbar.setNavigationOnClickListener(v -> {
      // The cancel callback fires before the synthetic back key closes the dialog.
      if (mCallbacks != null) mCallbacks.onCancel();

      // Simulate a back key press to close the dialog
      View view = v.getRootView();
      view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    });

    add.setOnClickListener(v -> Utils.createNotebook(mActivity, this));

    mView = inflater.inflate(R.layout.fragment_dialog_notebooks, container, false);
    mListView = mView.findViewById(R.id.lv_notebooks);

    Button ok = mView.findViewById(R.id.ok);
    Button cancel = mView.findViewById(R.id.cancel);
    Button reset = mView.findViewById(R.id.reset);

    // Multiple choice mode lets bindView mark several rows with setItemChecked, but OK reads the
    // adapter's own array, not these marks.
    mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    // The adapter starts with no cursor, and onLoadFinished swaps one in; mActivity is already set
    // because onAttach runs before onCreateView.
    mAdapter = new NotebookAdapter(mActivity, null, 0);
    mListView.setAdapter(mAdapter);

    ok.setOnClickListener(v -> {
      if (mCallbacks != null) {
        List<Pair<String, String>> checkList = new ArrayList<>();
        Cursor cursor = mAdapter.getCursor();
        SparseBooleanArray array = mAdapter.getCheckedList();
        // Keys in the array are cursor positions, so moveToPosition(i) reaches the matching row;
        // for example {0:true, 2:false, 3:true} yields pairs from rows 0 and 3. With no cursor,
        // getCount is 0 and the list stays empty.
        for (int i = 0; i < mAdapter.getCount(); i++) {
          if (array.get(i)) {
            cursor.moveToPosition(i);
            String notebookId = cursor.getString(cursor.getColumnIndex("object_id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            int preset = cursor.getInt(cursor.getColumnIndex("preset"));
            // Here only preset rows with an empty title get the default label, while bindView
            // shows the default label for every empty title.
            if (TextUtils.isEmpty(title) && preset == 1) {
              title = getString(R.string.default_notebook);
            }
            checkList.add(new Pair<>(notebookId, title));
          }
        }

        mCallbacks.onNotebooksSelected(checkList);
      }

      // The dialog closes whether or not a callback is set.
      dismiss();
    });

    cancel.setOnClickListener(v -> {
      if (mCallbacks != null) mCallbacks.onCancel();
      dismiss();
    });

    reset.setOnClickListener(v -> {
      if (mCallbacks != null) mCallbacks.onReset();
      dismiss();
    });

    // Only the progress frame is returned; mHeaderView and mView are attached later in
    // onActivityCreated.
    return inflater.inflate(R.layout.fragment_dialog_progress, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // A retained instance keeps mCallbacks and mNotebookIds across configuration changes, but
    // onCreateView runs again and builds a new adapter, so the checked array starts empty again.
    setRetainInstance(true);
    setHeaderView(mHeaderView);
    setContentView(mView);
    setEmptyImage(R.drawable.bgicon_nodata1);
  }

  @Override
  public void onDestroyView() {
    // On a retained dialog, clearing the dismiss listener keeps the dialog's teardown during a
    // configuration change from dismissing the fragment itself.
    if (getDialog() != null && getRetainInstance()) {
      getDialog().setOnDismissListener(null);
    }
    super.onDestroyView();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Throws ClassCastException if the fragment is attached to a context that is not an Activity.
    mActivity = (Activity) context;
  }

  @Override
  public void onResume() {
    super.onResume();

    LoaderManager.getInstance(this).initLoader(LOADER_NOTEBOOK, null, this);
  }

  @Override
  public void onPause() {
    // Destroying the loader triggers onLoaderReset, which drops the cursor; on resume the list
    // reloads, and seeding skips positions already in the array.
    LoaderManager.getInstance(this).destroyLoader(LOADER_NOTEBOOK);

    super.onPause();
  }

  /**
   * The callbacks are optional and are not taken from the activity; every use checks for null.
   */
  public void setCallbacks(Callbacks callbacks) {
    mCallbacks = callbacks;
  }

  @NonNull
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    switch(id) {
      case LOADER_NOTEBOOK:
        // CursorAdapter needs the "_id" column; the other three columns are the ones bindView and
        // the OK handler read.
        return new CursorLoader(mActivity, NoteProvider.CONTENT_URI_NOTEBOOKS,
                new String[]{"_id", "object_id", "title", "preset"}, null, null,
                "title collate nocase asc");
      default:
        throw new IllegalArgumentException("An invalid Loader id was passed in.");
    }
  }

  @Override
  public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
    // A null or empty result takes the else branch, where the previous cursor stays in the adapter
    // and hideProgress gets true.
    if(data != null && data.getCount() > 0) {
      hideProgress(false);
      // Preselected notebooks are marked in the array that OK reads, also rows not shown yet; a
      // row the user has already set keeps its state.
      SparseBooleanArray array = mAdapter.getCheckedList();
      if (mNotebookIds != null && data.moveToFirst()) {
        do {
          int position = data.getPosition();
          if (array.indexOfKey(position) < 0
                  && mNotebookIds.contains(data.getString(data.getColumnIndex("object_id")))) {
            array.put(position, true);
          }
        } while (data.moveToNext());
      }
      // The seeding happens before the swap, so the first bind already sees the preselected state;
      // swapCursor does not close the old cursor, which stays owned by the loader.
      mAdapter.swapCursor(data);
    } else {
      hideProgress(true);
    }
  }

  @Override
  public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    // Drops the reference to the cursor the loader is releasing.
    if(mAdapter != null) mAdapter.swapCursor(null);
  }

  private class NotebookAdapter extends CursorAdapter {
    /**
     * Maps cursor position to toggle state; a missing key means the row was never set, which
     * onLoadFinished uses to tell untouched rows apart from the user's choices.
     */
    private final SparseBooleanArray mArray = new SparseBooleanArray();

    public NotebookAdapter(Context context, Cursor c, int flags) {
      super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(R.layout.item_tag_select, parent, false);
      ViewHolder holder = new ViewHolder();
      holder.selected = view.findViewById(R.id.checked);
      holder.title = view.findViewById(R.id.title);
      view.setTag(holder);
      return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      String id = cursor.getString(cursor.getColumnIndex("object_id"));
      String title = cursor.getString(cursor.getColumnIndex("title"));
      final ViewHolder holder = (ViewHolder) view.getTag();

      if (TextUtils.isEmpty(title)) {
        holder.title.setText(R.string.default_notebook);
      } else {
        holder.title.setText(title);
      }

      // The listener reads the position from the tag when it fires instead of capturing it, so a
      // recycled row writes to the position it currently shows.
      holder.selected.setOnCheckedChangeListener((buttonView, isChecked) -> {
        final int position1 = (Integer) holder.selected.getTag();
        mArray.put(position1, isChecked);
      });

      int position = cursor.getPosition();
      holder.selected.setTag(position);

      // The list view's preselection marks are set on every bind; the toggle shows the stored
      // selection, which onLoadFinished seeds with the preselected notebooks.
      if (mNotebookIds != null) {
        for (String target : mNotebookIds) {
          if (id.equals(target)) {
            mListView.setItemChecked(position, true);
            break;
          }
        }
      }
      // Positions missing from the array read as false, so untouched rows show unchecked.
      holder.selected.setChecked(mArray.get(position));
    }

    public SparseBooleanArray getCheckedList() {
      return mArray;
    }

    private class ViewHolder {
      public ToggleImageButton selected;
      public TextView title;
    }
  }

  public interface Callbacks {
    /**
     * Pairs arrive in list order (title, case-insensitive), each holding the notebook id and its
     * display title.
     */
    void onNotebooksSelected(List<Pair<String, String>> checkList);

    void onCancel();

    void onReset();
  }
}
