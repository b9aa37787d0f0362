/*
 * Lists the DSM users who share a notebook, smart notebook or note, and lets the user edit that
 * list. The share type and object id passed to newInstance choose which object is used. On each
 * resume the object is fetched, and the DSM user map in its ACL is copied into a sorted list
 * adapter. Each username is also recorded with its uid in mOrigSet. Rows change through a
 * permission dialog, a per-row delete button or addUserPerm. Pressing OK sends one update task
 * with every listed user plus the loaded users that are no longer listed; after a successful
 * update the object is fetched again and the enclosing share dialog is dismissed when that fetch
 * finishes.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.devspark.progressfragment.ProgressFragment;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.exceptions.ErrorCodeException;
import com.zalvono.dsnote.exceptions.HttpConnectException;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.tasks.FetchNoteTask;
import com.zalvono.dsnote.tasks.FetchNotebookTask;
import com.zalvono.dsnote.tasks.FetchSmartNotebookTask;
import com.zalvono.dsnote.tasks.UpdateDSMUserPermTask;
import com.zalvono.dsnote.vos.api.AclVo;
import com.zalvono.dsnote.vos.api.NoteVo;
import com.zalvono.dsnote.vos.api.NotebookVo;
import com.zalvono.dsnote.vos.api.SmartVo;
import com.zalvono.lib.net.NetworkTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends ProgressFragment so the screen can switch between a progress indicator, the user list
 * and an empty image while requests are pending.
 */
public class ShareToDSMUserFragment extends ProgressFragment {
    public static final String TAG = ShareToDSMUserFragment.class.getSimpleName();

    /**
     * Bundle keys that carry the share type and object id from newInstance to onCreate; fragment
     * arguments are kept when the system re-creates the fragment.
     */
    private static final String ARG_TYPE = "type";
    private static final String ARG_OBJID = "objId";

    /**
     * Set in onAttach. It is the context for the adapter, tasks and error dialogs, and is cast to
     * AppCompatActivity when the share dialog is closed.
     */
    private Activity mActivity;
    private ListView mListView;
    private Button mOk;
    /**
     * The inflated list layout. It is kept from onCreateView until onActivityCreated hands it to
     * setContentView.
     */
    private View mView;

    /**
     * Each fetch field holds at most one task: starting a new fetch, or pausing, aborts the
     * previous one if it has not completed. The same field serves both the first load and the
     * refetch after an update.
     */
    private FetchNotebookTask mFetchNotebookTask;
    private FetchSmartNotebookTask mFetchSmartNotebookTask;
    private FetchNoteTask mFetchNoteTask;
    /**
     * Aborted only in onDestroyView, not in onPause, so an update sent just before the fragment
     * pauses keeps running.
     */
    private UpdateDSMUserPermTask mUpdatePermTask;

    private DSMUserListAdapter mAdapter;

    /**
     * Compared with Common.SHARE_NOTEBOOK, SHARE_NOTE and SHARE_SMART_NOTEBOOK. It picks both the
     * fetch in onResume and the refetch after an update; any other value starts neither.
     */
    private int mType;
    private String mObjId;
    /**
     * Username to uid for every user read from a fetched ACL. Only the fetch callbacks write it.
     * The list rows keep no uid, so the OK handler looks uids up here when it builds the delete
     * list.
     */
    private HashMap<String, Long> mOrigSet = new HashMap<>();

