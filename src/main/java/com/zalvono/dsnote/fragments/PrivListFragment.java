/*
 * Shows and edits which users and groups can access one shared object (a notebook, a note or a
 * smart notebook, chosen by the type argument) as a list grouped under a group header and a user
 * header. When resumed, the fragment checks whether sharing is allowed and loads the object's ACL
 * through a fetch task, and parseACL fills both the adapter and mOriginSet, the baseline of loaded
 * entries. Rows are then added through addPerm, re-permissioned through the permission dialog's
 * onPermSelected callback, or removed with a row's delete button. Pressing OK sends every
 * remaining row as an update and every baseline entry no longer shown as a delete. On success it
 * refetches the object and dismisses the enclosing share dialog.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.devspark.progressfragment.ProgressFragment;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.SharePrivDao;
import com.zalvono.dsnote.tasks.FetchNoteTask;
import com.zalvono.dsnote.tasks.FetchNotebookTask;
import com.zalvono.dsnote.tasks.FetchNsInfoTask;
import com.zalvono.dsnote.tasks.FetchSmartNotebookTask;
import com.zalvono.dsnote.tasks.UpdateDSMUserPermTask;
import com.zalvono.dsnote.utils.CollectionUtils;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.views.DividerItemDecoration;
import com.zalvono.dsnote.vos.api.AclVo;
import com.zalvono.dsnote.vos.api.NoteVo;
import com.zalvono.dsnote.vos.api.NotebookVo;
import com.zalvono.dsnote.vos.api.SmartVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements SharePrivDialogFragment.Callbacks so the permission dialog opened from a row can hand
 * the chosen permission back through onPermSelected.
 */
