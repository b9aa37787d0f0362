/*
 * A searchable list of DSM users. Every change or submission of the query text starts a
 * FetchDSMUserTask, and an unfinished earlier task is aborted first. When the task completes, its
 * names are adjusted for the current account, sorted without regard to case, and shown in the
 * list. Tapping a name opens DSMUserPrivDialogFragment. The permission picked there is forwarded
 * with the username to this fragment's Callbacks, and then this dialog closes as well.
 * setCallbacks must be called by the opener, and the instance is retained from onActivityCreated
 * onward.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.tasks.FetchDSMUserTask;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.lib.net.NetworkTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DSMUserSearchDialogFragment extends DialogFragment {

	public static final String TAG = DSMUserSearchDialogFragment.class.getSimpleName();

	public static DSMUserSearchDialogFragment newInstance() {
		return new DSMUserSearchDialogFragment();
	}

	public interface Callbacks {
		public void onUserSelected(String targetUsername, Common.Perm perm);
	}

	private Activity mActivity;

	private Toolbar mToolbar;
	private SearchView mSearchView;
	private ListView mListView;

	private ArrayAdapter<String> mAdapter;

	private FetchDSMUserTask mFetchDSMUserTask;

	private Callbacks mCallbacks;

	private View mView;

	public DSMUserSearchDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_dialog_dsm_users, container, false);
		mToolbar = (Toolbar) mView.findViewById(R.id.toolbar);
		mSearchView = (SearchView) mView.findViewById(R.id.search);

		// The toolbar's back arrow fakes a back key press, so closing follows the hardware key
		// path.
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View rootView = v.getRootView();
				rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK));
				rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_BACK));
			}
		});

		mSearchView.setQueryHint(getString(R.string.dsm_user_search_hint));
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				fetchDSMUser(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				fetchDSMUser(query);
				return true;
			}
		});
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Closing the search clears the list. The null check covers the adapter, which is
				// only assigned further down in this method.
				if (mAdapter != null) {
					mAdapter.clear();
					mAdapter.notifyDataSetChanged();
				}
				return true;
			}
		});
		// Expands the search field at once, so the user can type without tapping the icon first.
		mSearchView.setIconified(false);

		mListView = (ListView) mView.findViewById(R.id.lv_users);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the adapter, which holds the filtered and sorted list from
				// the last completed fetch.
				String username = mAdapter.getItem(position);
				DSMUserPrivDialogFragment fragment = DSMUserPrivDialogFragment
						.newInstance(username);
				fragment.setCallbacks(new DSMUserPrivDialogFragment.Callbacks() {
					@Override
					public void onPermissionSelected(String username, Common.Perm perm) {
						if (mCallbacks != null) {
							mCallbacks.onUserSelected(username, perm);
						}
						// Closes this search dialog after forwarding, while the permission dialog
						// closes itself from its own OK handler.
						dismiss();
					}
				});
				fragment.show(getFragmentManager(), DSMUserPrivDialogFragment.TAG);
			}
		});
		// mActivity comes from onAttach, which runs before onCreateView, so the adapter gets a
		// non-null context.
		mAdapter = new ArrayAdapter<String>(mActivity, R.layout.item_dsm_user);
		mListView.setAdapter(mAdapter);

		return mView;
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setOnDismissListener(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
	}

	public void setCallbacks(Callbacks callbacks) {
		mCallbacks = callbacks;
	}

	/**
	 * Starts a lookup for a non-empty query, and the adapter is filled only when the task
	 * completes. The field always ends up holding the task for the latest query.
	 */
	private void fetchDSMUser(final String query) {
		if (!TextUtils.isEmpty(query)) {
			if (mFetchDSMUserTask != null && !mFetchDSMUserTask.isComplete()) {
				mFetchDSMUserTask.abort();
			}
			mFetchDSMUserTask = new FetchDSMUserTask(mActivity);
			mFetchDSMUserTask.setQuery(query);
			mFetchDSMUserTask
					.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
						@Override
						public void onException(Exception e) {
						}
					});
			mFetchDSMUserTask
					.setOnCompleteListener(new NetworkTask.OnCompleteListener<List<String>>() {
						@Override
						public void onComplete(List<String> result) {
							// A null result leaves the current list untouched.
							if (result != null && mAdapter != null) {
								mAdapter.clear();
								final String account = NetUtils.getAccount(mActivity);
								// Adds "admin" when the signed-in account is not admin and the
								// lowercased query is a substring of "admin". For example, account
								// "bob" with query "Ad" becomes "ad", which matches, so "admin" is
								// added. The query "x" adds nothing.
								if (!account.equalsIgnoreCase("admin")
										&& "admin".contains(query.toLowerCase(Locale.ENGLISH))) {
									result.add("admin");
								}
								// Removes the signed-in account without regard to case, so account
								// "Bob" drops "bob" from the results.
								Iterator<String> iter = result.iterator();
								while (iter.hasNext()) {
									String user = iter.next();
									if (account.equalsIgnoreCase(user)) {
										iter.remove();
									}
								}
								// Sorts without regard to case, for example ["bob", "Alice",
								// "admin"] becomes ["admin", "Alice", "bob"].
								Collections.sort(result, new Comparator<String>() {
									@Override
									public int compare(String lhs, String rhs) {
										return lhs.compareToIgnoreCase(rhs);
									}
								});
								mAdapter.addAll(result);
								mAdapter.notifyDataSetChanged();
							}
						}
					});
			// Runs on AsyncTask's shared thread pool instead of the serial default executor.
			mFetchDSMUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

}