    /**
     * The only place the arguments are set; onCreate reads both keys back.
     */
    public static ShareToDSMUserFragment newInstance(int type, String objId) {
        ShareToDSMUserFragment f = new ShareToDSMUserFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putString(ARG_OBJID, objId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Relies on the fragment having been built by newInstance; without arguments getArguments
        // returns null and this line throws.
        mType = args.getInt(ARG_TYPE);
        mObjId = args.getString(ARG_OBJID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated but not returned; onActivityCreated places it into the progress layout.
        mView = inflater.inflate(R.layout.fragment_share_to_dsm_user, container, false);
        mListView = (ListView) mView.findViewById(R.id.lv_users);
        // mActivity is already set here because onAttach runs before onCreateView in the fragment
        // lifecycle.
        mAdapter = new DSMUserListAdapter(mActivity);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Opens the permission dialog preset with the tapped row's user and permission.
                // The choice comes back through the callback below and replaces that row.
                Pair<String, Common.Perm> pair = mAdapter.getItem(position);
                final String username = pair.first;
                Common.Perm perm = pair.second;
                DSMUserPrivDialogFragment f = DSMUserPrivDialogFragment.newInstance(username, perm);
                f.setCallbacks(new DSMUserPrivDialogFragment.Callbacks() {
                    @Override
                    public void onPermissionSelected(String username, Common.Perm perm) {
                        // set removes the old pair and adds a new one, so the row keeps its sorted
                        // place and the list is redrawn with the new permission.
                        mAdapter.set(username, perm);
                        mAdapter.notifyDataSetChanged();
                    }
                });
                f.show(getFragmentManager(), DSMUserPrivDialogFragment.TAG);
            }
        });
        mListView.setAdapter(mAdapter);
        mOk = (Button) mView.findViewById(R.id.ok);
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the adapter's backing list, so every user shown at the moment of the tap
                // is sent as an update item, including unchanged ones.
                List<Pair<String, Common.Perm>> items = mAdapter.getItems();
                // An update still in flight from an earlier tap is aborted, so only the latest
                // request reports back.
                if (mUpdatePermTask != null && !mUpdatePermTask.isComplete()) {
                    mUpdatePermTask.abort();
                }
                mUpdatePermTask = new UpdateDSMUserPermTask(mActivity);
                mUpdatePermTask.setType(mType);
                mUpdatePermTask.setObjId(mObjId);
                // The flag is false exactly when no user is listed, for example after every row
                // was deleted.
                mUpdatePermTask.setEnbl(!items.isEmpty());
                mUpdatePermTask.setUpdateItems(items);

                // users that were shared before but are no longer listed get deleted
                HashMap<String, Long> remaining = new HashMap<>(mOrigSet);
                // Example: mOrigSet {alice=12, bob=34} and rows alice(RW) and carol(RO) leave
                // remaining {bob=34}. That gives a deleteList of [(bob, 34)], while carol is sent
                // only as an update item.
                for (Pair<String, Common.Perm> item : items) {
                    String username = item.first;
                    // This removes entries from a copy, so mOrigSet keeps every user loaded from
                    // the server. If the request fails and the user presses OK again, the list is
                    // compared against all of them again.
                    remaining.remove(username);
                }
                List<Pair<String, Long>> deleteList = new ArrayList<>();

                // Entries come from a HashMap, so the order of the delete items is not defined.
                for (Map.Entry<String, Long> entry : remaining.entrySet()) {
                    String username = entry.getKey();
                    long uid = entry.getValue();
                    deleteList.add(new Pair<>(username, uid));
                }
                mUpdatePermTask.setDeleteItems(deleteList);

