/*
 * Shows a list of notes in a RecyclerView, loaded by a GenerateNotesLoader either for one notebook
 * id or for an owner UID, filtered by the Filter taken from the fragment arguments. onCreate reads
 * the arguments. onCreateView inflates the list layout apart from the returned progress layout,
 * and onActivityCreated installs that list with setContentView. onResume starts loader 400 and
 * onPause destroys it, so notes are loaded again on every resume. onLoadFinished fills the adapter
 * and sets the empty state, and row clicks reach the Callbacks given through setCallbacks.
 */
package com.zalvono.dsnote.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.devspark.progressfragment.ProgressFragment;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.Common.Filter;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.NoteDao;
import com.zalvono.dsnote.loaders.GenerateNotesLoader;
import com.zalvono.dsnote.utils.CollectionUtils;
import com.zalvono.dsnote.utils.DateUtils;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.vos.api.AclVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NoteLinkNoteListFragment extends ProgressFragment implements LoaderManager.LoaderCallbacks<List<NoteDao>> {

    private View mView;

    private Callbacks mCallbacks;
    private NoteListAdapter mAdapter;

    private String mNotebookId;
    /**
     * Holds -1 when the arguments carry no "owner" key, as happens when the fragment is built with
     * a notebook id.
     */
    private long mUID;
    private Filter mFilter;

    /**
     * Builds a fragment for one notebook's notes. onCreateLoader picks notebook mode whenever this
     * id is non-empty.
     */
    public static NoteLinkNoteListFragment newInstance(String notebookId, Filter filter) {
        NoteLinkNoteListFragment fragment = new NoteLinkNoteListFragment();

        Bundle bundle = new Bundle();
        bundle.putString("notebookId", notebookId);
        bundle.putSerializable("noteFilter", filter);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds a fragment for an owner's notes. No notebook id is stored, so onCreateLoader falls
     * back to this UID.
     */
    public static NoteLinkNoteListFragment newInstance(long UID, Filter filter) {
        NoteLinkNoteListFragment fragment = new NoteLinkNoteListFragment();

        Bundle bundle = new Bundle();
        bundle.putLong("owner", UID);
        bundle.putSerializable("noteFilter", filter);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The keys must match the ones written by the newInstance methods. Missing keys give a
            // null id, a UID of -1 and a null filter.
            mNotebookId = bundle.getString("notebookId", null);
            mUID = bundle.getLong("owner", -1);
            mFilter = (Filter) bundle.getSerializable("noteFilter");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list layout is kept in mView and installed later by setContentView. The view
        // returned below is the progress layout that ProgressFragment manages.
        mView = inflater.inflate(R.layout.fragment_recyclerview_notes, container, false);
        return inflater.inflate(R.layout.fragment_progress_custom, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = requireActivity();
        RecyclerView recyclerView = mView.findViewById(R.id.notes);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        // The lambda reads mCallbacks, mAdapter and mFilter when a row is clicked, so callbacks
        // set after the view is created still take effect.
        mAdapter = new NoteListAdapter(activity, (v, position) -> {
            if (mCallbacks != null) {
                NoteDao noteDao = mAdapter.getItem(position);
                // Only SMART_NOTEBOOK and SMART_JOINED count as smart. Any other filter, including
                // null, passes false.
                boolean isSmartNoteBook = (mFilter == Filter.SMART_NOTEBOOK || mFilter == Filter.SMART_JOINED);
                mCallbacks.onNoteSelected(mNotebookId, isSmartNoteBook, noteDao);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This relies on mView from onCreateView, whose adapter was already wired in
        // onViewCreated.
        setContentView(mView);
        setEmptyImage(R.drawable.bgicon_nodata1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses loader 400 if it still exists and otherwise calls onCreateLoader.
        // Because onPause destroys it, each resume builds a fresh loader with the current fields.
        LoaderManager.getInstance(this).initLoader(400, null, this);
    }

    @Override
    public void onPause() {
        // Destroying the loader resets it through onLoaderReset, which clears the adapter.
        LoaderManager.getInstance(this).destroyLoader(400);
        super.onPause();
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    @NonNull
    @Override
    public Loader<List<NoteDao>> onCreateLoader(int id, @Nullable Bundle args) {
        switch (id) {
            case 400: {
                GenerateNotesLoader loader = new GenerateNotesLoader(requireActivity());
                // A null or empty notebook id selects UID mode. A fragment built with an empty id
                // therefore lists notes for mUID, which is -1 if no owner was given.
                if (!TextUtils.isEmpty(mNotebookId)) {
                    // get notes from notebook
                    loader.setNotebookId(mNotebookId);
                } else {
                    // get notes from UID
                    loader.setUID(mUID);
                }
                loader.setFilter(mFilter);
                return loader;
            }
            default: {
                // Only id 400 is ever requested by this fragment.
                throw new IllegalArgumentException("An invalid Loader id was passed in.");
            }
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<NoteDao>> loader, List<NoteDao> noteDaos) {
        mAdapter.setItems(noteDaos);
        // The empty state is read from the adapter after setItems, so it follows the list that was
        // just delivered.
        setContentEmpty(mAdapter.getItemCount() == 0);
        setContentShown(true);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<NoteDao>> loader) {
        // The clear is posted to a Handler on the calling thread's Looper, so it runs after the
        // current loader callback returns rather than inside it.
        new Handler().post(() -> mAdapter.clearItems());
    }

    public interface Callbacks {
        void onNoteSelected(String notebookId, boolean isSmartNotebook, NoteDao noteDao);
    }

    public static class NoteListAdapter extends RecyclerView.Adapter<NoteListAdapter.ViewHolder> {

        private final Context mContext;
        private final EventListener mEventListener;
        private List<NoteDao> mNoteDaos;

        public NoteListAdapter(Context context, EventListener listener) {
            mContext = context;
            mEventListener = listener;
            mNoteDaos = new ArrayList<>();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_note, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return mNoteDaos.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            NoteDao noteDao = getItem(position);
            // Info
            int sortType = mContext.getSharedPreferences("pref_sort", Context.MODE_PRIVATE).getInt("sort_type", Common.NOTE_SORT_BY_MTIME);
            // Only NOTE_SORT_BY_MTIME shows the modification time. Any other stored sort type,
            // such as name or creation time, shows the creation time.
            switch (sortType) {
                case Common.NOTE_SORT_BY_MTIME: {
                    // Stored times are in seconds and are scaled to milliseconds for DateUtils.
                    // For example, 1000 s becomes 1,000,000 ms. The L suffix keeps the
                    // multiplication in long arithmetic.
                    long mtime = noteDao.getMtime() * 1000L;
                    String dateTimeString = DateUtils.getDateTimeString(mContext, mtime);
                    holder.infoView.setText(dateTimeString);
                    break;
                }
                default: {
                    long ctime = noteDao.getCtime() * 1000L;
                    String dateTimeString = DateUtils.getDateTimeString(mContext, ctime);
                    holder.infoView.setText(dateTimeString);
                    break;
                }
            }

            // Icon
            long uid = noteDao.getUID();
            AclVo aclVo = noteDao.getAclVo();
            // Ownership is checked first, so a note owned by another user shows the joined icon
            // even when its ACL is enabled.
            if (uid != NetUtils.getLinkedUID(mContext)) {
                // joined note
                holder.iconView.setImageResource(R.drawable.icon_note_joined);
            } else if (aclVo != null && aclVo.isEnabled()) {
                HashMap<Long, AclVo.DSMUserVo> dsmUserMap = aclVo.getDSMUser();
                HashMap<Long, AclVo.DSMGroupVo> dsmGroupMap = aclVo.getDSMGroup();
                // A public entry alone makes a note shared. Without one, the note counts as shared
                // only if the user map or the group map is non-empty, so an enabled ACL with
                // neither map shows the plain icon.
                if (aclVo.getPublic() != null) {
                    //shared note
                    holder.iconView.setImageResource(R.drawable.icon_note_share);
                } else if (CollectionUtils.isNullOrEmpty(dsmUserMap) && CollectionUtils.isNullOrEmpty(dsmGroupMap)) {
                    //loose note
                    holder.iconView.setImageResource(R.drawable.icon_note);
                } else {
                    //shared note
                    holder.iconView.setImageResource(R.drawable.icon_note_share);
                }
            } else {
                //loose note
                holder.iconView.setImageResource(R.drawable.icon_note);
            }

            // Title
            String title = noteDao.getTitle();
            holder.titleView.setText(title);

            // Encrypt & Attachment
            if (noteDao.isEncrypt()) {
                // Encrypted notes show the lock and hide the attachment mark whatever their
                // attachment count.
                holder.lockView.setVisibility(View.VISIBLE);
                holder.attachmentView.setVisibility(View.GONE);
            } else {
                holder.lockView.setVisibility(View.GONE);
                int count = noteDao.getAttachmentCount();
                // Rows are recycled, so both branches set every visibility explicitly instead of
                // relying on the inflated defaults.
                holder.attachmentView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }
        }

        public void setItems(List<NoteDao> items) {
            // The adapter keeps the loader's list reference itself. clearItems later empties that
            // same list object.
            mNoteDaos = items;
            notifyDataSetChanged();
        }

        public void clearItems() {
            mNoteDaos.clear();
            notifyDataSetChanged();
        }

        /**
         * There is no bounds check here; callers pass positions taken from the layout.
         */
        private NoteDao getItem(int position) {
            return mNoteDaos.get(position);
        }

        public interface EventListener {
            void onItemClick(View v, int position);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView iconView;
            public ImageView lockView;
            public TextView titleView;
            public TextView infoView;
            public ImageView attachmentView;
            public ImageView optionView;

            public ViewHolder(View itemView) {
                super(itemView);

                iconView = itemView.findViewById(R.id.icon);
                lockView = itemView.findViewById(R.id.lock);
                titleView = itemView.findViewById(R.id.title);
                infoView = itemView.findViewById(R.id.info);
                attachmentView = itemView.findViewById(R.id.attachment);

                optionView = itemView.findViewById(R.id.options);
                // The options button is hidden in this list. The null check covers layouts that
                // lack it.
                if (optionView != null) optionView.setVisibility(View.GONE);

                itemView.setOnClickListener(v -> {
                    // The position is read at click time with getLayoutPosition, so it reflects
                    // the row's current place in the list.
                    if (mEventListener != null) mEventListener.onItemClick(itemView, getLayoutPosition());
                });
            }
        }

    }
}
