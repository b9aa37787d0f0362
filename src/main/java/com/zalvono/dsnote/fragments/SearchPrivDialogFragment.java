/*
 * Lets the user search users or groups by typed text, lists the matching share-privilege entries
 * under section headers, and passes the permission picked for one of them to the host. Typed text
 * goes through FetchDSMUserHandler, which waits 300 ms and keeps only the newest query, then calls
 * fetchDSMUser. That method aborts any unfinished FetchSharePrivTask and starts a new one; its
 * results replace the adapter's items, and its errors go to handlerError. Tapping an entry opens
 * SharePrivDialogFragment with this fragment as its target. Its onPermSelected passes the choice
 * to mCallbacks, which onAttach took from the target fragment or else from the host context, and
 * then closes this dialog.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.CertificateManageActivity;
import com.zalvono.dsnote.daos.SharePrivDao;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.exceptions.ErrorCodeException;
import com.zalvono.dsnote.exceptions.HttpConnectException;
import com.zalvono.dsnote.tasks.FetchSharePrivTask;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.sylibx.sycertificatemanager.util.CertificateUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

/**
 * Implements SharePrivDialogFragment.Callbacks so the permission dialog it opens can report back
 * to it.
 */
public class SearchPrivDialogFragment extends DialogFragment implements SharePrivDialogFragment.Callbacks {
    public static final String TAG = "SearchPrivDialogFragment";

    public static SearchPrivDialogFragment newInstance() {
        return new SearchPrivDialogFragment();
    }

    /**
     * Receives the chosen entry's name, its type and the permission the user confirmed.
     */
    public interface Callbacks {
        void onSharePrivSelected(String name, int type, int perm);
    }

    private Callbacks   mCallbacks;
    private SharePrivAdapter mAdapter;
    private Activity    mActivity;
    private FetchDSMUserHandler mHandler;
    private FetchSharePrivTask mFetchSharePrivTask;
    /**
     * Non-null only while an error dialog is showing, so at most one is shown at a time; its own
     * dismiss listener sets it back to null.
     */
    private ErrMsg      mErrMsgDialog = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the context is not an Activity; the fetch task and
        // the error dialog are built from it.
        this.mActivity = (Activity) context;

        // A target fragment, when set, takes precedence over the host context; if the chosen one
        // lacks Callbacks, attaching throws ClassCastException.
        Fragment parentFragment = getTargetFragment();
        if (parentFragment != null) {
            if (parentFragment instanceof Callbacks) {
                mCallbacks = (Callbacks) parentFragment;
            } else {
                throw new ClassCastException(parentFragment.toString() + " must implement " + TAG + ".Callbacks");
            }
        } else {
            if (context instanceof Callbacks) {
                mCallbacks = (Callbacks) context;
            } else {
                throw new ClassCastException(context.toString() + " must implement " + TAG + ".Callbacks");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);

        // The no-argument Handler binds to the looper of the thread running onCreate, so queued
        // fetches start from that thread.
        mHandler = new FetchDSMUserHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_dialog_search_priv, container, false);

        Toolbar toolbar = parent.findViewById(R.id.toolbar);
        SearchView searchView = parent.findViewById(R.id.search);

