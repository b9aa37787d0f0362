/*
 * Lists notebooks from a GenerateJoinedsLoader, grouped under header rows, and reports a tapped
 * notebook through Callbacks. The loader, with id 600, is started in onResume and destroyed in
 * onPause. The list is therefore fetched again on every resume and emptied by onLoaderReset when
 * the loader goes away. The adapter flattens each loaded pair into one list, a header followed by
 * its child notebooks, and each row's view type is the dao's own type value. Until the first load
 * finishes, the ProgressFragment base shows its progress view; afterwards it shows the list, or an
 * empty image when no rows came back.
 */
package com.zalvono.dsnote.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.devspark.progressfragment.ProgressFragment;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.NotebookDao;
import com.zalvono.dsnote.loaders.GenerateJoinedsLoader;
import com.zalvono.dsnote.utils.CollectionUtils;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.vos.api.AclVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements the loader callbacks itself. The loader's result is a list of pairs, each a header
 * dao and its child daos.
 */
public class NoteLinkJoinedListFragment extends ProgressFragment implements LoaderManager.LoaderCallbacks<List<Pair<NotebookDao, List<NotebookDao>>>> {

    /**
     * Set by the owner; null means taps on notebooks are ignored.
     */
    private Callbacks mCallbacks;

    /**
     * The list layout, inflated in onCreateView and handed to the ProgressFragment base in
     * onActivityCreated.
     */
    private View mView;
    private JoinedListAdapter mAdapter;

    public static NoteLinkJoinedListFragment newInstance() {
        return new NoteLinkJoinedListFragment();
    }

    public NoteLinkJoinedListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Two layouts are inflated: the list goes into mView and the progress wrapper is returned
        // as the fragment's view. This way mView exists before onViewCreated looks up the
        // RecyclerView in it.
        mView = inflater.inflate(R.layout.fragment_recyclerview_notebooks, container, false);
        return inflater.inflate(R.layout.fragment_progress_custom, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = requireActivity();

        RecyclerView recyclerView = mView.findViewById(R.id.notebooks);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);

