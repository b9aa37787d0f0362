/*
 * Shows the linked user's notebooks grouped by stack. The loader's pairs of a stack entry and its
 * member notebooks are flattened into one list, and each entry draws as a header or a notebook row
 * according to its type. The lifecycle matches the note list: the list layout is installed into
 * the progress layout in onActivityCreated, loader 300 is created on resume and destroyed on
 * pause, and results go to the adapter, which also decides the empty state. Clicks on notebook
 * rows reach Callbacks.onNotebookSelected, while header clicks are dropped.
 */
package com.zalvono.dsnote.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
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
import com.zalvono.dsnote.loaders.GenerateNotebooksLoader;
import com.zalvono.dsnote.utils.CollectionUtils;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.vos.api.AclVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class NoteLinkNotebookListFragment extends ProgressFragment implements LoaderManager.LoaderCallbacks<List<Pair<NotebookDao, List<NotebookDao>>>> {

    private View mView;

    private Callbacks mCallbacks;
    private NotebookListAdapter mAdapter;

    public static NoteLinkNotebookListFragment newInstance() {
        return new NoteLinkNotebookListFragment();
    }

    /**
     * Nothing is read here; this fragment takes no arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_recyclerview_notebooks, container, false);
        return inflater.inflate(R.layout.fragment_progress_custom, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = requireActivity();
        RecyclerView recyclerView = mView.findViewById(R.id.notebooks);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        // This header check repeats the one in the ViewHolder's own listener, so a header position
        // never reaches the callbacks.
        mAdapter = new NotebookListAdapter(activity, (v, position) -> {
            // ignore click on header
            if (mAdapter.isHeader(position)) return;

            if (mCallbacks != null) {
                NotebookDao notebookDao = mAdapter.getItem(position);
                mCallbacks.onNotebookSelected(notebookDao);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(mView);
        setEmptyImage(R.drawable.bgicon_nodata1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loader 300 is rebuilt on each resume because onPause destroys it, which also clears the
        // adapter through onLoaderReset.
        LoaderManager.getInstance(this).initLoader(300, null, this);
    }

    @Override
    public void onPause() {
        LoaderManager.getInstance(this).destroyLoader(300);
        super.onPause();
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    @NonNull
    @Override
    public Loader<List<Pair<NotebookDao, List<NotebookDao>>>> onCreateLoader(int id, @Nullable Bundle args) {
        switch (id) {
            case 300: {
                GenerateNotebooksLoader loader = new GenerateNotebooksLoader(requireActivity());
                // DateUtils here is android.text.format.DateUtils, and SECOND_IN_MILLIS is 1000.
                // The AsyncTaskLoader throttle waits at least that long after a load finishes
                // before it starts another.
                loader.setUpdateThrottle(DateUtils.SECOND_IN_MILLIS);
                // The linked UID is read when the loader is created, so a change in the linked
                // account shows up on the next resume.
                loader.setUID(NetUtils.getLinkedUID(requireActivity()));
                // Shared and trash notebooks are excluded from this list.
                loader.setShowShared(false);
                loader.setShowTrash(false);
                return loader;
            }
            default: {
                throw new IllegalArgumentException("An invalid Loader id was passed in.");
            }
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Pair<NotebookDao, List<NotebookDao>>>> loader, List<Pair<NotebookDao, List<NotebookDao>>> notebookDaosPairs) {
        mAdapter.setItems(notebookDaosPairs);
        setContentEmpty(mAdapter.getItemCount() == 0);
        setContentShown(true);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Pair<NotebookDao, List<NotebookDao>>>> loader) {
        new Handler().post(() -> mAdapter.clearItems());
    }

    public interface Callbacks {
        void onNotebookSelected(NotebookDao notebookDao);
    }

    public static class NotebookListAdapter extends RecyclerView.Adapter<NotebookListAdapter.ViewHolder> {

        /**
         * These values are compared directly with NotebookDao.getType(), because getItemViewType
         * returns that type unchanged. They must match what the loader produces.
         */
        private final static int TYPE_HEADER_NO_STACK = 0;
        private final static int TYPE_HEADER_STACK = 2;
        private final static int TYPE_ITEM = 3;

        private final Context mContext;
        private final EventListener mEventListener;
        /**
         * This list is final and is refilled in place, whereas the note adapter swaps in a new
         * list reference.
         */
        private final List<NotebookDao> mNotebookDaos;

        public NotebookListAdapter(Context context, EventListener listener) {
            mContext = context;
            mEventListener = listener;
            mNotebookDaos = new ArrayList<>();
        }

        @Override
        public int getItemViewType(int position) {
            return mNotebookDaos.get(position).getType();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ViewHolder viewHolder;

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case TYPE_HEADER_NO_STACK: {
                    // No-stack headers use this header layout. onBindViewHolder binds nothing for
                    // type 0, so the row shows the layout as inflated.
                    View view = inflater.inflate(R.layout.item_todo_height_zero_hd, parent, false);
                    viewHolder = new ViewHolder(view);
                    break;
                }
                case TYPE_HEADER_STACK: {
                    View view = inflater.inflate(R.layout.item_todo_by_due_time_hd, parent, false);
                    viewHolder = new ViewHolder(view);
                    break;
                }
                case TYPE_ITEM: {
                    View view = inflater.inflate(R.layout.item_notebook, parent, false);
                    viewHolder = new ViewHolder(view);
                    break;
                }
                default:
                    // An unknown type gets the notebook layout. onBindViewHolder handles only
                    // types 2 and 3, so such a row is never filled in, and isHeader treats it as a
                    // header.
                    View view = inflater.inflate(R.layout.item_notebook, parent, false);
                    viewHolder = new ViewHolder(view);
                    break;
            }
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            return mNotebookDaos.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            NotebookDao notebookDao = getItem(position);

            // Set up the viewHolder.
            int type = notebookDao.getType();
            // Only stack headers receive a title.
            if (type == TYPE_HEADER_STACK) {
                holder.headTitleView.setText(notebookDao.getTitle());
            }

            if (type == TYPE_ITEM) {
                String title = notebookDao.getTitle();
                boolean isDefaultNotebook = notebookDao.isDefault();
                AclVo aclVo = notebookDao.getAcl();
                long ownerId = notebookDao.getUid();

                int noteCount = notebookDao.getNoteCount();

                // The linked UID is read on every bind and compared with the owner below for both
                // the icon and the owner line.
                long linkedUid = NetUtils.getLinkedUID(mContext);

                // Title
                holder.titleView.setText(title);

                // Icon
                if (notebookDao.isSmartNotebook()) {
                    // For smart notebooks, the empty-title fallback, note count and owner are all
                    // skipped, because they sit in the else branch.
                    holder.iconView.setImageResource(R.drawable.icon_notebook_smart);
                    holder.infoLayout.setVisibility(View.GONE);
                } else {
                    holder.infoLayout.setVisibility(View.VISIBLE);
                    // The icon checks run in order: default, then ACL, then owner. A notebook
                    // owned by another user with an enabled ACL therefore shows the share or plain
                    // icon, not the joined icon, which is the opposite order from the note
                    // adapter.
                    if (isDefaultNotebook) {
                        holder.iconView.setImageResource(R.drawable.icon_notebook_default);
                    } else if (aclVo != null && aclVo.isEnabled()) {
                        HashMap<Long, AclVo.DSMUserVo> dsmUserMap = aclVo.getDSMUser();
                        HashMap<Long, AclVo.DSMGroupVo> dsmGroupMap = aclVo.getDSMGroup();
                        // A public entry alone marks the notebook as shared. Otherwise it needs at
                        // least one ACL user or group.
                        if (aclVo.getPublic() != null) {
                            holder.iconView.setImageResource(R.drawable.icon_notebook_share);
                        } else if (CollectionUtils.isNullOrEmpty(dsmUserMap) && CollectionUtils.isNullOrEmpty(dsmGroupMap)) {
                            holder.iconView.setImageResource(R.drawable.icon_notebook);
                        } else {
                            holder.iconView.setImageResource(R.drawable.icon_notebook_share);
                        }
                    } else if (ownerId != linkedUid) {
                        holder.iconView.setImageResource(R.drawable.icon_notebook_joined);
                    } else {
                        holder.iconView.setImageResource(R.drawable.icon_notebook);
                    }

                    // Empty Title
                    if (TextUtils.isEmpty(title)) {
                        // This replaces the empty title set above, so default notebooks with no
                        // title still show a name.
                        holder.titleView.setText(R.string.default_notebook);
                    }

                    // Info
                    Resources resources = mContext.getResources();
                    // The count is substituted into the note_count format string using the default
                    // locale.
                    String notes = String.format(Locale.getDefault(), resources.getString(R.string.note_count), noteCount);
                    holder.infoView.setText(notes);

                    // Owner
                    if (ownerId != linkedUid) {
                        // The owner line appears only for notebooks owned by someone other than
                        // the linked user.
                        String owner = String.format(Locale.getDefault(), resources.getString(R.string.note_owner), NetUtils.getOwnerName(mContext, ownerId));
                        holder.ownerView.setText(owner);
                    } else {
                        // The owner line is cleared so that a recycled row does not keep another
                        // notebook's owner.
                        holder.ownerView.setText("");
                    }
                }
            }
        }

        /**
         * Each pair's first element is added ahead of its members. For example, pairs (A, [a1,
         * a2]) and (B, []) flatten to A, a1, a2, B, which is four positions. Headers count in
         * getItemCount, so a stack with no notebooks still keeps the list from being empty. A null
         * member list would make addAll throw.
         */
        public void setItems(List<Pair<NotebookDao, List<NotebookDao>>> items) {
            mNotebookDaos.clear();
            for (Pair<NotebookDao, List<NotebookDao>> pair : items) {
                NotebookDao stackNotebook = pair.first;
                List<NotebookDao> subNotebooks = pair.second;
                mNotebookDaos.add(stackNotebook);
                mNotebookDaos.addAll(subNotebooks);
            }
            notifyDataSetChanged();
        }

        public void clearItems() {
            mNotebookDaos.clear();
            notifyDataSetChanged();
        }

        private NotebookDao getItem(int position) {
            return mNotebookDaos.get(position);
        }

        /**
         * Every type other than TYPE_ITEM counts as a header, including unknown values.
         */
        private boolean isHeader(int position) {
            return (mNotebookDaos.get(position).getType() != TYPE_ITEM);
        }

        public interface EventListener {
            void onItemClick(View v, int position);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView headTitleView;

            public ImageView iconView;
            public TextView titleView;
            public LinearLayout infoLayout;
            public TextView infoView;
            public TextView ownerView;
            public ImageView optionView;

            public ViewHolder(View itemView) {
                super(itemView);

                // One ViewHolder class serves all three layouts, and findViewById returns null for
                // ids a layout lacks. For that reason onBindViewHolder only touches the fields
                // that belong to the row's type.
                headTitleView = itemView.findViewById(R.id.head_title);

                iconView = itemView.findViewById(R.id.icon);
                titleView = itemView.findViewById(R.id.title);
                infoLayout = itemView.findViewById(R.id.info_layout);
                infoView = itemView.findViewById(R.id.info);
                ownerView = itemView.findViewById(R.id.owner);

                optionView = itemView.findViewById(R.id.options);
                if (optionView != null) optionView.setVisibility(View.GONE);

                itemView.setOnClickListener(v -> {
                    // Headers are not clickable. The position is re-read from the layout for each
                    // click and checked against the list size, since it can fall outside the list
                    // right after clearItems.
                    int position = getLayoutPosition();
                    if (position == RecyclerView.NO_POSITION || position >= mNotebookDaos.size()) return;
                    // ignore click on header
                    if (isHeader(position)) return;

                    if (mEventListener != null) mEventListener.onItemClick(itemView, getLayoutPosition());
                });
            }
        }

    }


}
