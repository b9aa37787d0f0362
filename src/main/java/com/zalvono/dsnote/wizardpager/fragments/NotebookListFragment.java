/*
 * Shows the notebooks from GenerateExportNotebooksLoader as a checkable list and hands the chosen
 * notebook ids to the wizard. The host activity must implement Callbacks: it supplies this
 * fragment's page by key and the flag passed to the loader. The loader starts on every resume and
 * is destroyed on every pause, so the list reloads each time the fragment comes back.
 * NotebookAdapter keeps the checked ids in a set. Pressing next copies that set into the page data
 * under SELECTED_NOTES_KEY, which NotebookListPage.isCompleted reads, and then reports the list to
 * the activity.
 */
package com.zalvono.dsnote.wizardpager.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.devspark.progressfragment.ProgressFragment;
import com.github.magiepooh.recycleritemdecoration.ItemDecorations;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.NotebookDao;
import com.zalvono.dsnote.loaders.GenerateExportNotebooksLoader;
import com.zalvono.dsnote.wizardpager.pages.NotebookListPage;
import com.zalvono.lib.widget.ToggleImageButton;
import com.tech.freak.wizardpager.ui.PageFragmentCallbacks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotebookListFragment extends ProgressFragment
        implements LoaderManager.LoaderCallbacks<List<Pair<NotebookDao, Boolean>>> {
    private static final String TAG = "NotebookListFragment";
    private static final String ARG_KEY = "key";

    private Activity mActivity;
    private View mView;
    private Callbacks mCallbacks;
    private NotebookListPage mPage;
    private NotebookAdapter mAdapter;

    public static NotebookListFragment newInstance(String key) {
        NotebookListFragment fragment = new NotebookListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    public NotebookListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast to Activity runs before the Callbacks check, so a context that is not an
        // Activity fails here with the platform's ClassCastException rather than the message
        // below.
        mActivity = (Activity) context;

        if (!(context instanceof Callbacks)) {
            throw new ClassCastException(context.toString()
                    + " must implement " + TAG + ".Callbacks");
        }

        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The key comes from newInstance. onAttach has already set mCallbacks, and the page
        // registered under this key must be a NotebookListPage or the cast throws.
        String key = getArguments().getString(ARG_KEY);
        mPage = (NotebookListPage) mCallbacks.onGetPage(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is not returned here. The base class's container is returned
        // instead, and mView is installed as its content in onActivityCreated, which lets the base
        // class switch between progress, empty and content states.
        mView = inflater.inflate(R.layout.fragment_export_notebooks, container, false);
        RecyclerView recyclerView = mView.findViewById(R.id.recycler_view);
        Button next = mView.findViewById(R.id.next);

        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        mAdapter = new NotebookAdapter();
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(ItemDecorations.vertical(requireContext())
                .type(0, R.drawable.recyclerview_divider_over_light)
                .create());

        next.setOnClickListener(v -> {
            // The copy keeps later checkbox toggles, which change the adapter's live set, from
            // altering the list already stored in the page.
            ArrayList<String> list = new ArrayList<>(mAdapter.getSelects());
            mPage.getData().putStringArrayList(NotebookListPage.SELECTED_NOTES_KEY, list);
            // The data is written first so listeners notified here already see the new selection,
            // for example an empty list leaving the page incomplete.
            mPage.notifyDataChanged();
            mCallbacks.onNotebooksSelected(list);
        });

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setRetainInstance(true);
        setContentView(mView);
        setEmptyImage(R.drawable.bgicon_nodata1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Id 300 must match the id used in onPause and in onCreateLoader.
        LoaderManager.getInstance(this).initLoader(300, null, this);
    }

    @Override
    public void onPause() {
        LoaderManager.getInstance(this).destroyLoader(300);
        super.onPause();
    }

    @Override
    public Loader<List<Pair<NotebookDao, Boolean>>> onCreateLoader(int id, @Nullable Bundle args) {
        switch (id) {
            case 300:
                // The flag is read each time the loader is created, so a changed value takes
                // effect on the next resume.
                return new GenerateExportNotebooksLoader(mActivity, mCallbacks.isSelectUnSync());
        }
        throw new IllegalArgumentException("An invalid Loader id was passed in.");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Pair<NotebookDao, Boolean>>> loader,
                               List<Pair<NotebookDao, Boolean>> data) {
        // The content is marked shown in both branches, so an empty result shows the empty image
        // instead of leaving the progress indicator up.
        setContentShown(true);

        if (data == null || data.isEmpty()) {
            // The adapter is not cleared on an empty or null result, so rows from an earlier load
            // stay behind the empty state.
            setContentEmpty(true);
            return;
        }

        mAdapter.setItems(data);
        setContentEmpty(false);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Pair<NotebookDao, Boolean>>> loader) {

    }

    public interface Callbacks extends PageFragmentCallbacks {
        void onPrevClicked();
        void onNotebooksSelected(List<String> data);
        boolean isSelectUnSync();
    }

    /**
     * Each row shows one notebook. The selection is stored in the adapter's set by notebook id,
     * not in the views, so recycled rows restore their state from the set.
     */
    private static class NotebookAdapter extends RecyclerView.Adapter<NotebookAdapter.ViewHolder> {
        private final List<NotebookDao> items = new ArrayList<>();
        /**
         * setItems never removes entries from this set, so ids checked before a reload stay
         * selected even if that notebook is no longer listed.
         */
        private final Set<String> selects = new HashSet<>();

        public class ViewHolder extends RecyclerView.ViewHolder{
            public TextView titleView;
            public ToggleImageButton selectButton;

            public ViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.title);
                selectButton = view.findViewById(R.id.checked);
                selectButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // The id comes from the tag that onBindViewHolder sets, so the listener always
                    // acts on the notebook the holder currently shows.
                    String id = (String)buttonView.getTag();
                    if (isChecked) {
                        selects.add(id);
                    } else {
                        selects.remove(id);
                    }
                });
                // Tapping anywhere on the row toggles the button, which in turn updates the
                // selection set through the listener above.
                view.setOnClickListener(v -> selectButton.performClick());
            }

        }

        public NotebookAdapter() {

        }

        /**
         * Given the pairs (A, true) and (B, false), items becomes [A, B] and A's id is added to
         * the selection, while B is left as it already was.
         */
        public void setItems(List<Pair<NotebookDao, Boolean>> items) {
            this.items.clear();
            for (Pair<NotebookDao, Boolean> item : items) {
                this.items.add(item.first);
                if (item.second) {
                    this.selects.add(item.first.getNotebookId());
                }
            }
            notifyDataSetChanged();
        }

        public Set<String> getSelects() {
            // This returns the live set, not a copy, so callers see later toggles.
            return this.selects;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_notebook_select, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            NotebookDao item = items.get(position);
            String id = item.getNotebookId();
            String title = item.getTitle();
            if (TextUtils.isEmpty(title)) {
                // An empty or null title falls back to the default notebook string.
                holder.titleView.setText(R.string.default_notebook);
            } else {
                holder.titleView.setText(title);
            }
            // The tag is set before setChecked, so any change listener fired by setChecked records
            // this row's id rather than the one previously bound to the holder.
            holder.selectButton.setTag(id);
            holder.selectButton.setChecked(selects.contains(id));
        }

    }
}
