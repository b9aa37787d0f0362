/*
 * Shows a dialog that lists candidate parent tags, built by a loader, and reports the picked
 * parent to a callback. onCreate reads the arguments set by newInstance. The loader started in
 * onResume builds the tree list from the given tag titles. onLoadFinished drops an excluded tag
 * subtree and puts a "none" row and a blank header at the top before handing the list to the
 * adapter. Tapping a non-header row updates the adapter's selection, calls onTagsParentAdded and
 * closes the dialog; the callback comes from setCallbacks or from a target fragment that
 * implements Callbacks.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.adapters.TagParentAdapter;
import com.zalvono.dsnote.loaders.GenerateNoteTagsParentLoader;
import com.zalvono.dsnote.models.Tag;
import com.zalvono.dsnote.models.TreeTag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TagParentFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<List<TreeTag>> {

    public static final String TAG = TagParentFragment.class.getSimpleName();

    /**
     * ID of the single loader this fragment runs; onCreateLoader rejects any other ID.
     */
    private static final int LOADER_GENERATE_TAGS_PARENT = 500;

    private Activity mActivity;
    private Callbacks mCallbacks;
    private TagParentAdapter mAdapter;

    private String mParentTitle;
    private String mExclusiveParentTitle;
    private ArrayList<String> mAllTags;

    /**
     * True when the chosen parent is a real tag rather than the "none" row; replaced on every row
     * tap.
     */
    private boolean mHasParent = false;

    public interface Callbacks {
         void onTagsParentAdded(String parentTitle, boolean hasParent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * allTags is stored only when non-null, so onCreate reads null otherwise; this variant sets no
     * excluded title.
     */
    public static TagParentFragment newInstance(String title, ArrayList<String> allTags, boolean hasParent) {
        TagParentFragment fragment = new TagParentFragment();
        Bundle args = new Bundle();
        args.putString("tagParentTitle", title);
        if (allTags != null)
            args.putStringArrayList("allTags", allTags);
        args.putBoolean("tagHasParent", hasParent);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Variant that names a tag whose own entry and descendants must not be offered as parents;
     * allTags stays absent, so the loader receives null titles.
     */
    public static TagParentFragment newInstance(String title, String exclusiveParentTitle, boolean hasParent) {
        TagParentFragment fragment = new TagParentFragment();
        Bundle args = new Bundle();
        args.putString("tagParentTitle", title);
        args.putString("tagExclusiveParentTitle", exclusiveParentTitle);
        args.putBoolean("tagHasParent", hasParent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);

        Bundle args = getArguments();
        mParentTitle = (args != null) ? args.getString("tagParentTitle") : null;
        mExclusiveParentTitle = (args != null) ? args.getString("tagExclusiveParentTitle") : null;
        mAllTags = (args != null) ? args.getStringArrayList("allTags") : null;
        mHasParent = (args != null) && args.getBoolean("tagHasParent");

        // A target fragment that implements Callbacks replaces any listener given earlier through
        // setCallbacks.
        Fragment fragment = getTargetFragment();
        if (fragment instanceof Callbacks) {
            mCallbacks = ((Callbacks) fragment);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_tags_parent, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ListView listView = view.findViewById(R.id.lv_tags);

        // The back arrow sends a down/up back-key pair to the root view, so the dialog closes as
        // it would on a back press.
        toolbar.setNavigationOnClickListener((v) -> {
            View parentRoot = v.getRootView();
            parentRoot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            parentRoot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        mAdapter = new TagParentAdapter(mActivity);
        mAdapter.setParent(mParentTitle);
        mAdapter.setHasParent(mHasParent);

        listView.setOnItemClickListener((parent, v, position, id) ->
        {
            if (mAdapter.isHeader(position)) {
                return;
            }

            // Row 0 is the "none" entry added in onLoadFinished; header rows return early above,
            // so any other row is a real parent.
            mHasParent = (position != 0); // first item is none
            String participatedParentTitle = mAdapter.getItem(position).getTag().getTitle();

            mAdapter.setParent(participatedParentTitle);
            mAdapter.setHasParent(mHasParent);

            // Without a callback only the list selection changes and the dialog stays open.
            if (mCallbacks != null) {
                mCallbacks.onTagsParentAdded(participatedParentTitle, mHasParent);
                dismiss();
            }
        });
        listView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses a loader with this ID or creates one through onCreateLoader; since
        // onPause destroys it, every resume loads the list again.
        LoaderManager.getInstance(this).initLoader(LOADER_GENERATE_TAGS_PARENT, null, this);
    }

    @Override
    public void onPause() {
        LoaderManager.getInstance(this).destroyLoader(LOADER_GENERATE_TAGS_PARENT);
        super.onPause();
    }

    @Override
    public Loader<List<TreeTag>> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_GENERATE_TAGS_PARENT) {
            // mAllTags is null when the fragment was built with the exclusive-title newInstance.
            GenerateNoteTagsParentLoader loader = new GenerateNoteTagsParentLoader(mActivity);
            loader.setAllTagTitles(mAllTags);
            return loader;
        } else {
            throw new IllegalArgumentException("An invalid Loader id was passed in.");
        }
    }

    @Override
    public void onLoadFinished(Loader<List<TreeTag>> loader, List<TreeTag> data) {
        // Example: excluded title "a/b" removes "a/b" and "a/b/c" but keeps "a" and "a/bc",
        // because descendants are matched with the trailing slash.
        if (!TextUtils.isEmpty(mExclusiveParentTitle)) {
            Iterator<TreeTag> iterator = data.iterator();
            while (iterator.hasNext()) {
                // drop the tag itself and its descendants
                String title = iterator.next().getTag().getTitle();
                if (title.equals(mExclusiveParentTitle) || title.startsWith(mExclusiveParentTitle + "/")) {
                    iterator.remove();
                }
            }
        }

        // Inserted first, then pushed to index 1 by the none row below, so the final order is
        // none, header, then the loaded tags.
        Tag headerTag = Tag.createFakeTag();
        data.add(0, new TreeTag(headerTag)); // fake tag shown as a blank header

        Tag noneTag = Tag.createTag("", getString(R.string.none), false);
        data.add(0, new TreeTag(noneTag));

        mAdapter.setItems(data);
    }

    @Override
    public void onLoaderReset(Loader<List<TreeTag>> loader) {

    }

}