                // Update failures are shown to the user here and are not passed to Callbacks,
                // unlike fetch failures.
                mUpdatePermTask.setOnGenericExceptionListener(
                        new NetworkTask.OnExceptionListener() {
                            @Override
                            public void onException(Exception e) {
                                // Brings the list back from the progress state set after the task
                                // was started, so the user can change it and press OK again.
                                setContentShown(true);
                                int resId;
                                // A server error code supplies its own message resource; any other
                                // exception is mapped to a connection message by
                                // HttpConnectException.
                                if (e instanceof ErrorCodeException) {
                                    ApiRequest.ErrorCode code;
                                    code = ((ErrorCodeException) e).getCode();
                                    resId = code.getResId();
                                } else {
                                    resId = HttpConnectException.getResId(e);
                                }
                                new ErrMsg(mActivity)
                                        .setTitle(R.string.share_to_dsm_user)
                                        .setMessage(resId)
                                        .setPositiveButton(R.string.str_ok, null)
                                        .show();
                            }
                        });
                mUpdatePermTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Void result) {
                        // On success the object is fetched again; the matching update method
                        // closes the share dialog when that fetch finishes.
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
                    }
                });
                // Runs on AsyncTask's thread pool; the progress view below hides the list while
                // the update is pending.
                mUpdatePermTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                setContentShown(false);
            }
        });
        // Returns the progress shell from ProgressFragment's layout. The real list is placed into
        // it by setContentView in onActivityCreated.
        return inflater.inflate(R.layout.fragment_share_progress, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must follow super.onActivityCreated, which looks up the progress and content containers
        // in the returned layout.
        setContentView(mView);
        setEmptyImage(R.drawable.bgicon_nodata2);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ACL is fetched on every resume. add skips names already listed, so permission edits
        // made to listed rows survive a pause and resume.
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
        // Only the fetch tasks are stopped on pause; their listeners would otherwise change the
        // list while the fragment is not in the foreground.
        if (mFetchNotebookTask != null && !mFetchNotebookTask.isComplete()) {
            mFetchNotebookTask.abort();
        }
        if (mFetchNoteTask != null && !mFetchNoteTask.isComplete()) {
            mFetchNoteTask.abort();
        }
        if (mFetchSmartNotebookTask != null && !mFetchSmartNotebookTask.isComplete()) {
            mFetchSmartNotebookTask.abort();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The update task is tied to the view's lifetime, because its listeners show the content
        // and error dialogs.
        if (mUpdatePermTask != null && !mUpdatePermTask.isComplete()) {
            mUpdatePermTask.abort();
        }
        super.onDestroyView();
    }

    /**
     * Loads the notebook and copies its ACL's DSM user map into the adapter and mOrigSet. A null
     * result, data, ACL or user map, or an empty map, shows the empty image instead of the list.
     */
    private void fetchNotebookACL() {
        if (mFetchNotebookTask != null && !mFetchNotebookTask.isComplete()) {
            mFetchNotebookTask.abort();
        }

        mFetchNotebookTask = new FetchNotebookTask(mActivity);
        mFetchNotebookTask.setNotebookId(mObjId);
        mFetchNotebookTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                // Reports the failure to the host through Callbacks, then swaps the progress view
                // for the empty state.
                dismiss(e);
                setContentShown(true);
                setContentEmpty(true);
            }
        });

        mFetchNotebookTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<NotebookVo>() {
            @Override
            public void onComplete(NotebookVo notebookVo) {
                // The content is shown first in every branch, so the progress indicator never
                // stays up after a response.
                setContentShown(true);
                if (notebookVo == null) {
                    setContentEmpty(true);
                } else {
                    NotebookVo.NotebookDataVo dataVo = notebookVo.getData();
                    if (dataVo == null) {
                        setContentEmpty(true);
                    } else {
                        AclVo aclVo = dataVo.getAcl();
                        if (aclVo == null) {
                            setContentEmpty(true);
                        } else {
                            HashMap<Long, AclVo.DSMUserVo> users = aclVo.getDSMUser();
                            if (users == null) {
                                setContentEmpty(true);
                            } else if (users.size() == 0) {
                                setContentEmpty(true);
                            } else {
                                // The map key is the uid and the value carries name and
                                // permission. The row keeps only name and permission, and the uid
                                // goes to mOrigSet. If a name is already listed, add skips it but
                                // mOrigSet.put still records its uid.
                                for (Map.Entry<Long, AclVo.DSMUserVo> entry : users.entrySet()) {
                                    long uid = entry.getKey();
                                    AclVo.DSMUserVo publicVo = entry.getValue();
                                    String username = publicVo.getName();
                                    Common.Perm perm = Common.Perm.fromString(publicVo.getPerm());
                                    Pair<String, Common.Perm> pair = new Pair<>(username, perm);
                                    mAdapter.add(pair);
                                    mOrigSet.put(username, uid);
                                }
                                // add changes the backing list without notifying, so the view is
                                // refreshed once after the whole loop.
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        });
        mFetchNotebookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same steps as fetchNotebookACL, but the ACL is read from the smart notebook's data object.
     */
    private void fetchSmartNotebookACL() {
        if (mFetchSmartNotebookTask != null && !mFetchSmartNotebookTask.isComplete()) {
            mFetchSmartNotebookTask.abort();
        }

        mFetchSmartNotebookTask = new FetchSmartNotebookTask(mActivity);
        mFetchSmartNotebookTask.setNotebookId(mObjId);
        mFetchSmartNotebookTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                dismiss(e);
                setContentShown(true);
                setContentEmpty(true);
            }
        });
        mFetchSmartNotebookTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<SmartVo>() {
            @Override
            public void onComplete(SmartVo smartVo) {
                setContentShown(true);
                if (smartVo == null) {
                    setContentEmpty(true);
                } else {
                    SmartVo.SmartDataVo dataVo = smartVo.getData();
                    if (dataVo == null) {
                        setContentEmpty(true);
                    } else {
                        AclVo aclVo = dataVo.getAcl();
                        if (aclVo == null) {
                            setContentEmpty(true);
                        } else {
                            HashMap<Long, AclVo.DSMUserVo> users = aclVo.getDSMUser();
                            if (users == null) {
                                setContentEmpty(true);
                            } else if (users.size() == 0) {
                                setContentEmpty(true);
                            } else {
                                for (Map.Entry<Long, AclVo.DSMUserVo> entry : users.entrySet()) {
                                    long uid = entry.getKey();
                                    AclVo.DSMUserVo publicVo = entry.getValue();
                                    String username = publicVo.getName();
                                    Common.Perm perm = Common.Perm.fromString(publicVo.getPerm());
                                    Pair<String, Common.Perm> pair = new Pair<>(username, perm);
                                    mAdapter.add(pair);
                                    mOrigSet.put(username, uid);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        });
        mFetchSmartNotebookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same steps for a note, except that an empty user map is not handled separately: the loop
     * adds nothing and the empty state is left as it was.
     */
    private void fetchNoteACL() {
        if (mFetchNoteTask != null && !mFetchNoteTask.isComplete()) {
            mFetchNoteTask.abort();
        }

        mFetchNoteTask = new FetchNoteTask(mActivity);
        mFetchNoteTask.setNoteId(mObjId);
        mFetchNoteTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                dismiss(e);
                setContentShown(true);
                setContentEmpty(true);
            }
        });
        mFetchNoteTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<NoteVo>() {
            @Override
            public void onComplete(NoteVo noteVo) {
                setContentShown(true);
                if (noteVo == null) {
                    setContentEmpty(true);
                } else {
                    NoteVo.NoteDataVo dataVo = noteVo.getData();
                    if (dataVo == null) {
                        setContentEmpty(true);
                    } else {
                        AclVo aclVo = dataVo.getAcl();
                        if (aclVo == null) {
                            setContentEmpty(true);
                        } else {
                            HashMap<Long, AclVo.DSMUserVo> users = aclVo.getDSMUser();
                            if (users == null) {
                                setContentEmpty(true);
                            } else {
                                for (Map.Entry<Long, AclVo.DSMUserVo> entry : users.entrySet()) {
                                    long uid = entry.getKey();
                                    AclVo.DSMUserVo publicVo = entry.getValue();
                                    String username = publicVo.getName();
                                    Common.Perm perm = Common.Perm.fromString(publicVo.getPerm());
                                    Pair<String, Common.Perm> pair = new Pair<>(username, perm);
                                    mAdapter.add(pair);
                                    mOrigSet.put(username, uid);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        });
        mFetchNoteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the notebook again after a successful update. Its result and errors are ignored
     * here; only the finish listener acts, closing the share dialog.
     */
    private void updateNotebookACL() {
        if (mFetchNotebookTask != null && !mFetchNotebookTask.isComplete()) {
            mFetchNotebookTask.abort();
        }

        mFetchNotebookTask = new FetchNotebookTask(mActivity);
        mFetchNotebookTask.setNotebookId(mObjId);
        mFetchNotebookTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {}
        });
        mFetchNotebookTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<NotebookVo>() {
            @Override
            public void onComplete(NotebookVo notebookVo) {}
        });
        mFetchNotebookTask.setOnFinishListener(new NetworkTask.OnFinishListener() {
            @Override
            public void onFinish() {
                // Requires the host activity to be an AppCompatActivity; any other Activity type
                // makes this cast throw.
                FragmentManager fm = ((AppCompatActivity) mActivity).getSupportFragmentManager();
                Fragment f = fm.findFragmentByTag(ShareDialogFragment.TAG);
                // The dialog is found by its tag in the activity's support fragment manager; if
                // none is found, nothing is dismissed.
                if (f != null) {
                    ((ShareDialogFragment) f).dismiss();
                }
            }
        });
        mFetchNotebookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Refetch after an update of a smart notebook; as with notebooks, only the finish listener
     * does anything.
     */
    private void updateSmartNotebookACL() {
        if (mFetchSmartNotebookTask != null && !mFetchSmartNotebookTask.isComplete()) {
            mFetchSmartNotebookTask.abort();
        }

        mFetchSmartNotebookTask = new FetchSmartNotebookTask(mActivity);
        mFetchSmartNotebookTask.setNotebookId(mObjId);
        mFetchSmartNotebookTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {}
        });
        mFetchSmartNotebookTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<SmartVo>() {
            @Override
            public void onComplete(SmartVo smartVo) {}
        });
        mFetchSmartNotebookTask.setOnFinishListener(new NetworkTask.OnFinishListener() {
            @Override
            public void onFinish() {
                FragmentManager fm = ((AppCompatActivity) mActivity).getSupportFragmentManager();
                Fragment f = fm.findFragmentByTag(ShareDialogFragment.TAG);
                if (f != null) {
                    ((ShareDialogFragment) f).dismiss();
                }
            }
        });
        mFetchSmartNotebookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Refetch after an update of a note; as with notebooks, only the finish listener does
     * anything.
     */
    private void updateNoteACL() {
        if (mFetchNoteTask != null && !mFetchNoteTask.isComplete()) {
            mFetchNoteTask.abort();
        }

        mFetchNoteTask = new FetchNoteTask(mActivity);
        mFetchNoteTask.setNoteId(mObjId);
        mFetchNoteTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {}
        });
        mFetchNoteTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<NoteVo>() {
            @Override
            public void onComplete(NoteVo noteVo) {}
        });
        mFetchNoteTask.setOnFinishListener(new NetworkTask.OnFinishListener() {
            @Override
            public void onFinish() {
                FragmentManager fm = ((AppCompatActivity) mActivity).getSupportFragmentManager();
                Fragment f = fm.findFragmentByTag(ShareDialogFragment.TAG);
                if (f != null) {
                    ((ShareDialogFragment) f).dismiss();
                }
            }
        });
        mFetchNoteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Adds a row from outside the fragment. Before onCreateView has built the adapter the call is
     * dropped. A username already listed keeps its old permission, because add ignores duplicates.
     */
    public void addUserPerm(String username, Common.Perm perm) {
        Pair<String, Common.Perm> pair = new Pair<>(username, perm);
        if (mAdapter != null) {
            mAdapter.add(pair);
            mAdapter.notifyDataSetChanged();

            setContentEmpty(false);
            setContentShown(true);
        }
    }

    /**
     * Keeps rows as (username, permission) pairs, unique by exact username and sorted without
     * regard to case. It is an inner class so add can change the enclosing fragment's progress and
     * empty state.
     */
    private class DSMUserListAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<Pair<String, Common.Perm>> mItems;

        public DSMUserListAdapter(Context context) {
            mContext = context;
            mItems = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Pair<String, Common.Perm> getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the item click handler uses only the position.
            return 0;
        }

        /**
         * Returns the backing list itself, not a copy.
         */
        public ArrayList<Pair<String, Common.Perm>> getItems() {
            return mItems;
        }

        /**
         * Names are compared with equals, so "Bob" and "bob" become two rows, while sorting
         * ignores case. For example, adding "bob" to [Alice, Carol] gives [Alice, bob, Carol].
         */
        public void add(Pair<String, Common.Perm> pair) {
            for (Pair<String, Common.Perm> item : mItems) {
                if (item.first.equals(pair.first)) return;
            }
            mItems.add(pair);
            Collections.sort(mItems, new Comparator<Pair<String, Common.Perm>>() {
                @Override
                public int compare(Pair<String, Common.Perm> a, Pair<String, Common.Perm> b) {
                    return a.first.compareToIgnoreCase(b.first);
                }
            });
            // Any added row, whether loaded or entered, replaces the empty image with the list.
            setContentEmpty(false);
            setContentShown(true);
        }

        /**
         * Pairs cannot be changed in place, so a permission change removes the old pair and adds a
         * new one, which also puts it back in sorted order. An unknown username is simply added.
         */
        public void set(String username, Common.Perm perm) {
            remove(username);
            add(new Pair<>(username, perm));
        }

        /**
         * Stops at the first match; add keeps names unique, so there is at most one. A name that
         * is not listed is ignored.
         */
        public void remove(String username) {
            for (int i = 0; i < mItems.size(); i++) {
                Pair<String, Common.Perm> pair = mItems.get(i);
                if (pair.first.equals(username)) {
                    mItems.remove(i);
                    break;
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row and its ViewHolder when there is one, so the findViewById
            // lookups run only when a row is first inflated.
            LayoutInflater inflater = LayoutInflater.from(mContext);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_dsm_user_priv, parent, false);
                holder.username = (TextView) convertView.findViewById(R.id.title);
                holder.perm = (TextView) convertView.findViewById(R.id.info);
                holder.delete = (ImageView) convertView.findViewById(R.id.delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Pair<String, Common.Perm> pair = getItem(position);
            holder.username.setText(pair.first);
            // Only RO and RW set a label; any other value sets no text.
            switch (pair.second) {
                case RO:
                    holder.perm.setText(R.string.view);
                    break;
                case RW:
                    holder.perm.setText(R.string.modify);
                    break;
                default:
                    break;
            }
            // The listener is replaced on every bind, so a recycled row deletes the pair it now
            // shows, not the one it was first created for.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String username = pair.first;
                    // Only the local list changes here. The server is told when OK builds the
                    // delete list from mOrigSet.
                    remove(username);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        /**
         * Caches the three child views of a row, stored as the row view's tag.
         */
        private class ViewHolder {
            TextView username;
            TextView perm;
            ImageView delete;
        }
    }

    /**
     * Optional. When unset, the fetch errors passed to dismiss are dropped.
     */
    private Callbacks mCallbacks;

    /**
     * Used only by the first-load fetch error handlers; errors from the refetch after an update
     * never reach it.
     */
    private void dismiss(Exception e) {
        if (mCallbacks != null) {
            mCallbacks.onDismiss(e);
        }
    }

    /**
     * Lets the host react when loading the ACL fails; onDismiss receives the exception from the
     * fetch task.
     */
    public interface Callbacks {
        void onDismiss(Exception e);
    }

    /**
     * Can be called at any time; a fetch error reports to whichever listener is set when it
     * arrives.
     */
    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }
}
