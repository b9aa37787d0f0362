/*
 * Builds a flat list of TreeTags, each linked to the parent found among the tags before it, for
 * choosing a parent tag. The list is rebuilt when the tags URI changes. When a title list is set,
 * it is the only source; otherwise every provider tag is read in title order together with its
 * stored id and items. Delivery, caching and release follow the usual AsyncTaskLoader pattern
 * around mAll.
 */
package com.zalvono.dsnote.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import androidx.loader.content.AsyncTaskLoader;

import com.zalvono.dsnote.models.Tag;
import com.zalvono.dsnote.models.TreeTag;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class GenerateNoteTagsParentLoader extends AsyncTaskLoader<List<TreeTag>> {

    private final Context mContext;

    /**
     * Any non-null list, even an empty one, bypasses the provider; an empty list yields an empty
     * result.
     */
    private ArrayList<String> mAllTagTitles;

    private List<TreeTag> mAll;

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

    public GenerateNoteTagsParentLoader(Context context) {
        super(context);
        mContext = context;
    }

    public void setAllTagTitles(ArrayList<String> allTagTitles) {
        mAllTagTitles = allTagTitles;
    }

    @Override
    public List<TreeTag> loadInBackground() {

        // Holds every tag in input order, roots and children alike; hierarchy lives in the parent
        // and child links, not in the list's shape.
        List<TreeTag> curTreeTags = new ArrayList<>();

        if (mAllTagTitles != null) {
            for (int i = 0; i < mAllTagTitles.size(); i++) {
                String title = mAllTagTitles.get(i);
                // In this branch the id is derived from the title, whereas the provider branch
                // below uses the stored tag_id.
                Tag tag = Tag.createTag(Utils.createTagId(title, mContext), title, false);

                TreeTag child = new TreeTag(tag);
                // Only tags already built can be found as parents, so the input order decides
                // where each tag is attached.
                TreeTag parent = TreeTag.findParentByList(child, curTreeTags);
                if (parent != null) {
                    parent.getChilds().add(child);
                    child.setParent(parent);
                    // Levels count from 1 at the root and increase by one for each step down.
                    child.setLevel(parent.getLevel() + 1);
                } else {
                    child.setLevel(1);
                }

                curTreeTags.add(child);
            }
        } else {

            Cursor cursor = getContext().getContentResolver().query(NoteProvider.CONTENT_URI_TAGS,
                    null,
                    null,
                    null,
                    "title collate nocase asc");

            if (cursor != null) {

                while (cursor.moveToNext()) {
                    String tagId = cursor.getString(cursor.getColumnIndex("tag_id"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String items = cursor.getString(cursor.getColumnIndex("items"));
                    Tag tag = Tag.createTag(tagId, title, false);
                    // Only provider-sourced tags carry the items column; title-built tags have
                    // none set here.
                    tag.setItems(items);

                    TreeTag child = new TreeTag(tag);
                    TreeTag parent = TreeTag.findParentByList(child, curTreeTags);
                    if (parent != null) {
                        parent.getChilds().add(child);
                        child.setParent(parent);
                        child.setLevel(parent.getLevel() + 1);
                    } else {
                        child.setLevel(1);
                    }

                    curTreeTags.add(child);
                }
                cursor.close();
            }
        }
        return curTreeTags;
    }

    @Override
    public void deliverResult(List<TreeTag> data) {

        // If the loader is reset, the data is dropped; otherwise it replaces mAll, goes out only
        // while started, and the previous list is cleared afterwards.
        if (isReset()) {
            releaseResources(data);
            return;
        }

        List<TreeTag> oldData = mAll;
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
        // Unregistering before registering prevents a second registration on restart.
        resolver.unregisterContentObserver(mObserver);
        resolver.registerContentObserver(NoteProvider.CONTENT_URI_TAGS, true, mObserver);

        // Reloads after a change or when nothing has been loaded yet.
        if (takeContentChanged() || mAll == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(List<TreeTag> data) {
        super.onCanceled(data);
        // A cancelled result is never delivered, so the list is emptied.
        releaseResources(data);
    }

    @Override
    protected void onReset() {
        // Clears the cached list and unregisters the observer, setting it to null so a second
        // reset skips it.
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
     * Clears the whole list, unlike the sectioned loaders, which clear inner lists.
     */
    private void releaseResources(List<TreeTag> data) {
        if (data != null) {
            data.clear();
        }
    }
}