        // Sends a back key down/up pair, so the navigation icon closes the dialog the same way the
        // hardware back key does.
        toolbar.setNavigationOnClickListener(v -> {
            View view = v.getRootView();
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        // If supportApi returns true for this API name, the hint reads "user or group"; otherwise
        // it names users only.
        boolean isSupportApi = NetUtils.supportApi(mActivity, "SYNO.NoteStation.Share.Priv", 2);
        searchView.setQueryHint(isSupportApi ? getString(R.string.user_or_group) : getString(R.string.dsm_user));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                Message msg = Message.obtain();
                msg.what = FetchDSMUserHandler.FETCH_SHARE_PRIV;
                msg.obj = newText;
                // Sent with a 300 ms delay. Each new text replaces the one still queued, so only
                // the text typed last before a 300 ms pause is fetched.
                mHandler.sendMessageDelayed(msg, 300);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                Message msg = Message.obtain();
                msg.what = FetchDSMUserHandler.FETCH_SHARE_PRIV;
                msg.obj = newText;
                mHandler.sendMessageDelayed(msg, 300);
                return true;
            }
        });
        // Empties the list; returning true tells SearchView to skip its default close handling.
        searchView.setOnCloseListener(() -> {
            if (mAdapter != null) {
                mAdapter.clearItems();
            }
            return true;
        });
        // Opens the search field expanded with no tap needed.
        searchView.setIconified(false);

        RecyclerView recyclerView = parent.findViewById(R.id.recycler_view);
        mAdapter = new SharePrivAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(mAdapter);

        return parent;
    }

    @Override
    public void onDestroyView() {
        // A retained dialog's dismiss listener would close the fragment when its view is torn down
        // on rotation, so it is cleared first.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the handler, task and adapter across configuration changes.
        setRetainInstance(true);
    }

    /**
     * Replaces the listener set in onAttach.
     */
    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    private void fetchDSMUser(String query) {
        // An empty query does nothing and leaves the old results: after typing "ab" and clearing
        // the field, the "ab" results stay listed.
        if (TextUtils.isEmpty(query)) return;

        // Only one fetch runs at a time; an unfinished earlier one is aborted before the field is
        // overwritten.
        if (mFetchSharePrivTask != null && !mFetchSharePrivTask.isComplete()) {
            mFetchSharePrivTask.abort();
        }
        mFetchSharePrivTask = new FetchSharePrivTask(mActivity);
        mFetchSharePrivTask.setQuery(query);
        mFetchSharePrivTask.setOnGenericExceptionListener(e -> {
            // The task can finish after this fragment is detached, so both listeners return early
            // when isAdded is false.
            if (!isAdded()) return;
            handlerError(e);
        });
        mFetchSharePrivTask.setOnCompleteListener(sharePrivDaos -> {
            if (!isAdded()) return;

            // A null result leaves the current list as it is.
            if (sharePrivDaos != null && mAdapter != null) {
                mAdapter.setItems(sharePrivDaos);
            }
        });
        // Runs on the shared thread pool instead of the default serial AsyncTask executor.
        mFetchSharePrivTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void handlerError(Exception e) {
        // TLS failures go to the certificate handler with the configured server address; every
        // other error shows a message dialog.
        if (e instanceof SSLException) {
            CertificateUtil.INSTANCE.handleCertificateError(NetUtils.getAddress(requireContext()), e, requireActivity(), null, null, CertificateManageActivity.class);
        } else if (mErrMsgDialog == null) {
            // Checks again inside the lock, so a second error cannot open a second dialog; errors
            // that arrive while one is showing are dropped.
            synchronized (this) {
                if (mErrMsgDialog == null) {
                    int messageResId;
                    // Uses the error code's own message when there is one; otherwise
                    // HttpConnectException maps the exception to a message.
                    if (e instanceof ErrorCodeException) {
                        messageResId = ((ErrorCodeException) e).getCode().getResId();
                    } else {
                        messageResId = HttpConnectException.getResId(e);
                    }
                    mErrMsgDialog = new ErrMsg(mActivity)
                            .setTitle(R.string.share)
                            .setMessage(messageResId)
                            .setPositiveButton(R.string.str_ok, null)
                            .setOnDismissListener(dialog -> {
                                // Clearing the field lets the next error open a new dialog.
                                mErrMsgDialog.dismiss();
                                mErrMsgDialog = null;
                            });
                    mErrMsgDialog.show();
                }
            }
        }
    }

    /**************************************
     * components
     **************************************/

    @Override
    public void onPermSelected(String name, int type, int perm) {
        // Passes the choice on and then closes this search dialog too, so both dialogs end up
        // closed.
        if (mCallbacks != null) {
            mCallbacks.onSharePrivSelected(name, type, perm);
        }
        dismiss();
    }

    /**
     * Header rows and entry rows share one list; each item's type is also its view type.
     */
    private class SharePrivAdapter extends RecyclerView.Adapter<SharePrivAdapter.ViewHolder> {

        private List<SharePrivDao> items = new ArrayList<>();

        public SharePrivAdapter() {
            super();
        }

        public void setItems(List<SharePrivDao> items) {
            // Keeps the caller's list itself; clearItems later empties that same list.
            this.items = items;
            notifyDataSetChanged();
        }

        public void clearItems() {
            items.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getType();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view;
            // Entry rows use the share-priv row layout; the two header types use the header
            // layout.
            if (viewType != SharePrivDao.TYPE_USER_HD && viewType != SharePrivDao.TYPE_GROUP_HD) {
                view = inflater.inflate(R.layout.item_share_priv, parent, false);
            } else { // viewType 2 or 3: section header
                view = inflater.inflate(R.layout.item_todo_by_due_time_hd, parent, false);
            }
            // The tag carries the view type into the ViewHolder constructor, which reads it back.
            view.setTag(viewType);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Entry rows show the item's name; header rows show a fixed label for their section.
            switch (holder.viewType) {
                case SharePrivDao.TYPE_USER:
                case SharePrivDao.TYPE_GROUP: {
                    SharePrivDao sharePrivDao = items.get(position);
                    holder.titleView.setText(sharePrivDao.getName());
                    break;
                }
                case SharePrivDao.TYPE_USER_HD: {
                    holder.headTitleView.setText(R.string.dsm_user);
                    break;
                }
                case SharePrivDao.TYPE_GROUP_HD: {
                    holder.headTitleView.setText(R.string.group);
                    break;
                }
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView headTitleView;
            public TextView titleView;
            public int viewType;

            public ViewHolder(View itemView) {
                super(itemView);

                // Each layout holds only one of these ids, so the other field stays null.
                headTitleView = itemView.findViewById(R.id.head_title);
                titleView = itemView.findViewById(R.id.title);
                viewType = (int) itemView.getTag();
                // Only rows that have a title view get a click listener, so header rows are never
                // clickable.
                if (titleView != null) {
                    titleView.setOnClickListener(v -> {
                        // Reads the position when the click happens, so it stays right after the
                        // list changes.
                        SharePrivDao sharePrivDao = items.get(getLayoutPosition());
                        if (sharePrivDao.getType() != SharePrivDao.TYPE_GROUP_HD
                                && sharePrivDao.getType() != SharePrivDao.TYPE_USER_HD) {
                            // Uses the two-argument overload, so the permission dialog opens with
                            // permission 0.
                            SharePrivDialogFragment fragment = SharePrivDialogFragment.newInstance(titleView.getText().toString(),
                                                                            viewType);
                            // The target makes the child's onAttach pick this fragment as its
                            // Callbacks; request code 100 is not read here.
                            fragment.setTargetFragment(SearchPrivDialogFragment.this, 100);
                            fragment.show(requireFragmentManager(), SharePrivDialogFragment.TAG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a closed fragment
     * in memory.
     */
    private static class FetchDSMUserHandler extends Handler {

        public static final int FETCH_SHARE_PRIV = 1;
        private final WeakReference<SearchPrivDialogFragment> mFragment;

        public FetchDSMUserHandler(SearchPrivDialogFragment fragment) {
            super();

            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            // Every send passes through here. A message still pending is dropped for the new one.
            removeMessages(FETCH_SHARE_PRIV);
            return super.sendMessageAtTime(msg, uptimeMillis);
        }

        @Override
        public void handleMessage(Message msg) {
            SearchPrivDialogFragment fragment = mFragment.get();
            // Once the fragment has been collected, pending queries are dropped.
            if (fragment == null) return;

            switch (msg.what) {
                case FETCH_SHARE_PRIV: {
                    fragment.fetchDSMUser((String) msg.obj);
                    break;
                }
            }
        }
    }
}
