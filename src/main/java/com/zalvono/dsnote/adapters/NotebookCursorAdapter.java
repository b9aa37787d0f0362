/*
 * Binds notebook rows from a cursor into list items. It picks each row's icon, title and option
 * menu from the row's object id, preset flag, ACL JSON and owner. Each bind also starts a
 * background count query on the notes provider, run on a small shared thread pool, and that query
 * fills in the note count and owner line when it completes. Menu actions open share or rename
 * dialogs, or start loaders through the host activity's LoaderManager to rename, add a shortcut,
 * delete or clear trash. Those paths need the adapter's Context to be an AppCompatActivity.
 */
package com.zalvono.dsnote.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.exceptions.AlreadyInShortcutException;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.fragments.RenameDialogFragment;
import com.zalvono.dsnote.fragments.ShareDialogFragment;
import com.zalvono.dsnote.loaders.ClearTrashLoader;
import com.zalvono.dsnote.loaders.CreateShortcutLoader;
import com.zalvono.dsnote.loaders.DeleteNotebookLoader;
import com.zalvono.dsnote.loaders.RenameNotebookLoader;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.tasks.SqlQueryTask;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.vos.api.AclVo;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class NotebookCursorAdapter extends CursorAdapter {
    private static final String TAG = NotebookCursorAdapter.class.getSimpleName();

    /**
     * Pool sizing for the count queries works as follows. Five core threads stay alive, and
     * waiting tasks go to a bounded queue. Extra threads, up to the maximum, are made only when
     * that queue is full.
     */
    private static final int CORE_POOL_SIZE = 5;

    private static final int MAXIMUM_POOL_SIZE = 128;

    /**
     * Seconds that an idle thread above the core count waits for work before it ends.
     */
    private static final int KEEP_ALIVE = 1;

    /**
     * Names each pool thread with a rising counter that starts at 1, so threads show up as
     * "AsyncTask #1", "AsyncTask #2" and so on.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * Holds at most 10 waiting tasks. Once this queue and all 128 threads are busy, the executor's
     * default policy rejects new tasks with RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(10);

    /**
     * Static, so every adapter instance shares it; setChildItemCount submits one query here for
     * each bound row.
     */
    protected static final Executor EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
            KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    /**
     * Parses each row's acl column into an AclVo during bind.
     */
    private Gson mGson = new Gson();

    public NotebookCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    /**
     * Inflates the row layout without attaching it and caches its child views in a ViewHolder tag,
     * so bindView reaches them without calling findViewById on every bind.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.item_notebook, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView)v.findViewById(R.id.icon);
        holder.title = (TextView)v.findViewById(R.id.title);
        holder.info = (TextView)v.findViewById(R.id.info);
        holder.owner = (TextView)v.findViewById(R.id.owner);
        holder.option = (ImageView)v.findViewById(R.id.options);

        v.setTag(holder);

        return v;
    }

    /**
     * The order of the branches matters. The "shared" and "trash" ids are checked before the
     * preset flag, and the preset flag before the ACL, so a row that matches several tests is
     * handled by the first one only.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String objId = cursor.getString(cursor.getColumnIndex("object_id"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        int isDefault = cursor.getInt(cursor.getColumnIndex("preset"));
        long owner = cursor.getLong(cursor.getColumnIndex("owner"));
        String acl = cursor.getString(cursor.getColumnIndex("acl"));
        // The ACL may be absent or not enabled; the null check below then falls through to the
        // owner-based icon.
        AclVo aclVo = mGson.fromJson(acl, AclVo.class);

        ViewHolder holder = (ViewHolder)view.getTag();

        // The shared-notes row has no menu, so its option button is hidden. setPopupMenu makes the
        // button visible again in every other branch, which a recycled view needs.
        if (objId.equals("shared")) {
            holder.icon.setImageResource(R.drawable.icon_allshare);
            holder.title.setText(R.string.all_shared_notes);
            holder.option.setVisibility(View.GONE);
        } else if (objId.equals("trash")) {
            holder.icon.setImageResource(R.drawable.icon_trach);
            holder.title.setText(R.string.trashcan);
            setPopupMenu(R.menu.option_trash, cursor, holder);
        } else if (isDefault == 1) {
            holder.icon.setImageResource(R.drawable.icon_notebook_default);
            if (TextUtils.isEmpty(title)) {
                holder.title.setText(R.string.default_notebook);
            } else {
                holder.title.setText(title);
            }
            setPopupMenu(R.menu.option_default_notebook, cursor, holder);
        } else if (aclVo != null && aclVo.isEnabled()) {
            HashMap<Long, AclVo.DSMUserVo> users = aclVo.getDSMUser();
            AclVo.PublicVo publicVo = aclVo.getPublic();

            // Uses the shared icon when the ACL lists at least one DSM user or has a public entry;
            // an enabled ACL with neither gets the plain icon.
            if ((users != null && users.size() > 0) || publicVo != null)
                holder.icon.setImageResource(R.drawable.icon_notebook_share);
            else
                holder.icon.setImageResource(R.drawable.icon_notebook);

            holder.title.setText(title);
            setPopupMenu(R.menu.option_notebook, cursor, holder);
        } else {
            // Rows without an enabled ACL compare the owner column with the linked account's uid.
            // A match gives the plain icon, and any other owner gets the joined icon.
            if (owner == NetUtils.getLinkedUID(mContext)) {
                holder.icon.setImageResource(R.drawable.icon_notebook);
            } else {
                holder.icon.setImageResource(R.drawable.icon_notebook_joined);
            }

            holder.title.setText(title);
            setPopupMenu(R.menu.option_notebook, cursor, holder);
        }

        // The note count and owner text are filled in later, when the background query finishes.
        setChildItemCount(cursor, holder.info, holder.owner);
    }

    /**
     * Reads the id and title now, while the cursor sits on this row. The click handler runs later,
     * after the cursor has moved, so it must use these captured values.
     */
    private void setPopupMenu(final int menuRes, final Cursor cursor, final ViewHolder holder) {
        final String objId =  cursor.getString(cursor.getColumnIndex("object_id"));
        final String title =  cursor.getString(cursor.getColumnIndex("title"));

        holder.option.setVisibility(View.VISIBLE);
        holder.option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built anew on each click from the menu resource chosen at bind
                // time; items absent from that menu never reach the switch.
                final PopupMenu popupMenu = new PopupMenu(mContext, v);
                MenuInflater menuInflater = new MenuInflater(mContext);
                menuInflater.inflate(menuRes, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.share:
                                ShareDialogFragment f = ShareDialogFragment.newInstance(Common.SHARE_NOTEBOOK, objId);
                                // This cast and the ones below require the adapter's Context to be
                                // an AppCompatActivity. Any other Context throws
                                // ClassCastException on click.
                                f.show(((AppCompatActivity) mContext).getSupportFragmentManager(),
                                        ShareDialogFragment.TAG);

                                break;

                            case R.id.rename:
                                rename(objId, title, holder);
                                break;

                            case R.id.add_to_shortcut:
                                addShortcut(objId);
                                break;

                            case R.id.delete:
                                delete(objId, title);
                                break;

                            case R.id.clear_trash:
                                clearTrash();
                                break;
                        }
                        // Every item click dismisses the popup and reports the click as handled.
                        popupMenu.dismiss();
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
    }

    /**
     * Shows a rename dialog prefilled with the old title. On OK the new title is trimmed, and a
     * title that ends up empty shows an error instead of renaming.
     */
    private void rename(final String objId, String oldTitle, final ViewHolder holder) {
        RenameDialogFragment f = RenameDialogFragment.newInstance(oldTitle);
        f.setCallbacks(new RenameDialogFragment.Callbacks() {
            @Override
            public void onOkClicked(String title) {
                title = title.trim();
                if (TextUtils.isEmpty(title)) {
                    new ErrMsg(mContext)
                            .setTitle(R.string.rename)
                            .setMessage(R.string.error_empty_notebook_title)
                            .setPositiveButton(R.string.str_ok, null)
                            .show();
                } else {
                    // The id and new title travel in the Bundle because onCreateLoader reads them
                    // back from args.
                    Bundle args = new Bundle();
                    args.putString("noteId", objId);
                    args.putString("noteTitle", title);

                    LoaderManager lm = ((AppCompatActivity)mContext).getSupportLoaderManager();
                    // restartLoader with the fixed id 407 replaces any earlier rename loader, and
                    // forceLoad starts the new one at once.
                    lm.restartLoader(407, args, new LoaderManager.LoaderCallbacks<Result<Integer>>() {
                        private String title;

                        @Override
                        public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                            String noteId = args.getString("noteId");
                            // Sets the callback's own title field, which shadows the dialog's
                            // title; this field is the value passed to the loader.
                            this.title = args.getString("noteTitle");
                            return new RenameNotebookLoader(mContext, noteId, title, false);
                        }

                        @Override
                        public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> result) {
                        }

                        @Override
                        public void onLoaderReset(Loader<Result<Integer>> loader) {
                        }
                    }).forceLoad();
                }
            }
        });
        f.show(((AppCompatActivity)mContext).getSupportFragmentManager(), RenameDialogFragment.TAG);
    }

    /**
     * Starts a shortcut-creation loader with id 101 for this notebook. The only result handled is
     * an AlreadyInShortcutException, which is shown in a dialog; other outcomes show nothing.
     */
    private void addShortcut(String objId) {
        Bundle args = new Bundle();
        args.putString("notebookId", objId);

        LoaderManager lm = ((AppCompatActivity)mContext).getSupportLoaderManager();
        lm.restartLoader(101, args, new LoaderManager.LoaderCallbacks<Result<Uri>>() {
            @Override
            public Loader<Result<Uri>> onCreateLoader(int id, Bundle args) {
                String notebookId = args.getString("notebookId");
                return new CreateShortcutLoader(mContext, notebookId, ShortcutDao.Category.NOTEBOOK);
            }

            @Override
            public void onLoadFinished(Loader<Result<Uri>> loader, Result<Uri> result) {
                if (result.hasException()) {
                    Exception e = result.getException();
                    if (e instanceof AlreadyInShortcutException) {
                        new AlertDialog.Builder(mContext)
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
     * Asks for confirmation first. Only OK starts the delete loader with id 303, and Cancel just
     * closes the dialog.
     */
    private void delete(final String objId, String title) {
        AlertDialog ad = new AlertDialog.Builder(mContext)
                .setTitle(R.string.delete)
                .setMessage(R.string.delete_notebook_confirm)
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle args = new Bundle();
                        args.putString("notebookId", objId);

                        LoaderManager lm = ((AppCompatActivity)mContext).getSupportLoaderManager();
                        lm.restartLoader(303, args, new LoaderManager.LoaderCallbacks<Integer>() {
                            @Override
                            public Loader<Integer> onCreateLoader(int id, Bundle args) {
                                String notebookId = args.getString("notebookId");
                                return new DeleteNotebookLoader(mContext, notebookId);
                            }

                            @Override
                            public void onLoadFinished(Loader<Integer> loader, Integer result) {
                            }

                            @Override
                            public void onLoaderReset(Loader<Integer> loader) {
                            }
                        }).forceLoad();
                    }
                }).setNegativeButton(R.string.cancel, null)
                .create();

        ad.show();
    }

    /**
     * After confirmation, runs the trash-clearing loader with id 304 and no args. When it
     * finishes, notifyDataSetChanged rebinds the rows, which reruns setChildItemCount so the
     * counts refresh.
     */
    private void clearTrash() {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.clean_trash)
                .setMessage(R.string.clear_all_confirm)
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoaderManager lm = ((AppCompatActivity)mContext).getSupportLoaderManager();
                        lm.restartLoader(304, null, new LoaderManager.LoaderCallbacks<Result<Integer>>() {
                            @Override
                            public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                                return new ClearTrashLoader(mContext);
                            }

                            @Override
                            public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> result) {
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onLoaderReset(Loader<Result<Integer>> loader) {
                            }
                        }).forceLoad();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Counts this row's notes on the shared executor and writes the count and owner line when the
     * query completes.
     */
    private void setChildItemCount(final Cursor cursor, final TextView InfoView, final TextView ownerView) {
        final String objId = cursor.getString(cursor.getColumnIndex("object_id"));
        final long uid = cursor.getLong(cursor.getColumnIndex("owner"));

        String selection;
        String[] selectionArgs;

        // The trash row counts notes with recycle = 1. The shared row counts individually shared
        // notes that are not in trash. Any other row counts non-recycled notes whose parent_id is
        // this notebook's object id.
        if (objId.equals("trash")) {
            selection = "recycle = ? ";
            selectionArgs = new String[] {"1"};
        } else if (objId.equals("shared")) {
            selection = "individual_shared = ? and " +
                    "recycle = ?";
            selectionArgs = new String[] {"1", "0"};
        } else {
            selection = "parent_id = ? and " +
                    "recycle = ? ";
            selectionArgs = new String[] {objId, "0"};
        }

        // Projects a single count(*) column, so the result cursor has one row, read at index 0.
        SqlQueryTask query = new SqlQueryTask(mContext, NoteProvider.CONTENT_URI_NOTES,
                new String[] {"count(*) as count"}, selection, selectionArgs, null);
        query.setOnExecutedListener(new SqlQueryTask.OnExecutedListener() {
            @Override
            public void onComplete(Cursor cursor) {
                // A null or empty cursor leaves both text views as they were. A non-null cursor is
                // always closed here.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int count = cursor.getInt(0);

                        Resources res = mContext.getResources();
                        // Formats the count into the note_count string with the default locale;
                        // for example, a count of 3 fills that string's placeholder with 3.
                        String info = String.format(Locale.getDefault(), res.getString(R.string.note_count), count);
                        InfoView.setText(info);

                        // The owner line is set only for non-trash rows owned by another user. It
                        // is cleared otherwise, so a recycled view does not keep an earlier owner
                        // text.
                        if (!objId.equals("trash") && uid != NetUtils.getLinkedUID(mContext)) {
                            String owner = String.format(Locale.getDefault(), res.getString(R.string.note_owner),
                                    NetUtils.getOwnerName(mContext, uid));
                            ownerView.setText(owner);
                        } else {
                            ownerView.setText("");
                        }
                    }
                    cursor.close();
                }
            }

            @Override
            public void onException(Exception e) {
                // Failures are only logged, and the row keeps whatever text it had.
                Log.e(TAG, "setChildItemCount: ", e);
            }
        });

        query.executeOnExecutor(EXECUTOR);
    }

    /**
     * Holds the child views found once in newView and stored as the row view's tag.
     */
    public static class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView info;
        public TextView owner;
        public ImageView option;
    }
}
