/*
 * Shows each tag row from a cursor as a list item with its title and a count of notes, and gives
 * each row a popup menu to delete, rename or pin the tag as a shortcut. newView inflates the row
 * and caches its child views in a ViewHolder, and bindView fills them from the current cursor row
 * and wires the menu. Each menu action reads the tag's id and title from the row and passes them
 * in a Bundle to a loader started through the hosting activity's LoaderManager. The context must
 * be an AppCompatActivity, because dialogs, fragments and loaders are reached by casting mContext
 * to one.
 */
package com.zalvono.dsnote.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.exceptions.AlreadyInShortcutException;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.fragments.RenameDialogFragment;
import com.zalvono.dsnote.loaders.CreateShortcutLoader;
import com.zalvono.dsnote.loaders.DeleteTagLoader;
import com.zalvono.dsnote.loaders.RenameTagLoader;
import com.zalvono.dsnote.loaders.Result;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TagCursorAdapter extends CursorAdapter {

    /**
     * Bundle keys written before restartLoader and read back in onCreateLoader; both sides must
     * use the same constant or the loader receives null.
     */
    private final static String ARG_ORIG_TITLE = "origTitle";
    private final static String ARG_NEW_TITLE = "newTitle";

    /**
     * Caches the row's child views once per inflated view, so bindView can skip findViewById when
     * the adapter recycles a row.
     */
    public static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView info;
        ImageView option;
    }

    /**
     * One Gson instance, reused for every bind, that parses the JSON array held in the "items"
     * column.
     */
    private Gson mGson = new Gson();

    /**
     * flags is passed straight to CursorAdapter, which uses it to decide how the cursor is
     * observed for changes.
     */
    public TagCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list attaches the row itself; the parent is still
        // passed so the layout params resolve.
        View v = LayoutInflater.from(context).inflate(R.layout.item_tag, parent, false);
        ViewHolder vh = new ViewHolder();
        vh.icon = (ImageView) v.findViewById(R.id.icon);
        vh.title = (TextView) v.findViewById(R.id.title);
        vh.info = (TextView) v.findViewById(R.id.info);
        vh.option = (ImageView) v.findViewById(R.id.options);
        v.setTag(vh);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String title = cursor.getString(cursor.getColumnIndex("title"));
        // The anonymous TypeToken subclass keeps the generic type ArrayList<String>, which erasure
        // would otherwise lose, so Gson builds a list of strings.
        Type noteIdType = new TypeToken<ArrayList<String>>() {}.getType();
        List<String> items = mGson.<List<String>>fromJson(
                cursor.getString(cursor.getColumnIndex("items")),
                noteIdType);

        ViewHolder vh = (ViewHolder) view.getTag();
        vh.icon.setImageResource(R.drawable.icon_tag);
        vh.title.setText(title);

        // A null items value, such as from a null column, counts as zero notes; for example
        // ["a","b"] gives 2.
        int numOfNote = 0;
        if (items != null) {
            numOfNote = items.size();
        }
        Resources res = mContext.getResources();
        // Formats note_count with the note count, using the device locale for the number, e.g. 2
        // becomes the string's text with 2 in place.
        String info = String.format(Locale.getDefault(),
                res.getString(R.string.note_count), numOfNote);
        vh.info.setText(info);

        // Runs on every bind because a recycled view would otherwise keep the listener, and so the
        // id and title, of the row it showed before.
        setPopupMenu(cursor, vh);
    }

    private void setPopupMenu(Cursor cursor, final ViewHolder vh) {
        // Read now and captured as finals, since the cursor will have moved to other rows by the
        // time the menu is clicked.
        final String tagId = cursor.getString(cursor.getColumnIndex("tag_id"));
        final String title = cursor.getString(cursor.getColumnIndex("title"));

        vh.option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupMenu popupMenu = new PopupMenu(mContext, v);
                MenuInflater menuInflater = new MenuInflater(mContext);
                menuInflater.inflate(R.menu.option_tag, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Menu ids outside these three do nothing, but the menu is still dismissed
                        // and the click reported as handled.
                        switch (item.getItemId()) {
                            case R.id.remove:
                                delete(tagId, title);
                                break;
                            case R.id.add_to_shortcut:
                                addShortcut(tagId);
                                break;
                            case R.id.rename:
                                rename(tagId, title, vh);
                                break;
                        }
                        popupMenu.dismiss();
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
    }

    private void rename(final String tagId, final String oldTitle, ViewHolder vh) {
        RenameDialogFragment f = RenameDialogFragment.newInstance(oldTitle);
        f.setCallbacks(new RenameDialogFragment.Callbacks() {
            @Override
            public void onOkClicked(String newTitle) {
                // check empty title
                newTitle = newTitle.trim();
                // A title of only spaces trims to empty and is refused with an error dialog,
                // leaving the dialog callback without starting any loader.
                if (TextUtils.isEmpty(newTitle)) {
                    ErrMsg err = new ErrMsg(mContext);
                    err.setTitle(R.string.rename)
                            .setMessage(R.string.error_empty_tag_title)
                            .setPositiveButton(R.string.str_ok, null).show();
                    return;
                }

                // start loader
                Bundle args = new Bundle();
                args.putString("tagId", tagId);
                args.putString(ARG_ORIG_TITLE, oldTitle);
                args.putString(ARG_NEW_TITLE, newTitle);
                LoaderManager lm = ((AppCompatActivity) mContext).getSupportLoaderManager();
                // The loader gets its values from args rather than the captured finals, because
                // onCreateLoader receives the Bundle passed here; forceLoad on the returned loader
                // starts its work at once.
                lm.restartLoader(503, args, new LoaderManager.LoaderCallbacks<Integer>() {
                    @Override
                    public Loader<Integer> onCreateLoader(int id, Bundle args) {
                        String tagId = args.getString("tagId");
                        String oldTitle = args.getString(ARG_ORIG_TITLE);
                        String newTitle = args.getString(ARG_NEW_TITLE);
                        return new RenameTagLoader(mContext, tagId, oldTitle, newTitle);
                    }

                    // The result is not used here, so nothing in the UI changes directly when the
                    // rename finishes.
                    @Override
                    public void onLoadFinished(Loader<Integer> loader, Integer data) {

                    }

                    @Override
                    public void onLoaderReset(Loader<Integer> loader) {

                    }
                }).forceLoad();
            }
        });
        f.show(((AppCompatActivity) mContext).getSupportFragmentManager(), RenameDialogFragment.TAG);
    }

    private void addShortcut(final String objId) {
        Bundle args = new Bundle();
        args.putString("tagId", objId);
        LoaderManager lm = ((AppCompatActivity) mContext).getSupportLoaderManager();
        // Restarting id 101 replaces any earlier shortcut loader, so each menu click starts a
        // fresh attempt for this tag.
        lm.restartLoader(101, args, new LoaderManager.LoaderCallbacks<Result<Uri>>() {
            @Override
            public Loader<Result<Uri>> onCreateLoader(int id, Bundle args) {
                String objId = args.getString("tagId");
                return new CreateShortcutLoader(mContext, objId, ShortcutDao.Category.TAG);
            }

            @Override
            public void onLoadFinished(Loader<Result<Uri>> loader, Result<Uri> data) {
                // Only AlreadyInShortcutException leads to a message; success and any other
                // exception show nothing.
                if (data.hasException()) {
                    Exception e = data.getException();
                    if (e instanceof AlreadyInShortcutException) {
                        new androidx.appcompat.app.AlertDialog.Builder(mContext)
                                .setTitle(R.string.shortcut)
                                .setMessage(R.string.error_already_in_shortcut)
                                .setPositiveButton(R.string.str_ok, null)
                                .show();
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<Result<Uri>> loader) {

            }
        }).forceLoad();
    }

    /**
     * Deletion runs only after the user confirms; the cancel button has a null listener and just
     * closes the dialog.
     */
    private void delete(final String tagId, final String tagTitle) {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.delete)
                .setMessage(R.string.delete_tag_confirm)
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle args = new Bundle();
                        args.putString("tagId", tagId);
                        args.putString("tagTitle", tagTitle);
                        LoaderManager lm = ((AppCompatActivity) mContext).getSupportLoaderManager();
                        // Both the id and the title go to DeleteTagLoader through the Bundle,
                        // keyed "tagId" and "tagTitle", and forceLoad starts the delete.
                        lm.restartLoader(503, args, new LoaderManager.LoaderCallbacks<Integer>() {
                            @Override
                            public Loader<Integer> onCreateLoader(int id, Bundle args) {
                                String tagId = args.getString("tagId");
                                String tagTitle = args.getString("tagTitle");
                                return new DeleteTagLoader(mContext, tagId, tagTitle);
                            }

                            // The result is ignored, so the list changes only through whatever
                            // updates the cursor behind this adapter.
                            @Override
                            public void onLoadFinished(Loader<Integer> loader, Integer data) {

                            }

                            @Override
                            public void onLoaderReset(Loader<Integer> loader) {

                            }
                        }).forceLoad();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
