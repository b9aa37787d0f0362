/*
 * Shows the tag tree in a list with progress and empty states, keeps the selected tag checked, and
 * lets the user rename a tag. The list comes from loader 500, which is created on resume,
 * destroyed on pause and forced to reload whenever content under the tags URI changes. Renaming
 * runs loader 503 for the tag and, when nested tags are supported, for each descendant, replacing
 * the old title prefix. The host activity must implement Callbacks to hear about selections.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.devspark.progressfragment.ProgressFragment;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.adapters.TagListAdapter;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.loaders.GenerateNoteTagsParentLoader;
import com.zalvono.dsnote.loaders.RenameTagLoader;
import com.zalvono.dsnote.models.TreeTag;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.LoaderUtil;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.sylib.util.IOUtils;

import java.util.List;

public class TagListFragment extends ProgressFragment implements LoaderManager.LoaderCallbacks<List<TreeTag>>, TagListAdapter.Callbacks, TagRenameFragment.Callbacks {
	public static final String TAG = TagListFragment.class.getSimpleName();
    /**
     * Bundle keys passed to RenameTagLoader through loader 503.
     */
    private static final String ARG_ORIG_TITLE = "origTitle";
    private static final String ARG_NEW_TITLE = "newTitle";
	private View mView;
	private ListView mListView;
	private TagListAdapter mAdapter;
	private Callbacks mCallbacks;
	private Activity mActivity;
	private ContentObserver mObserver;
	/**
	 * Tag id to keep checked, from the tagId argument or the last click; null checks nothing.
	 */
	private String mSelectedTagId;
    /**
     * Tag being renamed; only its id survives recreation, and onLoadFinished finds the TreeTag
     * again by that id.
     */
    private TreeTag mRenameTreeTag;
    private String mRenameTreeTagId;

	public static interface Callbacks {
		public void onTagSelected(String tagId);
	}

	public TagListFragment() {
		// Required empty public constructor
	}

	public static TagListFragment newInstance() {
		return new TagListFragment();
	}

    public static TagListFragment newInstance(String tagId) {
        TagListFragment fragment = new TagListFragment();
        Bundle args = new Bundle();
        args.putString("tagId", tagId);
        fragment.setArguments(args);
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
        Bundle args = getArguments();
        mSelectedTagId = (args != null) ? args.getString("tagId") : null;

        if (savedInstanceState != null) {
            mRenameTreeTagId = savedInstanceState.getString("renameTagId");
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_tags, container, false);

		mListView = (ListView)mView.findViewById(R.id.lv_tags);
		// A click records the selection before telling the host, so a later reload re-checks the
		// same row.
		mListView.setOnItemClickListener((parent, clickedView, position, id) -> {
            String tagId = mAdapter.getItem(position).getTag().getTagId();
            mSelectedTagId =  tagId;
            mCallbacks.onTagSelected(tagId);
            ((ListView) parent).setItemChecked(position, true);
        });
		mAdapter = new TagListAdapter(mActivity);
		mAdapter.setCallbacks(this);
		mListView.setAdapter(mAdapter);

        // Returns the progress container, not mView; onActivityCreated then sets mView as the
        // ProgressFragment content.
        return inflater.inflate(R.layout.fragment_progress_custom, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setContentView(mView);
        setEmptyImage(R.drawable.bgicon_nodata1);
    }

    @Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = (Activity)context;

		// The host must implement Callbacks; otherwise attaching fails with ClassCastException.
		if (!(context instanceof Callbacks )) {
			throw new ClassCastException(context.toString() +
					" must implement " + TAG + ".Callbacks");
		}
		mCallbacks = (Callbacks)context;

		// new Handler() binds to the looper of the thread attaching the fragment, so onChange runs
		// on that thread.
		mObserver = new ContentObserver(new Handler()){
            @Override
            public boolean deliverSelfNotifications() {
                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (isAdded()) {
                    // initLoader returns the existing loader 500 when there is one, and forceLoad
                    // makes it reload so the list shows the changed tags; nothing happens once the
                    // fragment is detached.
                    LoaderManager.getInstance(TagListFragment.this).initLoader(500, null, TagListFragment.this).forceLoad();
                }
            }
        };
		// Passing true also reports changes to URIs below the tags URI, such as a single tag's
		// path.
		mActivity.getContentResolver().registerContentObserver(NoteProvider.CONTENT_URI_TAGS, true, mObserver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the observer registered in onAttach.
		mActivity.getContentResolver().unregisterContentObserver(mObserver);
	}

	@Override
	public void onResume() {
		super.onResume();
        // Loader 500 is destroyed in onPause, so each resume creates it anew and reloads the list.
        LoaderManager.getInstance(this).initLoader(500, null, this);
	}

	@Override
	public void onPause() {
        LoaderManager.getInstance(this).destroyLoader(500);
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_tags, menu);
	}

	@Override
	public Loader<List<TreeTag>> onCreateLoader(int loaderId, Bundle args) {
		switch (loaderId) {
            case 500: {
                // Hides the content and shows the progress view until onLoadFinished.
                setContentShown(false);
                return new GenerateNoteTagsParentLoader(mActivity);
            }

			default: {
				throw new IllegalArgumentException("An invalid Loader id was passed in.");
			}
		}

	}

	@Override
	public void onLoadFinished(Loader<List<TreeTag>> loader, List<TreeTag> data) {
        // A null or empty list shows the empty image.
        setContentEmpty(data == null || data.size() == 0);
        setContentShown(true);
        mAdapter.setItems(data);
        // After recreation only mRenameTreeTagId is known, so the matching TreeTag for a pending
        // rename is looked up in the fresh data.
        if (mRenameTreeTagId != null && data != null) {
            for (TreeTag tag : data) {
                if (mRenameTreeTagId.equals(tag.getTag().getTagId())) {
                    mRenameTreeTag = tag;
                    break;
                }
            }
        }

        // Check the selected item once the list has been laid out.
        Handler h = new Handler();
        // Posted so the check runs after the ListView has taken the new items; a null selection
        // matches no row.
        h.post(() -> {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (mAdapter.getItem(i).getTag().getTagId().equals(mSelectedTagId)) {
                    mListView.setItemChecked(i, true);
                    break;
                }
            }
        });
	}

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("renameTagId", mRenameTreeTagId);
    }

    @Override
	public void onLoaderReset(Loader<List<TreeTag>> loader) {
	}

    @Override
    public void openRenameDialog(TreeTag treeTag) {
        // Remembers the tag object and its id; the id is what onSaveInstanceState keeps.
        mRenameTreeTag = treeTag;
        mRenameTreeTagId = treeTag.getTag().getTagId();
        String origTitle = treeTag.getTag().getTitle();
        TreeTag parentTreeTag = treeTag.getParent();
        String parentTitle = (parentTreeTag == null) ? null : parentTreeTag.getTag().getTitle();

        // Only show the part of title that could be renamed.
        if (NetUtils.isSupportNestedTag(mActivity) && parentTitle != null) {
            origTitle = origTitle.substring(parentTitle.length() + 1);
        }

        TagRenameFragment fragment  = TagRenameFragment.newInstance(origTitle, parentTitle);
        fragment.setTargetFragment(this, 0);
        // This fragment is the target; onTagsRenamed is its Callbacks method for the entered
        // title.
        fragment.show(requireFragmentManager(), TagRenameFragment.TAG);

    }

    @Override
    public void onTagsRenamed(String title) {
        String origTitle;

        // Nothing happens if no rename is pending, for example when the saved id matched no loaded
        // tag.
        if (mRenameTreeTag == null) {
            return;
        }

        // Only surrounding whitespace is removed, so a title of spaces alone counts as empty.
        String newTitle = title.trim();

        if (TextUtils.isEmpty(newTitle)) {
            new ErrMsg(mActivity)
                    .setTitle(R.string.rename)
                    .setMessage(R.string.error_empty_tag_title)
                    .setPositiveButton(R.string.str_ok, null)
                    .show();
            return;
        }

        // Check if new tag title exist in current db
        Uri uri;
        // The id the new title would get is looked up in the provider; a match means the title is
        // taken and the rename stops with an error.
        String tagId = Utils.createTagId(newTitle, mActivity);
        uri = Uri.parse(NoteProvider.CONTENT_URI_TAGS + "/" + Uri.encode(tagId));
        Cursor cursor = null;
        try {
            cursor = mActivity.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                new ErrMsg(mActivity)
                    .setTitle(R.string.rename)
                    .setMessage(R.string.error_tag_already_exist)
                    .setPositiveButton(R.string.str_ok, null)
                    .show();
                return;
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        // From here tagId and origTitle refer to the tag being renamed, not to the new title.
        tagId = mRenameTreeTag.getTag().getTagId();
        origTitle = mRenameTreeTag.getTag().getTitle();

        Bundle renameTagLoaderArgs = new Bundle();
        renameTagLoaderArgs.putString("tagId", tagId);
        renameTagLoaderArgs.putString(ARG_ORIG_TITLE, origTitle);
        renameTagLoaderArgs.putString(ARG_NEW_TITLE, newTitle);
        // Loader 503 performs the rename with the tag id, the old full title and the new title.
        LoaderUtil.runLoader(LoaderManager.getInstance(this), 503, renameTagLoaderArgs, new LoaderManager.LoaderCallbacks<Integer>() {
            @Override
            public Loader<Integer> onCreateLoader(int id, Bundle data) {
                String tagId = data.getString("tagId");
                String origTitle = data.getString(ARG_ORIG_TITLE);
                String newTitle = data.getString(ARG_NEW_TITLE);
                return new RenameTagLoader(mActivity, tagId, origTitle, newTitle);
            }

            @Override
            public void onLoadFinished(Loader<Integer> loader, Integer status) {
            }

            @Override
            public void onLoaderReset(Loader<Integer> loader) {
            }
        });

        // Descendants are renamed only when nested tags are supported, each by swapping origTitle
        // for newTitle at the start of its title.
        if (NetUtils.isSupportNestedTag(mActivity) && mRenameTreeTag.getChilds().size() > 0) {
            for (TreeTag treeTag : mRenameTreeTag.getChilds()) {
                renameChild(treeTag, origTitle, newTitle);
            }
        }
    }

    /**
     * Renames one descendant and then its children: with origPrefix "work", newPrefix "job" and
     * title "work/plan", the new title is "job" plus "/plan", giving "job/plan".
     */
    private void renameChild(TreeTag treeTag, String origPrefix, String newPrefix) {
        String origTitle = treeTag.getTag().getTitle();
        String newTitle = newPrefix + origTitle.substring(origPrefix.length());

        // Check if new tag title exist in current db
        Uri uri;
        String newTagId = Utils.createTagId(newTitle, mActivity);
        uri = Uri.parse(NoteProvider.CONTENT_URI_TAGS + "/" + Uri.encode(newTagId));
        Cursor cursor = null;
        try {
            cursor = mActivity.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // A descendant whose new title already exists is skipped without a message, and so
                // are its children, because the method returns before recursing.
                return;
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }

        String tagId = treeTag.getTag().getTagId();

        Bundle renameTagLoaderArgs = new Bundle();
        renameTagLoaderArgs.putString("tagId", tagId);
        renameTagLoaderArgs.putString(ARG_ORIG_TITLE, origTitle);
        renameTagLoaderArgs.putString(ARG_NEW_TITLE, newTitle);
        LoaderUtil.runLoader(LoaderManager.getInstance(this), 503, renameTagLoaderArgs, new LoaderManager.LoaderCallbacks<Integer>() {
            @Override
            public Loader<Integer> onCreateLoader(int id, Bundle data) {
                String tagId = data.getString("tagId");
                String origTitle = data.getString(ARG_ORIG_TITLE);
                String newTitle = data.getString(ARG_NEW_TITLE);
                return new RenameTagLoader(mActivity, tagId, origTitle, newTitle);
            }

            @Override
            public void onLoadFinished(Loader<Integer> loader, Integer status) {
            }

            @Override
            public void onLoaderReset(Loader<Integer> loader) {
            }
        });
        if (treeTag.getChilds().size() > 0) {
            for (TreeTag childTreeTag : treeTag.getChilds()) {
                // The same two prefixes are passed down, so grandchildren are rewritten relative
                // to the renamed tag's title, not their parent's.
                renameChild(childTreeTag, origPrefix, newPrefix);
            }
        }
    }


}