        // Header rows are skipped here as well as in the ViewHolder, and a tap on a notebook row
        // hands its dao straight to the owner.
        mAdapter = new JoinedListAdapter(activity, (view1, position) -> {
            if (mAdapter.isHeader(position)) {
                return;
            }

            if (mCallbacks != null) {
                final NotebookDao notebook = mAdapter.getItem(position);
                mCallbacks.onNotebookSelected(notebook);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Places the list inside the progress wrapper. This needs the view from onCreateView, so
        // it comes after super.onActivityCreated.
        setContentView(mView);
        setEmptyImage(R.drawable.bgicon_nodata1);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Started on each resume and destroyed on each pause, so the notebooks are fetched anew
        // whenever the fragment returns to the front. Destroying a loader that has delivered data
        // calls onLoaderReset.
        LoaderManager.getInstance(this).initLoader(600, null, this);
    }

    @Override
    public void onPause() {
        LoaderManager.getInstance(this).destroyLoader(600);

        super.onPause();
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    public interface Callbacks {
        void onNotebookSelected(NotebookDao notebook);
    }

    @NonNull
    @Override
    public Loader<List<Pair<NotebookDao, List<NotebookDao>>>> onCreateLoader(int id, @Nullable Bundle args) {
        switch (id) {
            case 600: {
                return new GenerateJoinedsLoader(requireActivity());
            }
            default:
                throw new IllegalArgumentException("An invalid Loader id was passed in.");
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Pair<NotebookDao, List<NotebookDao>>>> loader, List<Pair<NotebookDao, List<NotebookDao>>> data) {
        switch (loader.getId()) {
            case 600: {
                // Replaces the rows with the new data, which must be non-null. The empty check
                // counts headers too: one header with no children gives a count of 1, so the list
                // is not marked empty.
                mAdapter.setItems(data);
                setContentEmpty(mAdapter.getItemCount() == 0 ? true : false);
                setContentShown(true);
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Pair<NotebookDao, List<NotebookDao>>>> loader) {
        switch (loader.getId()) {
            case 600: {
                // Clearing is posted to the current thread's message queue rather than done inside
                // the reset call, so the adapter empties on a later turn.
                new Handler().post(() -> {
                    mAdapter.clearItems();
                });
            }
            break;
        }
    }

    /**
     * Flat adapter over header and notebook rows. Each row's type comes from its dao, so the
     * constants below must match the type values the daos carry.
     */
    public static class JoinedListAdapter extends RecyclerView.Adapter<JoinedListAdapter.ViewHolder> {

        /**
         * View types: 0 and 2 are header rows and 3 is a notebook row.
         */
        private static final int TYPE_HEADER_NO_STACK = 0;
        private static final int TYPE_HEADER_STACK = 2;
        private static final int TYPE_ITEM = 3;

        public interface EventListener {
            void onItemClick(View view, int position);
        }

        private final Context mContext;
        private final List<NotebookDao> mNotebookDaos;
        private final EventListener mEventListener;

        public JoinedListAdapter(Context context, EventListener eventListener) {
            mContext = context;
            mEventListener = eventListener;
            mNotebookDaos = new ArrayList<>();
        }

        @Override
        public int getItemViewType(int position) {
            // Uses the dao's type unchanged. onCreateViewHolder gives any value other than 0 or 2
            // the notebook layout, but onBindViewHolder fills only rows of type 3.
            return mNotebookDaos.get(position).getType();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            switch (viewType) {
                // Type 0 headers get their own layout, and onBindViewHolder sets no text on them.
                case TYPE_HEADER_NO_STACK: {
                    View view = inflater.inflate(R.layout.item_todo_height_zero_hd, parent, false);
                    return new ViewHolder(view);
                }
                case TYPE_HEADER_STACK: {
                    View view = inflater.inflate(R.layout.item_todo_by_due_time_hd, parent, false);
                    return new ViewHolder(view);
                }
                default: {
                    View view = inflater.inflate(R.layout.item_notebook, parent, false);
                    return new ViewHolder(view);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mNotebookDaos.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final NotebookDao notebookDao = getItem(position);
            int type = notebookDao.getType();

            // Only type 2 headers get a title.
            if (type == TYPE_HEADER_STACK) {
                holder.headTitleView.setText(notebookDao.getTitle());
            }

            if (type == TYPE_ITEM) {
                String notebookTitle = notebookDao.getTitle();
                boolean isDefault = notebookDao.isDefault();
                AclVo aclVo = notebookDao.getAcl();
                long owner = notebookDao.getUid();
                int totalCount = notebookDao.getNoteCount();
                long userId = NetUtils.getLinkedUID(mContext);

                holder.titleView.setText(notebookTitle);

                // Smart notebooks show the smart icon and hide the count and owner area, so
                // neither is filled for them.
                if (notebookDao.isSmartNotebook()) {
                    holder.iconView.setImageResource(R.drawable.icon_notebook_smart);
                    holder.infoLayout.setVisibility(View.GONE);
                } else {
                    holder.infoLayout.setVisibility(View.VISIBLE);
                    // Icon choice: the default notebook gets its own icon. With an enabled ACL, a
                    // public entry or any user or group gives the share icon, and no entries give
                    // the plain icon. Otherwise the plain icon is used if the linked user owns the
                    // notebook, and the joined icon if not. For example, an enabled ACL with one
                    // group and no public entry shows the share icon.
                    if (isDefault) {
                        holder.iconView.setImageResource(R.drawable.icon_notebook_default);
                    } else if (aclVo != null && aclVo.isEnabled()) {
                        HashMap<Long, AclVo.DSMUserVo> dsmUser = aclVo.getDSMUser();
                        HashMap<Long, AclVo.DSMGroupVo> dsmGroup = aclVo.getDSMGroup();
                        if (aclVo.getPublic() != null) {
                            holder.iconView.setImageResource(R.drawable.icon_notebook_share);
                        } else if (CollectionUtils.isNullOrEmpty(dsmUser) && CollectionUtils.isNullOrEmpty(dsmGroup)) {
                            holder.iconView.setImageResource(R.drawable.icon_notebook);
                        } else {
                            holder.iconView.setImageResource(R.drawable.icon_notebook_share);
                        }
                    } else {
                        holder.iconView.setImageResource(owner == userId ? R.drawable.icon_notebook : R.drawable.icon_notebook_joined);
                    }

                    // An untitled default notebook shows the default notebook name in place of the
                    // empty title.
                    if (TextUtils.isEmpty(notebookTitle) && isDefault) {
                        holder.titleView.setText(R.string.default_notebook);
                    }

                    Resources resources = mContext.getResources();
                    // Formats the note count into the note_count string with the device locale.
                    String countText = String.format(Locale.getDefault(), resources.getString(R.string.note_count), totalCount);
                    holder.infoView.setText(countText);

                    // The owner text is shown only for other users' notebooks and is cleared
                    // otherwise.
                    if (owner != userId) {
                        // Looks up the owner's name from the uid and formats it into the
                        // note_owner string.
                        String ownerText = String.format(Locale.getDefault(),
                                resources.getString(R.string.note_owner), NetUtils.getOwnerName(mContext, owner));
                        holder.ownerView.setText(ownerText);
                    } else {
                        // Cleared explicitly because holders are reused; a row last bound to
                        // another user's notebook would otherwise keep its owner text.
                        holder.ownerView.setText("");
                    }
                }
            }
        }

        /**
         * Replaces all rows by flattening the pairs in order, header first and then its children:
         * [(A, [a1, a2]), (B, [])] becomes A, a1, a2, B. Neither the list nor any child list may
         * be null.
         */
        public void setItems(List<Pair<NotebookDao, List<NotebookDao>>> notebooks) {
            mNotebookDaos.clear();

            for (Pair<NotebookDao, List<NotebookDao>> pair : notebooks) {
                NotebookDao notebook = pair.first;
                List<NotebookDao> childs = pair.second;

                mNotebookDaos.add(notebook);
                mNotebookDaos.addAll(childs);
            }

            notifyDataSetChanged();
        }

        /**
         * Empties the rows and redraws the list as empty.
         */
        public void clearItems() {
            mNotebookDaos.clear();
            notifyDataSetChanged();
        }

        private NotebookDao getItem(int position) {
            return mNotebookDaos.get(position);
        }

        /**
         * Any type other than TYPE_ITEM counts as a header, which covers both the type 0 and the
         * type 2 header rows.
         */
        private boolean isHeader(int position) {
            return mNotebookDaos.get(position).getType() != TYPE_ITEM;
        }

        /**
         * Looks up every field in each layout. Fields whose id the inflated layout lacks stay
         * null, and binding uses only those for the row's type.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView headTitleView;
            public TextView titleView;
            public ImageView iconView;
            public TextView infoView;
            public TextView ownerView;
            public ImageView optionView;
            public LinearLayout infoLayout;

            public ViewHolder(@NonNull View view) {
                super(view);

                headTitleView = view.findViewById(R.id.head_title);
                iconView = view.findViewById(R.id.icon);
                titleView = view.findViewById(R.id.title);
                infoLayout = view.findViewById(R.id.info_layout);
                infoView = view.findViewById(R.id.info);
                ownerView = view.findViewById(R.id.owner);
                optionView = view.findViewById(R.id.options);

                // Where the layout has an options button, it is hidden, so rows offer no menu
                // here.
                if (optionView != null) {
                    optionView.setVisibility(View.GONE);
                }

                view.setOnClickListener(view1 -> {
                    // A layout position can fall outside the list right after clearItems, so it is
                    // checked against the list size and headers before it is passed on.
                    int position = getLayoutPosition();

                    if (position == RecyclerView.NO_POSITION || position >= mNotebookDaos.size()) {
                        return;
                    }

                    if (isHeader(position)) {
                        return;
                    }

                    if (mEventListener != null) {
                        // getLayoutPosition is read again and sent to the listener, which checks
                        // for headers once more before taking the dao.
                        mEventListener.onItemClick(view1, getLayoutPosition());
                    }
                });
            }

        }

    }

}
