/*
 * Provides an abstract cursor-backed list adapter for notes, leaving view creation and binding to
 * subclasses and supplying shared helpers for them. Subclasses can show an attachment icon by
 * running a count query on a shared thread pool, and can attach a per-row overflow popup menu.
 * Each menu item either opens a dialog fragment or starts a loader on the host activity's support
 * LoaderManager to rename, trash, delete, restore, shortcut or leave a note. The host context must
 * be an activity that implements NoteListFragment.Callbacks, since every action casts it to reach
 * its fragment and loader managers. A nested Note class holds one note's fields.
 */
package com.zalvono.dsnote.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.exceptions.AlreadyInShortcutException;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.fragments.CopyMoveDialogFragment;
import com.zalvono.dsnote.fragments.InfoDialogFragment;
import com.zalvono.dsnote.fragments.NoteListFragment;
import com.zalvono.dsnote.fragments.RenameDialogFragment;
import com.zalvono.dsnote.fragments.ShareDialogFragment;
import com.zalvono.dsnote.loaders.CreateShortcutLoader;
import com.zalvono.dsnote.loaders.DeleteNoteLoader;
import com.zalvono.dsnote.loaders.ExitJoinedLoader;
import com.zalvono.dsnote.loaders.MoveNoteToTrashLoader;
import com.zalvono.dsnote.loaders.RenameNoteLoader;
import com.zalvono.dsnote.loaders.RestoreNoteLoader;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.tasks.SqlQueryTask;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.vos.api.ThumbVo;
import com.zalvono.sylib.utilities.util.NetworkUtil;
import com.zalvono.lib.widget.ToggleImageButton;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class NoteCursorAdapter extends CursorAdapter {
    private static final String TAG = NoteCursorAdapter.class.getSimpleName();

    /**
     * With 5 core threads and a work queue of 10, extra threads start only after 5 tasks are
     * running and 10 more are queued. They can grow to 128 threads, and idle ones beyond the core
     * are released after KEEP_ALIVE seconds.
     */
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 128;
    private static final int KEEP_ALIVE = 1;

    /**
     * Numbers threads from 1 upward across the whole process, because the counter is shared by
     * every adapter instance.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);
        @Override public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };
    /**
     * A bounded queue: once it holds 10 tasks and all 128 threads are busy, ThreadPoolExecutor's
     * default policy rejects new work with RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(10);
    /**
     * Static, so every adapter instance and subclass shares this one pool for its background
     * queries.
     */
    protected static final Executor EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    /**
     * Caches one row's child views so subclasses can bind them without repeated view lookups. The
     * fields are package-private, so only classes in this package reach them directly.
     */
    public static class ViewHolder {
        ImageView lock;
        TextView lockTitle;
        ImageView icon;
        TextView title;
        TextView head;
        TextView info;
        ToggleImageButton check;
        ImageView attachment;
        ImageView option;
        LinearLayout encryptLayout;
        LinearLayout unencryptLayout;
    }

    protected NoteListFragment.Callbacks mCallbacks;

    protected Context mContext;
    protected NoteListFragment mFragment;
    protected Common.Filter mFilter;
    /**
     * Tracks whether the list is in action mode; subclasses read and change it through the
     * accessors below.
     */
    protected boolean mInActionMode = false;

    /**
     * Integer forms of true and false, matching the 1/0 flag columns such as recycle and encrypt
     * that setPopupMenu compares against 1.
     */
    public final static int TRUE = 1;
    public final static int FALSE = 0;

    public NoteCursorAdapter(Context context, NoteListFragment fragment, Common.Filter filter, boolean inActionMode) {
        // Passes a null cursor and no flags; the cursor is supplied later, for example through
        // swapCursor or changeCursor.
        super(context, null, 0);
        mContext = context;
        // The context must implement NoteListFragment.Callbacks, or this cast throws
        // ClassCastException. Later casts also expect it to be an AppCompatActivity.
        mCallbacks = (NoteListFragment.Callbacks)context;
        mFragment = fragment;
        mFilter = filter;
        this.mInActionMode = inActionMode;
    }

    public boolean isInActionMode() {
        return mInActionMode;
    }

    public void setInActionMode(boolean inActionMode) {
        this.mInActionMode = inActionMode;
    }

    /**
     * Counts the rows in the files table whose parent_id is objId and whose ref is null, then
     * shows the given view if the count is above zero and hides it with GONE otherwise. The query
     * runs asynchronously on EXECUTOR, so the method returns before the view changes.
     */
    protected void setAttachmentIconVisible(Context context, String objId, final View view) {
        SqlQueryTask task = new SqlQueryTask(mContext,
            NoteProvider.CONTENT_URI_FILES,
            new String[] {
                "count(*) as count"
            },
            "parent_id = ? and ref is null",
            new String[] {
               objId
            },
            null
        );
        task.setOnExecutedListener(new SqlQueryTask.OnExecutedListener() {
            @Override
            public void onException(Exception e) {
                Log.e(TAG, "setAttachmentIconVisible: ", e);
            }

            @Override
            public void onComplete(Cursor c) {
                // When the cursor is null or has no first row, the view keeps its current
                // visibility; an exception is only logged and likewise leaves the view unchanged.
                if (c != null) {
                    if (c.moveToFirst()) {
                        int count = c.getInt(0);
                        view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                    }
                    // The listener owns the result cursor and closes it here once the count is
                    // read.
                    c.close();
                }
            }
        });
        task.executeOnExecutor(EXECUTOR);
    }

    /**
     * Reads the row's id, title, parent, recycle and encrypt columns now, while the cursor sits on
     * this row. The click listener keeps these copies, so a later cursor move does not change
     * which note the menu acts on.
     */
    protected void setPopupMenu(Cursor cursor, View view) {
        final String objId = cursor.getString(cursor.getColumnIndex("object_id"));
        final String title = cursor.getString(cursor.getColumnIndex("title"));
        final String parentId = cursor.getString(cursor.getColumnIndex("parent_id"));
        final int recycle = cursor.getInt(cursor.getColumnIndex("recycle"));
        final int encrypt = cursor.getInt(cursor.getColumnIndex("encrypt"));


        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Builds a fresh popup on every click, so the menu always reflects the current
                // mFilter and network state rather than their values at bind time.
                final PopupMenu popupMenu = new PopupMenu(mContext, v);
                Menu menu = popupMenu.getMenu();
                MenuInflater inflater = new MenuInflater(mContext);
                // Picks the item set: trashed notes (recycle == 1) get the trash menu whatever the
                // filter; otherwise the JOINED filter gets the joined-note menu and every other
                // filter gets the normal note menu.
                if (recycle == 1) {
                    inflater.inflate(R.menu.option_note_in_trash, menu);
                } else {
                    if (mFilter == Common.Filter.JOINED) {
                        inflater.inflate(R.menu.option_joined_note, menu);
                    } else {
                        inflater.inflate(R.menu.option_note, menu);
                    }
                }

                MenuItem item = null;
                // Hides the conversion that does not apply. An encrypted note (encrypt == 1) loses
                // "copy to encrypt" and a plain note loses "copy to plaintext". findItem returns
                // null when the inflated menu lacks the item, and the null check skips it.
                if (encrypt == 1) {
                    item = menu.findItem(R.id.copy_to_encrypt);
                } else {
                    item = menu.findItem(R.id.copy_to_plaintext);
                }
                if (item != null) {
                    item.setVisible(false);
                }
                // When offline, item is repointed at the share entry so the next block hides it.
                // When online, item still refers to the copy entry, which the next block hides
                // again with no further effect.
                if(!NetworkUtil.isNetworkConnected(mContext)){
                    item = menu.findItem(R.id.share);
                }
                if(item != null) {
                    item.setVisible(false);
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Dispatches on the item id. Unknown ids fall to default, and the popup is
                        // still dismissed and the click reported as handled.
                        switch (item.getItemId()) {
                            case R.id.info:
                                showInfo(objId, parentId);
                                break;
                            case R.id.rename:
                                rename(objId, title);
                                break;
                            case R.id.share:
                                ShareDialogFragment f = ShareDialogFragment.newInstance(Common.SHARE_NOTE, objId);
                                f.show(((AppCompatActivity) mContext).getSupportFragmentManager(), ShareDialogFragment.TAG);
                                break;

                            case R.id.delete:
                                delete(objId);

                                break;

                            case R.id.move_to_trash:
                                moveToTrash(objId);
                                break;

                            case R.id.recover:
                                restore(objId);
                                break;

                            case R.id.add_to_shortcut:
                                addShortcut(objId);
                                break;
                            case R.id.copy:
                                // Copy and move open the same dialog, told apart by the action
                                // string; EncAction.NONE keeps the note's encryption state as it
                                // is.
                                copymove("copy", objId, parentId, CopyMoveDialogFragment.EncAction.NONE);
                                break;
                            case R.id.move:
                                copymove("move", objId, parentId, CopyMoveDialogFragment.EncAction.NONE);
                                break;

                            case R.id.copy_to_encrypt:
                                copymove("copy", objId, parentId, CopyMoveDialogFragment.EncAction.PLAIN_TO_ENCRYPT);
                                break;

                            case R.id.copy_to_plaintext:
                                copymove("copy", objId, parentId, CopyMoveDialogFragment.EncAction.ENCRYPT_TO_PLAIN);
                                break;
                            case R.id.exit:
                                exitJoined(objId);
                                break;
                            default:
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

    /**
     * Creates a shortcut to the note through CreateShortcutLoader under loader id 101. The only
     * feedback is a dialog when the note already has a shortcut; success and other exceptions
     * produce no message here.
     */
    private void addShortcut(String objId) {
        Bundle args = new Bundle();
        args.putString("noteId", objId);
        LoaderManager lm = ((AppCompatActivity) mContext).getSupportLoaderManager();
        // restartLoader builds a new loader from these args instead of reusing one left under the
        // same id, and the chained forceLoad makes it run its load immediately.
        lm.restartLoader(101, args, new LoaderManager.LoaderCallbacks<Result<Uri>>() {
            @Override
            public Loader<Result<Uri>> onCreateLoader(int id, Bundle args) {
                // Reads the id back from the Bundle rather than the captured objId, because the
                // loader is built from whatever args restartLoader received.
                String noteId = args.getString("noteId");

                return new CreateShortcutLoader(mContext, noteId, ShortcutDao.Category.NOTE);
            }

            @Override
            public void onLoadFinished(Loader<Result<Uri>> loader, Result<Uri> result) {
                if (result.hasException()) {
                    Exception e = result.getException();
                    // Only this exception type is reported to the user; any other exception in the
                    // result is ignored.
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
     * Opens a rename dialog prefilled with the current title. On OK the entered text is trimmed
     * before checking or saving, so "  Plan  " is stored as "Plan" and a title of only spaces
     * counts as empty.
     */
    protected void rename(final String objId, String oldTitle) {
        RenameDialogFragment f = RenameDialogFragment.newInstance(oldTitle);
        f.setCallbacks(new RenameDialogFragment.Callbacks() {
            @Override
            public void onOkClicked(String title) {
                String newTitle = title.trim();
                // An empty trimmed title is rejected with an error dialog and no loader starts, so
                // the stored title stays unchanged.
                if (TextUtils.isEmpty(newTitle)) {
                    new ErrMsg(mContext)
                            .setTitle(R.string.rename)
                            .setMessage(R.string.error_empty_note_title)
                            .setPositiveButton(R.string.str_ok, null)
                            .show();
                } else {
                    Bundle args = new Bundle();
                    args.putString("noteId", objId);
                    args.putString("noteTitle", newTitle);

                    LoaderManager lm = ((AppCompatActivity) mContext).getSupportLoaderManager();
                    // Uses loader id 407, so a second rename builds a new RenameNoteLoader with
                    // the newer args instead of reusing the earlier loader.
                    lm.restartLoader(407, args, new LoaderManager.LoaderCallbacks<Void>() {
                        // Set in onCreateLoader from the Bundle and passed to the loader.
                        private String mTitle;
                        @Override
                        public Loader<Void> onCreateLoader(int id, Bundle args) {
                            String noteId = args.getString("noteId");
                            mTitle = args.getString("noteTitle");

                            return new RenameNoteLoader(mContext, noteId, mTitle);
                        }

                        @Override
                        public void onLoadFinished(Loader<Void> loader, Void data) {
                        }

                        @Override
                        public void onLoaderReset(Loader<Void> loader) {

                        }
                    }).forceLoad();
                }
            }
        });
        f.show(((AppCompatActivity) mContext).getSupportFragmentManager(), RenameDialogFragment.TAG);
    }

    /**
     * Shows the copy/move dialog for one note. The action string picks copy or move, parentId
     * gives the note's current location, and encAction chooses any encryption conversion. The
     * completion callbacks are empty, so this adapter does nothing after the dialog finishes.
     */
    private void copymove(String action, String objId, String parentId, CopyMoveDialogFragment.EncAction encAction) {
        CopyMoveDialogFragment f = CopyMoveDialogFragment.newInstance(action, objId, parentId, encAction);
        f.setCallbacks(new CopyMoveDialogFragment.Callbacks() {
            @Override
            public void onMovedCompleted(ArrayList<String> noteIds, String destId) {
            }

            @Override
            public void onCopyCompleted(ArrayList<String> noteIds, String destId) {
            }
        });
        // Casts to FragmentActivity here, while other methods cast to AppCompatActivity; any
        // AppCompatActivity satisfies both.
        f.show(((FragmentActivity) mContext).getSupportFragmentManager(), CopyMoveDialogFragment.TAG);
    }

    /**
     * Shows the info dialog for the note; parentId is passed along with the id.
     */
    private void showInfo(String objId, String parentId) {
        InfoDialogFragment f = InfoDialogFragment.newInstance(objId, parentId);
        f.show(((FragmentActivity) mContext).getSupportFragmentManager(), InfoDialogFragment.TAG);
    }

    /**
     * Asks for confirmation first. Only the OK button starts MoveNoteToTrashLoader under id 406,
     * and Cancel passes a null listener, which just dismisses the dialog.
     */
    private void moveToTrash(final String objId) {
        new AlertDialog.Builder(mContext)
            .setTitle(R.string.delete)
            .setMessage(R.string.move_trash_confirm)
            .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Bundle args = new Bundle();
                    args.putString("noteId", objId);
                    LoaderManager lm = ((AppCompatActivity) mContext).getSupportLoaderManager();
                    lm.restartLoader(406, args, new LoaderManager.LoaderCallbacks<Result<Integer>>() {
                        @Override
                        public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                            // This local objId shadows the method parameter and is taken from the
                            // Bundle handed to restartLoader, so it holds the same value.
                            String objId = args.getString("noteId");
                            MoveNoteToTrashLoader loader = new MoveNoteToTrashLoader(mContext);
                            loader.setNoteId(objId);
                            return loader;
                        }

                        @Override
                        public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> data) {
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
     * Restores a trashed note with no confirmation step, using RestoreNoteLoader under id 412; the
     * result is not examined.
     */
    private void restore(String objId) {
        Bundle args = new Bundle();
        args.putString("noteId", objId);
        LoaderManager lm = ((AppCompatActivity) mContext).getSupportLoaderManager();
        lm.restartLoader(412, args, new LoaderManager.LoaderCallbacks<Result<Integer>>() {
            @Override
            public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                String objId = args.getString("noteId");
                RestoreNoteLoader loader = new RestoreNoteLoader(mContext);
                loader.setNoteId(objId);
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> data) {
            }

            @Override
            public void onLoaderReset(Loader<Result<Integer>> loader) {

            }
        }).forceLoad();
    }

    /**
     * Permanently deletes one note after confirmation, using DeleteNoteLoader under loader id 404.
     */
    private void delete(final String noteId) {
        // Formats the confirmation string with a count of 1 in the default locale, which fills the
        // string resource's count placeholder for a single note.
        String str = String.format(
                Locale.getDefault(),
                mContext.getString(R.string.delete_note_confirm),
                1
        );

        new AlertDialog.Builder(mContext)
                .setTitle(R.string.delete)
                .setMessage(str)
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle args = new Bundle();
                        args.putString("noteId", noteId);
                        LoaderManager lm = ((AppCompatActivity) mContext).getSupportLoaderManager();
                        // Id 404 differs from the trash (406), restore (412), rename (407),
                        // shortcut (101) and leave (601) ids, so starting one action does not
                        // replace another action's loader.
                        lm.restartLoader(404, args, new LoaderManager.LoaderCallbacks<Result<Integer>>() {
                            @Override
                            public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                                String objId = args.getString("noteId");
                                DeleteNoteLoader loader = new DeleteNoteLoader(mContext);
                                loader.setNoteId(objId);

                                return loader;
                            }

                            @Override
                            public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> data) {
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
     * Removes the current user from a joined note through ExitJoinedLoader under id 601, with no
     * confirmation step.
     */
    private void exitJoined(String objId) {
        Bundle args = new Bundle();
        args.putString("noteId", objId);
        LoaderManager lm = ((AppCompatActivity) mContext).getSupportLoaderManager();
        lm.restartLoader(601, args, new LoaderManager.LoaderCallbacks<Result<Integer>>() {
            @Override
            public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                String objId = args.getString("noteId");
                ExitJoinedLoader loader = new ExitJoinedLoader(mContext, ShortcutDao.Category.NOTE);
                loader.setObjId(objId);
                // Looks up the linked user id and then that user's owner name while the loader is
                // being built. The loader gets the name, not the id, and the name lookup needs the
                // id first.
                long uid = NetUtils.getLinkedUID(mContext);
                String username = NetUtils.getOwnerName(mContext, uid);
                loader.setUsername(username);
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> data) {
            }

            @Override
            public void onLoaderReset(Loader<Result<Integer>> loader) {

            }
        }).forceLoad();
    }

    /**
     * A plain holder for one note's fields. It can only be built through createNote, and every
     * field can still be changed afterwards through its setter.
     */
    public static class Note {
        private String noteId;
        private String title;
        private String description;
        private boolean isEncrypt;
        private long ctime;
        private long mtime;
        private boolean isRecycle;
        /**
         * Filled from the caller's value; nothing in this class keeps it in step with the files
         * query in setAttachmentIconVisible.
         */
        private int attachmentCount;
        private ThumbVo thumbVo;
        private String notebookId;

        public String getNoteId() {
            return noteId;
        }

        public void setNoteId(String noteId) {
            this.noteId = noteId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public boolean isEncrypt() {
            return isEncrypt;
        }

        public void setEncrypt(boolean isEncrypt) {
            this.isEncrypt = isEncrypt;
        }

        public long getCtime() {
            return ctime;
        }

        public void setCtime(long ctime) {
            this.ctime = ctime;
        }

        public long getMtime() {
            return mtime;
        }

        public void setMtime(long mtime) {
            this.mtime = mtime;
        }

        public boolean isRecycle() {
            return isRecycle;
        }

        public void setRecycle(boolean isRecycle) {
            this.isRecycle = isRecycle;
        }

        public int getAttachmentCount() {
            return attachmentCount;
        }

        public void setAttachmentCount(int attachmentCount) {
            this.attachmentCount = attachmentCount;
        }

        public ThumbVo getThumbVo() {
            return thumbVo;
        }

        public void setThumbVo(ThumbVo thumbVo) {
            this.thumbVo = thumbVo;
        }

        public String getNotebookId() {
            return notebookId;
        }

        public void setNotebookId(String notebookId) {
            this.notebookId = notebookId;
        }

        /**
         * A static factory that passes every argument straight to the private constructor in the
         * same order, so callers must keep the argument order exact (for example, ctime comes
         * before mtime).
         */
        public static Note createNote(String noteId, String title, String description, boolean isEncrypt, long ctime, long mtime, boolean isRecycle,
                                      int attachmentCount, ThumbVo thumbVo, String notebookId) {
            return new Note(noteId, title, description, isEncrypt, ctime, mtime,
                    isRecycle, attachmentCount, thumbVo, notebookId);
        }

        private Note(
                String noteId,
                String title,
                String description,
                boolean isEncrypt,
                long ctime,
                long mtime,
                boolean isRecycle,
                int attachmentCount,
                ThumbVo thumbVo,
                String notebookId
        ) {
            this.noteId = noteId;
            this.title = title;
            this.description = description;
            this.isEncrypt = isEncrypt;
            this.ctime = ctime;
            this.mtime = mtime;
            this.isRecycle = isRecycle;
            this.attachmentCount = attachmentCount;
            this.thumbVo = thumbVo;
            this.notebookId = notebookId;
        }
    }
}
