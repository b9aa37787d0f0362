/*
 * Shows every notebook as a radio button list, with the notebook passed in marked, and reports the
 * one the user taps. Loader 301 reads object_id and title for all notebooks and turns each row
 * into a Model. NotebookAdapter binds these models to radio buttons and checks the one whose id
 * matches the preselected id. A tap sends that row's notebook id to the callbacks, which are the
 * target fragment when one is set and the host activity otherwise, then closes the dialog.
 */
package com.zalvono.dsnote.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.magiepooh.recycleritemdecoration.ItemDecorations;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.providers.NoteProvider;

import java.util.ArrayList;
import java.util.List;

public class ClipperNotebookDialogFragment extends DialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = ClipperNotebookDialogFragment.class.getSimpleName();

    /**
     * Request code that callers pass with setTargetFragment.
     */
    public static final int REQUEST_NOTEBOOK = 100;

    public interface Callbacks {
        void onNotebookSelected(String notebookId);
    }

    private Activity mActivity;
    private Callbacks mCallbacks;
    private String mNotebookId;
    private NotebookAdapter mAdapter;

    public static ClipperNotebookDialogFragment newInstance(String notebookId) {
        ClipperNotebookDialogFragment f = new ClipperNotebookDialogFragment();
        Bundle args = new Bundle();
        args.putString("notebookId", notebookId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;

        // When a target fragment is set, it receives onNotebookSelected instead of the activity.
        // Whichever one is used must implement Callbacks, or attaching throws ClassCastException.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            // Make sure that the hosting Fragment (target fragment) has implemented
            // the Callback InteractionListener
            if (targetFragment instanceof ClipperNotebookDialogFragment.Callbacks) {
                mCallbacks = (ClipperNotebookDialogFragment.Callbacks) targetFragment;
            } else {
                throw new ClassCastException(targetFragment.toString()
                        + " must implement " + ClipperNotebookDialogFragment.TAG + ".Callbacks");
            }
        } else {
            // Make sure that the hosting Activity has implemented
            // the Callback InteractionListener
            if (context instanceof ClipperNotebookDialogFragment.Callbacks) {
                mCallbacks = (ClipperNotebookDialogFragment.Callbacks) context;
            } else {
                throw new ClassCastException(context.toString()
                        + " must implement " + ClipperNotebookDialogFragment.TAG + ".Callbacks");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the saved notebook Id
        Bundle args = getArguments();
        // Without arguments mNotebookId stays null, so only a row whose own id is also null would
        // be shown checked.
        if (args != null) {
            mNotebookId = args.getString("notebookId");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        @SuppressLint("InflateParams")
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        final View title = View.inflate(mActivity, R.layout.dialog_notebooks_hd, null);
        builder.setCustomTitle(title);

        final View layout = View.inflate(mActivity, R.layout.dialog_notebooks, null);
        RecyclerView recyclerView = layout.findViewById(R.id.recycler_view);
        // Initialize the layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        // The adapter starts with an empty list and is filled when loader 301 finishes.
        mAdapter = new NotebookAdapter();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);

        // Add itemDecoration
        recyclerView.addItemDecoration(ItemDecorations.vertical(requireContext())
                .type(0, R.drawable.recyclerview_divider_over_light)
                .create());

        builder.setView(layout);

        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retained so mNotebookId and the adapter's data survive a configuration change.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        LoaderManager lm = LoaderManager.getInstance(this);
        // Like the clipper dialog, the list is queried again on each resume and its loader
        // destroyed on each pause.
        lm.initLoader(301, null, this);
    }

    @Override
    public void onPause() {
        LoaderManager lm = LoaderManager.getInstance(this);
        lm.destroyLoader(301);
        super.onPause();
    }

    @NonNull
    @SuppressWarnings("ConstantConditions")
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri;
        switch (id) {
        case 301:
            String[] notebooks = {
                    "object_id",
                    "title"
            };
            // No selection or sort order is given, so every notebook appears, in the provider's
            // default order.
            uri = NoteProvider.CONTENT_URI_NOTEBOOKS;
            return new CursorLoader(mActivity, uri, notebooks, null, null, null);
        default:
            throw new IllegalArgumentException("An invalid Loader id was passed in.");
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
        case 301:
            if (null != data) {
                List<Model> list = new ArrayList<>();
                // moveToNext starts before the first row, so the loop visits each row. An empty
                // cursor gives an empty list, which still replaces the adapter's items.
                while (data.moveToNext()) {
                    int notebookIdColumn = data.getColumnIndex("object_id");
                    String notebookId = data.getString(notebookIdColumn);
                    int titleColumn = data.getColumnIndex("title");
                    String title = data.getString(titleColumn);
                    list.add(new Model(notebookId, title));
                }
                // Passes the preselected id so onBindViewHolder can check the matching row.
                mAdapter.setItems(list, mNotebookId);
            }
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Holds the notebook list and the selected id; setItems replaces both and redraws every row.
     */
    private class NotebookAdapter extends RecyclerView.Adapter<NotebookAdapter.ViewHolder> {
        private List<Model> items;
        private String selectNotebookId;

        public NotebookAdapter() {
            this.items = new ArrayList<>();
        }

        public void setItems(List<Model> items, String selectNotebookId) {
            // A null list is ignored, so the current items and selection stay as they are.
            if (items == null)
                return;

            this.items = items;
            this.selectNotebookId = selectNotebookId;

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_notebook_wm, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Model item = items.get(position);
            // A null or empty title shows the default notebook label, the same label
            // ClipperDialogFragment uses for such notebooks.
            if (TextUtils.isEmpty(item.title)) {
                holder.titleButton.setText(R.string.default_notebook);
            } else {
                holder.titleButton.setText(item.title);
            }
            holder.titleButton.setTag(item.notebookId);
            // TextUtils.equals accepts nulls, so a row is checked when its id equals the selected
            // id, or when both are null.
            holder.titleButton.setChecked(TextUtils.equals(item.notebookId, selectNotebookId));
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public RadioButton titleButton;

            public ViewHolder(View itemView) {
                super(itemView);

                titleButton = itemView.findViewById(R.id.title);
                // The tapped button is checked, its row's notebook id is reported, and then the
                // dialog is dismissed.
                titleButton.setOnClickListener(v -> {
                    RadioButton button = (RadioButton) v;
                    button.setChecked(true);

                    // getLayoutPosition maps the clicked view back to its index in items, which
                    // holds the notebook id to report.
                    int position = getLayoutPosition();
                    Model item = items.get(position);
                    mCallbacks.onNotebookSelected(item.notebookId);
                    ClipperNotebookDialogFragment.this.dismiss();
                });
            }
        }
    }

    /**
     * One notebook as read from the cursor: its object_id and its title, which may be empty.
     */
    private static class Model {
        public String notebookId;
        public String title;

        public Model(String notebookId, String title) {
            this.notebookId = notebookId;
            this.title = title;
        }
    }
}