public class PrivListFragment
        extends ProgressFragment
        implements SharePrivDialogFragment.Callbacks {
    public static final String TAG = "PrivListFragment";

    /**
     * Host set in onAttach and passed to every task and the layout manager; update*ACL later casts
     * it to AppCompatActivity to reach the support fragment manager.
     */
    private Activity mActivity;
    /**
     * Must be set through setCallbacks before onResume and before any row is tapped, because
     * onResume, handleError and the row click listener call it without a null check.
     */
    private Callbacks mCallbacks;

    /**
     * Content layout holding the list and the OK button; it is handed to ProgressFragment in
     * onActivityCreated rather than returned from onCreateView.
     */
    private View mView;

    private PrivAdapter mAdapter;
    /**
     * Lives in the progress container, not in mView, and is made visible when the info fetch
     * reports that sharing is not allowed.
     */
    private TextView mNoPermView;
    /**
     * Entries as last loaded from the server, rebuilt by parseACL; on OK, any of these missing
     * from the adapter rows are sent as deletes.
     */
    private Set<SharePrivDao> mOriginSet;

    /**
     * One of the Common.SHARE_* values; it selects which fetch runs in onResume and which refetch
     * runs after a successful update.
     */
    private int mType;
    /**
     * Id of the notebook, note or smart notebook, passed to every fetch and to the update task.
     */
    private String mObjId;

    /**
     * Each task is kept so a still-running one can be aborted before a new one replaces it.
     */
    private FetchNsInfoTask mFetchNsInfoTask;
    private FetchNotebookTask mFetchNotebookTask;
    private FetchNoteTask mFetchNoteTask;
    private FetchSmartNotebookTask mFetchSmartNotebookTask;
    private UpdateDSMUserPermTask mUpdatePermTask;

    // Item types: 0 user, 1 group, 2 user header, 3 group header
    private class PrivAdapter extends RecyclerView.Adapter<PrivAdapter.ViewHolder> {
        /**
         * Each flag records whether a header row of that kind is already in items, so sortItems
         * inserts at most one of each; both are reset whenever headers are removed.
         */
        private final AtomicBoolean needUserHd = new AtomicBoolean(false);
        private final AtomicBoolean needGroupHd = new AtomicBoolean(false);
        /**
         * Rows in display order: the group header, groups, the user header, then users, each group
         * sorted by name.
         */
        private final List<SharePrivDao> items;

        public PrivAdapter() {
            items = new ArrayList<>();
        }

        /**
         * The returned list is a copy of the adapter's rows, so later changes to the adapter do
         * not show in it.
         */
        public List<SharePrivDao> getItems() { // only return the ACL items.
            List<SharePrivDao> aclItems = new ArrayList<>(items);
            Iterator<SharePrivDao> iterator = aclItems.iterator();
            while (iterator.hasNext()) {
                SharePrivDao item = iterator.next();
                // Headers (types 2 and 3) are removed from the copy only, so the adapter keeps
                // its header rows.
                if (item.getType() == SharePrivDao.TYPE_GROUP_HD || item.getType() == SharePrivDao.TYPE_USER_HD) {
                    iterator.remove();
                }
            }
            return aclItems;
        }

        /**
         * Only parseACL calls this before reloading; no notify happens here because the following
         * addAll calls notifyDataSetChanged.
         */
        private void clear() {
            items.clear();
            needUserHd.set(false);
            needGroupHd.set(false);
        }

        /**
         * A row whose type and name both match an existing one is silently dropped, so adding a
         * user who is already listed changes nothing, not even their permission.
         */
        public void add(SharePrivDao priv) {
            for (SharePrivDao item : items) {
                if (item.getType() == priv.getType() && TextUtils.equals(item.getName(), priv.getName())) {
                    return;
                }
            }
            items.add(priv);
            sortItems();
        }

        /**
         * Updates the first row matching type and name in place and redraws only that position; if
         * nothing matches, the call does nothing.
         */
        public void set(String name, int type, int perm) {
            for (SharePrivDao item : items) {
                if (item.getType() == type && TextUtils.equals(item.getName(), name)) {
                    int pos = items.indexOf(item);
                    item.setPerm(perm);
                    notifyItemChanged(pos);
                    break;
                }
            }
        }

        /**
         * No duplicate check here, unlike add; parseACL relies on starting from a cleared list.
         */
        public void addAll(List<SharePrivDao> privs) {
            items.addAll(privs);
            sortItems();
        }

        /**
         * Every row with the same type and name as the one at position is dropped, along with
         * every header. The flags are then reset so sortItems re-adds a header only for kinds
         * still present. Example: from [GROUP_HD, groupA, USER_HD, userB], removing position 1
         * leaves [userB], which sortItems turns into [USER_HD, userB] with no group header.
         */
        public void remove(int position) {
            SharePrivDao item = items.get(position);
            Iterator<SharePrivDao> iterator = items.iterator();
            while (iterator.hasNext()) {
                SharePrivDao otherItem = iterator.next();
                if (otherItem.getType() == item.getType() && TextUtils.equals(otherItem.getName(), item.getName())) {
                    iterator.remove();
                } else if (otherItem.getType() == SharePrivDao.TYPE_GROUP_HD || otherItem.getType() == SharePrivDao.TYPE_USER_HD) {
                    iterator.remove();
                }
            }
            needUserHd.set(false);
            needGroupHd.set(false);
            sortItems();
        }

        /**
         * Inserts any missing header, then sorts the whole list and redraws it; add, addAll and
         * remove all call this, so the header rows stay correct after each change.
         */
        private void sortItems() {
            ListIterator<SharePrivDao> iterator = items.listIterator();
            // ListIterator.add places the header right after the current row, and the header is
            // not returned by the next call to next(). Example: [userB, groupA] becomes [userB,
            // USER_HD, groupA, GROUP_HD] before the sort moves both headers into place.
            while (iterator.hasNext()) {
                SharePrivDao item = iterator.next();
                int type = item.getType();
                if (type == SharePrivDao.TYPE_USER && !needUserHd.get()) {
                    iterator.add(new SharePrivDao.Builder().setType(SharePrivDao.TYPE_USER_HD).build());
                    needUserHd.set(true);
                } else if (type == SharePrivDao.TYPE_GROUP && !needGroupHd.get()) {
                    iterator.add(new SharePrivDao.Builder().setType(SharePrivDao.TYPE_GROUP_HD).build());
                    needGroupHd.set(true);
                }
            }
            // Rows of different types order as group header, groups, user header, users; rows of
            // the same type fall through to a name comparison. Example: [userB, USER_HD, groupA,
            // GROUP_HD] sorts to [GROUP_HD, groupA, USER_HD, userB].
            Collections.sort(items, (lhs, rhs) -> {
                if (lhs.getType() != rhs.getType()) {
                    if (lhs.getType() == SharePrivDao.TYPE_GROUP_HD) {
                        return -1;
                    }
                    if (lhs.getType() == SharePrivDao.TYPE_GROUP) {
                        if (rhs.getType() == SharePrivDao.TYPE_GROUP_HD) {
                            return 1;
                        }
                        return -1;
                    }
                    if (lhs.getType() == SharePrivDao.TYPE_USER_HD) {
                        if (rhs.getType() == SharePrivDao.TYPE_USER) {
                            return -1;
                        }
                        return 1;
                    }
                    if (lhs.getType() == SharePrivDao.TYPE_USER) {
                        return 1;
                    }
                }
                // A missing name compares as the empty string, so header rows built without a name
                // can be compared without a NullPointerException.
                String lname = lhs.getName() != null ? lhs.getName() : "";
                String rname = rhs.getName() != null ? rhs.getName() : "";
                return lname.compareTo(rname);
            });
            // Always a full redraw, since inserting headers and sorting can move any row.
            notifyDataSetChanged();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public int viewType;
            public TextView headTitleView;
            public TextView titleView;
            public TextView infoView;
            public ImageView deleteView;

            public ViewHolder(View view) {
                super(view);
                headTitleView = view.findViewById(R.id.head_title);
                titleView = view.findViewById(R.id.title);
                infoView = view.findViewById(R.id.info);
                deleteView = view.findViewById(R.id.delete);
                // onCreateViewHolder stores the view type as the view's tag just before this
                // constructor runs, so the cast unboxes that Integer; a view built elsewhere
                // without the tag would fail here.
                viewType = (int) view.getTag();

                view.setOnClickListener(v -> {
                    // When sharing is not allowed, tapping a row does nothing; the delete button
                    // below has no such check.
                    if (!mCallbacks.isAllowShare()) {
                        return;
                    }
                    // The row is looked up from the current layout position at click time, so it
                    // reflects inserts and re-sorts made since binding.
                    int position = getLayoutPosition();
                    SharePrivDao item = items.get(position);
                    int type = item.getType();
                    if (type != SharePrivDao.TYPE_GROUP_HD && type != SharePrivDao.TYPE_USER_HD) {
                        SharePrivDialogFragment dialog = SharePrivDialogFragment.newInstance(
                                item.getName(), item.getType(), item.getPerm());
                        // Request code 100 with this fragment as target; the dialog receives the
                        // current name, type and permission, and the result returns through
                        // onPermSelected.
                        dialog.setTargetFragment(PrivListFragment.this, 100);
                        dialog.show(getFragmentManager(), SharePrivDialogFragment.TAG);
                    }
                });

                // Header rows use a different layout that may lack a delete button, hence the null
                // check; header rows are also excluded inside the listener.
                if (deleteView != null) {
                    deleteView.setOnClickListener(v -> {
                        int position = getLayoutPosition();
                        SharePrivDao item = items.get(position);
                        if (item.getType() != SharePrivDao.TYPE_GROUP_HD &&
                                item.getType() != SharePrivDao.TYPE_USER_HD) {
                            remove(position);
                        }
                    });
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            SharePrivDao item = items.get(position);
            return item.getType();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view;
            // User and group rows share one layout; both header types use a header layout borrowed
            // from the to-do list.
            if (viewType != SharePrivDao.TYPE_USER_HD && viewType != SharePrivDao.TYPE_GROUP_HD) {
                view = inflater.inflate(R.layout.item_dsm_user_priv, parent, false);
            } else {
                view = inflater.inflate(R.layout.item_todo_by_due_time_hd, parent, false);
            }
            view.setTag(viewType);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The holder's own viewType picks the binding, so the fields used for each branch
            // exist in the layout inflated for that type.
            if (holder.viewType == SharePrivDao.TYPE_USER || holder.viewType == SharePrivDao.TYPE_GROUP) {
                SharePrivDao item = items.get(position);
                holder.titleView.setText(item.getName());
                // Only PERM_RW shows as modify; any other value is shown as view.
                holder.infoView.setText(item.getPerm() == SharePrivDao.PERM_RW ?
                        R.string.modify : R.string.view);
            } else if (holder.viewType == SharePrivDao.TYPE_GROUP_HD) {
                holder.headTitleView.setText(R.string.group);
            } else if (holder.viewType == SharePrivDao.TYPE_USER_HD) {
                holder.headTitleView.setText(R.string.dsm_user);
            }
        }
    }

    /**
     * Supplied by the host through setCallbacks. isAllowShare gates row taps, onAllowSharedChanged
     * receives the sharing result from onResume, and onError receives every failure passed to
     * handleError.
     */
    public interface Callbacks {
        void onAllowSharedChanged(boolean allowShare);
        void onError(Exception e);
        boolean isAllowShare();
    }

    /**
     * Arguments survive fragment recreation; onCreate reads them back under the same keys.
     */
    public static PrivListFragment newInstance(int type, String objId) {
        PrivListFragment fragment = new PrivListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("objId", objId);
        fragment.setArguments(args);
        return fragment;
    }

    // Fragment Lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity, and later an AppCompatActivity for update*ACL, or these
        // casts throw ClassCastException.
        mActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Assumes newInstance built the fragment; with no arguments, getArguments returns null and
        // this line throws.
        mType = args.getInt("type");
        mObjId = args.getString("objId");
        mOriginSet = new HashSet<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list and OK button are built here, but what is returned is the progress container;
        // ProgressFragment swaps mView in as content later.
        mView = inflater.inflate(R.layout.fragment_privs, container, false);
        RecyclerView recyclerView = mView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mActivity);
        mAdapter = new PrivAdapter();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL));

        Button ok = mView.findViewById(R.id.ok);
        ok.setOnClickListener(v -> {
            // Getting the items returns the adapter rows without the headers. The same list is
            // also used below to work out which original entries were deleted.
            List<SharePrivDao> ACLItems = mAdapter.getItems();
            // A second OK press while an update is still running aborts the first one, so only the
            // latest set of changes is sent.
            if (mUpdatePermTask != null && !mUpdatePermTask.isComplete()) {
                mUpdatePermTask.abort();
            }
            mUpdatePermTask = new UpdateDSMUserPermTask(mActivity);
            mUpdatePermTask.setType(mType);
            mUpdatePermTask.setObjId(mObjId);
            // An empty list turns sharing off for the object rather than sending an empty update.
            mUpdatePermTask.setEnbl(!ACLItems.isEmpty());
            mUpdatePermTask.setUpdates(ACLItems);
            // Original entries still present are dropped from a copy of mOriginSet, leaving only
            // the ones the user removed. Matching relies on SharePrivDao equals/hashCode, and
            // mOriginSet itself is kept whole for the next OK press.
            Set<SharePrivDao> removedSet = new HashSet<>(mOriginSet);
            // Example: the baseline is {groupA, userB} and the current rows are [groupA, userC];
            // groupA is found and dropped, so deletes becomes [userB], while userC is sent only as
            // an update.
            for (Iterator<SharePrivDao> iterator = removedSet.iterator(); iterator.hasNext();) {
                if (ACLItems.contains(iterator.next())) {
                    iterator.remove();
                }
            }
            List<SharePrivDao> deletes = new ArrayList<>(removedSet);
            mUpdatePermTask.setDeletes(deletes);
            // On failure the error goes to the host, and the list is shown again so the user can
            // retry; mOriginSet is unchanged.
            mUpdatePermTask.setOnGenericExceptionListener(e -> {
                handleError(e);
                setContentShown(true);
            });
            // On success the object is refetched by its type; an unknown type refetches nothing,
            // so the share dialog then stays open.
            mUpdatePermTask.setOnCompleteListener(o -> {
                switch (mType) {
                    case Common.SHARE_NOTEBOOK:
                        updateNotebookACL();
                        break;
                    case Common.SHARE_NOTE:
                        updateNoteACL();
                        break;
                    case Common.SHARE_SMART_NOTEBOOK:
                        updateSmartNotebookACL();
                        break;
                    default:
                        break;
                }
            });
            mUpdatePermTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Switches to the progress view while the update runs; the error listener switches
            // back, and on success the refetch dismisses the share dialog.
            setContentShown(false);
        });

        // Has ProgressFragment's progress and empty views plus the no-permission notice, whose
        // reference is kept in mNoPermView.
        View progressContainer = inflater.inflate(R.layout.fragment_share_progress, container, false);
        mNoPermView = progressContainer.findViewById(R.id.no_perm);
        return progressContainer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run after onCreateView has set mView; ProgressFragment then manages switching
        // between progress, empty and content.
        setContentView(mView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sharing permission is asked of the server only when it supports version 2 of the info
        // API; otherwise sharing is treated as allowed straight away.
        if (NetUtils.supportApi(mActivity, "SYNO.NoteStation.Info",
                2)) {
            fetchNsInfo();
        } else {
            mCallbacks.onAllowSharedChanged(true);
        }
        // Runs on every resume, so returning to the fragment reloads the ACL and discards unsaved
        // edits via parseACL.
        switch (mType) {
            case Common.SHARE_NOTEBOOK:
                fetchNotebookACL();
                break;
            case Common.SHARE_NOTE:
                fetchNoteACL();
                break;
            case Common.SHARE_SMART_NOTEBOOK:
                fetchSmartNotebookACL();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        // Aborts a notebook or note fetch still in flight so its listeners do not run after the
        // fragment leaves the foreground.
        if (mFetchNotebookTask != null && !mFetchNotebookTask.isComplete()) {
            mFetchNotebookTask.abort();
        }
        if (mFetchNoteTask != null && !mFetchNoteTask.isComplete()) {
            mFetchNoteTask.abort();
        }
        super.onPause();
    }

    // Public Methods

    public void addPerm(String name, int type, int perm) {
        // No id is set, so a row added here differs from any loaded baseline entry and is sent
        // only as an update; a duplicate type and name is ignored by the adapter.
        SharePrivDao item = new SharePrivDao.Builder()
                .setName(name)
                .setType(type)
                .setPerm(perm)
                .build();
        mAdapter.add(item);
        setContentShown(true);
        setContentEmpty(false);
    }

    // Implement Methods

    @Override
    public void onPermSelected(String name, int type, int perm) {
        // Only an existing row with the same name and type is changed; the content is shown again
        // in case the empty view was up.
        mAdapter.set(name, type, perm);
        setContentShown(true);
        setContentEmpty(false);
    }

    // Private methods

    private void fetchNsInfo() {
        // An earlier info request still running is aborted so an older result cannot arrive after
        // a newer one.
        if (mFetchNsInfoTask != null && !mFetchNsInfoTask.isComplete()) {
            mFetchNsInfoTask.abort();
        }
        mFetchNsInfoTask = new FetchNsInfoTask(mActivity);
        mFetchNsInfoTask.setOnGenericExceptionListener(e -> {
            // The result may arrive after the fragment is detached; touching views or fragment
            // state then would fail, so the callback returns early.
            if (!isAdded()) { return; }
            handleError(e);
        });
        mFetchNsInfoTask.setOnCompleteListener(result -> {
            if (!isAdded()) { return; }
            // A null result is treated as sharing not allowed, which shows the no-permission
            // notice.
            boolean allowShare = false;
            if (result != null) {
                allowShare = result.isAllowShare();
            }
            mNoPermView.setVisibility(allowShare ? View.GONE : View.VISIBLE);
            if (mCallbacks != null) {
                mCallbacks.onAllowSharedChanged(allowShare);
            }
        });
        mFetchNsInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads a notebook's ACL. Each missing level (result, data, ACL, or both user and group maps
     * null or empty) ends in the empty view; otherwise parseACL fills the list.
     */
    private void fetchNotebookACL() {
        if (mFetchNotebookTask != null && !mFetchNotebookTask.isComplete()) {
            mFetchNotebookTask.abort();
        }
        mFetchNotebookTask = new FetchNotebookTask(mActivity);
        mFetchNotebookTask.setNotebookId(mObjId);
        mFetchNotebookTask.setOnGenericExceptionListener(e -> {
            if (!isAdded()) { return; }
            handleError(e);
            setContentShown(true);
            setContentEmpty(true);
        });
        mFetchNotebookTask.setOnCompleteListener(result -> {
            if (!isAdded()) { return; }
            setContentShown(true);
            // setContentShown(true) comes first so every early return below leaves the progress
            // view hidden.
            if (result == null) {
                setContentEmpty(true);
                return;
            }
            NotebookVo.NotebookDataVo data = result.getData();
            if (data == null) {
                setContentEmpty(true);
                return;
            }
            AclVo acl = data.getAcl();
            if (acl == null) {
                setContentEmpty(true);
                return;
            }
            HashMap<Long, AclVo.DSMUserVo> dsmUser = acl.getDSMUser();
            HashMap<Long, AclVo.DSMGroupVo> dsmGroup = acl.getDSMGroup();
            if (CollectionUtils.isNullOrEmpty(dsmUser) &&
                CollectionUtils.isNullOrEmpty(dsmGroup)) {
                setContentEmpty(true);
                return;
            }
            parseACL(dsmUser, dsmGroup);
        });
        mFetchNotebookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same flow as fetchNotebookACL, but through the smart notebook task and its data type.
     */
    private void fetchSmartNotebookACL() {
        if (mFetchSmartNotebookTask != null && !mFetchSmartNotebookTask.isComplete()) {
            mFetchSmartNotebookTask.abort();
        }
        mFetchSmartNotebookTask = new FetchSmartNotebookTask(mActivity);
        mFetchSmartNotebookTask.setNotebookId(mObjId);
        mFetchSmartNotebookTask.setOnGenericExceptionListener(e -> {
            if (!isAdded()) { return; }
            handleError(e);
            setContentShown(true);
            setContentEmpty(true);
        });
        mFetchSmartNotebookTask.setOnCompleteListener(result -> {
            if (!isAdded()) { return; }
            setContentShown(true);
            if (result == null) {
                setContentEmpty(true);
                return;
            }
            SmartVo.SmartDataVo data = result.getData();
            if (data == null) {
                setContentEmpty(true);
                return;
            }
            AclVo acl = data.getAcl();
            if (acl == null) {
                setContentEmpty(true);
                return;
            }
            HashMap<Long, AclVo.DSMUserVo> dsmUser = acl.getDSMUser();
            HashMap<Long, AclVo.DSMGroupVo> dsmGroup = acl.getDSMGroup();
            if (CollectionUtils.isNullOrEmpty(dsmUser) &&
                    CollectionUtils.isNullOrEmpty(dsmGroup)) {
                setContentEmpty(true);
                return;
            }
            parseACL(dsmUser, dsmGroup);
        });
        mFetchSmartNotebookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same flow as fetchNotebookACL for a single note; after parseACL it also clears the empty
     * state explicitly.
     */
    private void fetchNoteACL() {
        if (mFetchNoteTask != null && !mFetchNoteTask.isComplete()) {
            mFetchNoteTask.abort();
        }
        mFetchNoteTask = new FetchNoteTask(mActivity);
        mFetchNoteTask.setNoteId(mObjId);
        mFetchNoteTask.setOnGenericExceptionListener(e -> {
            if (!isAdded()) { return; }
            handleError(e);
            setContentShown(true);
            setContentEmpty(true);
        });
        mFetchNoteTask.setOnCompleteListener(result -> {
            if (!isAdded()) { return; }
            setContentShown(true);
            if (result == null) {
                setContentEmpty(true);
                return;
            }
            NoteVo.NoteDataVo data = result.getData();
            if (data == null) {
                setContentEmpty(true);
                return;
            }
            AclVo acl = data.getAcl();
            if (acl == null) {
                setContentEmpty(true);
                return;
            }
            HashMap<Long, AclVo.DSMUserVo> dsmUser = acl.getDSMUser();
            HashMap<Long, AclVo.DSMGroupVo> dsmGroup = acl.getDSMGroup();
            if (CollectionUtils.isNullOrEmpty(dsmUser) &&
                    CollectionUtils.isNullOrEmpty(dsmGroup)) {
                setContentEmpty(true);
                return;
            }
            parseACL(dsmUser, dsmGroup);
            setContentEmpty(false);
        });
        mFetchNoteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each call replaces both the adapter rows and the baseline, so the next OK press compares
     * against exactly what was loaded here. Groups are added before users, though the adapter's
     * sort fixes the final order either way.
     */
    private void parseACL(HashMap<Long, AclVo.DSMUserVo> dsmUser,
                          HashMap<Long, AclVo.DSMGroupVo> dsmGroup) {
        // Clearing resets the header flags too, so the addAll calls below insert fresh headers.
        mAdapter.clear();
        // The baseline is rebuilt with the rows now shown, since deletions are matched by
        // identity against them.
        mOriginSet.clear();
        if (dsmGroup != null) {
            List<SharePrivDao> items = new ArrayList<>();
            for (Map.Entry<Long, AclVo.DSMGroupVo> entry : dsmGroup.entrySet()) {
                // The map key becomes the row id, tying the row to its server entry.
                long id = entry.getKey();
                AclVo.DSMGroupVo group = entry.getValue();
                String name = group.getName();
                // Only the exact string "rw" maps to PERM_RW; any other value, including null,
                // becomes PERM_RO.
                int perm = TextUtils.equals(group.getPerm(), "rw") ?
                        SharePrivDao.PERM_RW : SharePrivDao.PERM_RO;
                SharePrivDao newItem = new SharePrivDao.Builder()
                        .setName(name)
                        .setType(SharePrivDao.TYPE_GROUP)
                        .setPerm(perm)
                        .setId(id)
                        .build();
                items.add(newItem);
                // The same instance goes into both the adapter list and the baseline; the
                // permission dialog's set() changes it in place, so the baseline copy sees the
                // change too.
                mOriginSet.add(newItem);
            }
            // Each addAll re-sorts and redraws, so the group pass and the user pass each cause one
            // full refresh.
            mAdapter.addAll(items);
            setContentShown(true);
            setContentEmpty(false);
        }

        if (dsmUser != null) {
            List<SharePrivDao> items = new ArrayList<>();
            for (Map.Entry<Long, AclVo.DSMUserVo> entry : dsmUser.entrySet()) {
                long id = entry.getKey();
                AclVo.DSMUserVo user = entry.getValue();
                String name = user.getName();
                int perm = TextUtils.equals(user.getPerm(), "rw") ?
                        SharePrivDao.PERM_RW : SharePrivDao.PERM_RO;
                SharePrivDao newItem = new SharePrivDao.Builder()
                        .setName(name)
                        .setType(SharePrivDao.TYPE_USER)
                        .setPerm(perm)
                        .setId(id)
                        .build();
                items.add(newItem);
                mOriginSet.add(newItem);
            }
            mAdapter.addAll(items);
            setContentShown(true);
            setContentEmpty(false);
        }
    }

    /**
     * Runs after a successful update. The fetched notebook is not applied to this list; the finish
     * listener closes the enclosing share dialog, found by its tag, if it is still attached.
     */
    private void updateNotebookACL() {
        if (mFetchNotebookTask != null && !mFetchNotebookTask.isComplete()) {
            mFetchNotebookTask.abort();
        }
        mFetchNotebookTask = new FetchNotebookTask(mActivity);
        mFetchNotebookTask.setNotebookId(mObjId);
        mFetchNotebookTask.setOnGenericExceptionListener(e -> {
        });
        mFetchNotebookTask.setOnCompleteListener(o -> {
        });
        // The dialog is looked up by tag at finish time; if it is already gone, nothing is
        // dismissed.
        mFetchNotebookTask.setOnFinishListener(() -> {
            FragmentManager fragmentManager = ((AppCompatActivity) mActivity).getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(ShareDialogFragment.TAG);
            if (fragment != null) {
                ShareDialogFragment dialog = (ShareDialogFragment) fragment;
                dialog.dismiss();
            }
        });
        mFetchNotebookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same refetch-then-dismiss step as updateNotebookACL, for a smart notebook.
     */
    private void updateSmartNotebookACL() {
        if (mFetchSmartNotebookTask != null && !mFetchSmartNotebookTask.isComplete()) {
            mFetchSmartNotebookTask.abort();
        }
        mFetchSmartNotebookTask = new FetchSmartNotebookTask(mActivity);
        mFetchSmartNotebookTask.setNotebookId(mObjId);
        mFetchSmartNotebookTask.setOnGenericExceptionListener(e -> {
        });
        mFetchSmartNotebookTask.setOnCompleteListener(o -> {
        });
        mFetchSmartNotebookTask.setOnFinishListener(() -> {
            FragmentManager fragmentManager = ((AppCompatActivity) mActivity).getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(ShareDialogFragment.TAG);
            if (fragment != null) {
                ShareDialogFragment dialog = (ShareDialogFragment) fragment;
                dialog.dismiss();
            }
        });
        mFetchSmartNotebookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same refetch-then-dismiss step as updateNotebookACL, for a single note.
     */
    private void updateNoteACL() {
        if (mFetchNoteTask != null && !mFetchNoteTask.isComplete()) {
            mFetchNoteTask.abort();
        }
        mFetchNoteTask = new FetchNoteTask(mActivity);
        mFetchNoteTask.setNoteId(mObjId);
        mFetchNoteTask.setOnGenericExceptionListener(e -> {
        });
        mFetchNoteTask.setOnCompleteListener(o -> {
        });
        mFetchNoteTask.setOnFinishListener(() -> {
            FragmentManager fragmentManager = ((AppCompatActivity) mActivity).getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(ShareDialogFragment.TAG);
            if (fragment != null) {
                ShareDialogFragment dialog = (ShareDialogFragment) fragment;
                dialog.dismiss();
            }
        });
        mFetchNoteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Every task failure funnels through here to the host; it requires mCallbacks to be set.
     */
    private void handleError(Exception e) {
        mCallbacks.onError(e);
    }

    /**
     * Must be called before the fragment resumes, since onResume may call the callbacks directly.
     */
    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }
}
