/*
 * Splits tags into two titled sections, added and not added, for a tag picker, and rebuilds them
 * when the tags URI changes. Before loading, callers supply the titles already on the item and,
 * optionally, the full title list. loadInBackground turns every title into a TreeTag, links it to
 * a parent found among the tags built before it, and files it by membership in the added set. The
 * caching, observer and release steps follow the usual AsyncTaskLoader pattern, with mAll holding
 * the last delivered result.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.util.Pair;

import androidx.loader.content.AsyncTaskLoader;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.models.Tag;
import com.zalvono.dsnote.models.TreeTag;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GenerateNoteTagsLoader extends AsyncTaskLoader<List<Pair<String, List<TreeTag>>>> {

    private final Context mContext;

    /**
     * setAddedTagTitles must be called before a load, because loadInBackground copies this list
     * into a HashSet.
     */
    private ArrayList<String> mAddedTagTitles;
    /**
     * Null or empty means the tag titles are read from the provider on each load.
     */
    private ArrayList<String> mAllTagTitles;

    private List<Pair<String, List<TreeTag>>> mAll;

    private ContentObserver mObserver = new ContentObserver(new Handler()) {


        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    public GenerateNoteTagsLoader(Context context) {
        super(context);
        mContext = context;
    }

    public void setAddedTagTitles(ArrayList<String> addedTagTitles) {
        mAddedTagTitles = addedTagTitles;
    }

    public void setAllTagTitles(ArrayList<String> allTagTitles) {
        mAllTagTitles = allTagTitles;
    }

    @Override
    public List<Pair<String, List<TreeTag>>> loadInBackground() {
        // A set makes each membership check below a hash lookup instead of a list scan.
        Set<String> addedTagTitleSet = new HashSet<>(mAddedTagTitles);

        // When no titles are supplied, every tag from the provider is used, sorted
        // case-insensitively, and queried again on each load.
        ArrayList<String> allTagTitles = mAllTagTitles;
        if (allTagTitles == null || allTagTitles.size() <= 0) {
            allTagTitles = new ArrayList<>();
            // Sorting by title gives the tree-building loop a fixed input order.
            Cursor cursor = getContext().getContentResolver().query(NoteProvider.CONTENT_URI_TAGS,
                    null,
                    null,
                    null,
                    "title collate nocase asc");

            if (cursor != null) {

                while (cursor.moveToNext()) {
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    allTagTitles.add(title);
                }
                cursor.close();
            }
        }

        List<Pair<String, List<TreeTag>>> all = new ArrayList<>();

        List<TreeTag> addedTags = new ArrayList<>();
        List<TreeTag> notAddedTags = new ArrayList<>();
        List<TreeTag> curTreeTags = new ArrayList<>();

        // A tag can only be attached to a parent already in curTreeTags, so the input order
        // decides which parents can be found.
        for (int i = 0; i < allTagTitles.size(); i++) {
            String title = allTagTitles.get(i);
            // The tag id is derived from the title, not read from the provider.
            Tag tag = Tag.createTag(Utils.createTagId(title, mContext), title, false);

            TreeTag child = new TreeTag(tag);
            TreeTag parent = TreeTag.findParentByList(child, curTreeTags);
            if (parent != null) {
                parent.getChilds().add(child);
                child.setParent(parent);
                // Levels count from 1 at the root; for example, a root's child is level 2 and that
                // child's child is level 3.
                child.setLevel(parent.getLevel() + 1);
            } else {
                child.setLevel(1);
            }

            curTreeTags.add(child);

            // A nested tag is filed on its own title, so it can be added while its parent is not.
            if(addedTagTitleSet.contains(title)) {
                tag.setAdded(true);
                addedTags.add(child);
            } else {
                notAddedTags.add(child);
            }
        }

        // Both sections are always returned in this order, added first, even when one of them is
        // empty.
        all.add(new Pair<>(
                getContext().getString(R.string.tags_added),
                addedTags));

        all.add(new Pair<>(
                getContext().getString(R.string.tags_not_added),
                notAddedTags));

        return all;
    }

    @Override
    public void deliverResult(List<Pair<String, List<TreeTag>>> data) {

        // If the loader is reset, the new data is dropped; otherwise it replaces mAll, goes out
        // only while started, and the previous result is cleared afterwards.
        if (isReset()) {
            releaseResources(data);
            return;
        }

        List<Pair<String, List<TreeTag>>> oldData = mAll;
        mAll = data;

        if (isStarted()) {
            super.deliverResult(mAll);
        }

        if (oldData != null && oldData != mAll) {
            releaseResources(oldData);
        }
    }

    @Override
    protected void onStartLoading() {

        if (mAll != null) {
            deliverResult(mAll);
        }

        ContentResolver resolver = getContext().getContentResolver();
        // Unregistering first keeps repeated starts from adding a second registration.
        resolver.unregisterContentObserver(mObserver);
        resolver.registerContentObserver(NoteProvider.CONTENT_URI_TAGS, true, mObserver);

        // A load runs only after a change or before the first result exists.
        if (takeContentChanged() || mAll == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(List<Pair<String, List<TreeTag>>> data) {
        super.onCanceled(data);
        // A cancelled result is never delivered, so its section lists are emptied.
        releaseResources(data);
    }

    @Override
    protected void onReset() {
        // Clears the cache and unregisters the observer, setting it to null so a second reset
        // skips it.
        super.onReset();

        onStopLoading();

        if (mAll != null) {
            releaseResources(mAll);
            mAll = null;
        }

        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * Empties each section's tag list but keeps the section pairs.
     */
    private void releaseResources(List<Pair<String, List<TreeTag>>> data) {
        if (data != null) {

            for (Pair<String, List<TreeTag>> list : data) {
                if (list.second != null) {
                    list.second.clear();
                }
            }
        }
    }
}
