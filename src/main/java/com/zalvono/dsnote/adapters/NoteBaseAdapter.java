/*
 * Backs a list of notes with a synchronized in-memory list and supplies the per-row option menu
 * that subclasses attach while binding rows. setItems, removeItem, clearItems and syncItemWith
 * replace or trim that list and then notify the view. setPopupMenu captures a note's fields at
 * bind time. On each tap of the anchor it builds a menu whose items depend on trash state, filter,
 * ownership, ACL, shortcut state and connectivity. A chosen action either opens a dialog fragment
 * or starts a loader through LoaderUtil on the hosting activity's LoaderManager, and trash, delete
 * and exit also drop the row from the list at once. The hosting context must be an activity that
 * implements NoteListFragment.Callbacks.
 */
package com.zalvono.dsnote.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.NoteDao;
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
import com.zalvono.dsnote.loaders.DeleteShortcutLoader;
import com.zalvono.dsnote.loaders.ExitJoinedLoader;
import com.zalvono.dsnote.loaders.MoveNoteToTrashLoader;
import com.zalvono.dsnote.loaders.RenameNoteLoader;
import com.zalvono.dsnote.loaders.RestoreNoteLoader;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.utils.CollectionUtils;
import com.zalvono.dsnote.utils.LoaderUtil;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.vos.api.AclVo;
import com.zalvono.sylib.utilities.util.NetworkUtil;
import com.zalvono.lib.widget.ToggleImageButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class NoteBaseAdapter extends ArrayAdapter<NoteDao> {
    private static final String TAG = NoteBaseAdapter.class.getSimpleName();

    // Sets the amount of time an idle thread will wait for a task before terminating
    private static final int KEEP_ALIVE = 1;
    /**
     * Pool sizes scale with the processor count: with 4 processors the core size is 5 threads and
     * the maximum is 9.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

    protected NoteListFragment.Callbacks mCallbacks;
    protected NoteListFragment mFragment;
    protected Common.Filter mFilter;
    protected boolean mInActionMode;
    protected final List<NoteDao> mNoteDaos;

    /**
     * Names threads "NoteBaseAdapter #1", "#2" and so on; the counter is atomic because threads
     * may be created concurrently, and it is static, so numbering runs across every adapter
     * instance.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, TAG + " #" + mCount.getAndIncrement());
        }
    };
    /**
     * Static, so one pool is shared by every instance of every subclass; NoteGridAdapter submits
     * its per-row attachment checks here.
     */
    protected static final Executor BACKGROUND_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), sThreadFactory);

    /**
     * Caches a row's child views in the row's tag so rebinding skips findViewById; a binder shows
     * either the plain group (icon, title, info) or the encrypted group (lock, lock title) and
     * hides the other.
     */
    public static class ViewHolder {
        ToggleImageButton checkButton;
        ImageView optionView;
        ImageView attachmentView;
        TextView infoView;
        TextView headView;

        LinearLayout unEncryptLayout;
        ImageView iconView;
        TextView titleView;

        LinearLayout encryptLayout;
        ImageView lockView;
        TextView lockTitleView;
    }


    /**
     * The context is cast to NoteListFragment.Callbacks, so passing a context that does not
     * implement it throws ClassCastException here. R.layout.item_note is only the default resource
     * ArrayAdapter keeps; rows come from the subclass's getView.
     */
    public NoteBaseAdapter(Context context, NoteListFragment fragment, Common.Filter filter, boolean inActionMode) {
        super(context, R.layout.item_note);
        mCallbacks = (NoteListFragment.Callbacks) context;
        mFragment = fragment;
        mFilter = filter;
        mInActionMode = inActionMode;
        // Each single call on this list locks it, so an add or remove from one thread is not seen
        // half-done by another.
        mNoteDaos = Collections.synchronizedList(new ArrayList<NoteDao>());
    }


    @Override
    public int getCount() {
        // Counts mNoteDaos rather than ArrayAdapter's own storage, so ArrayAdapter's add or remove
        // methods do not change what the view shows.
        return mNoteDaos.size();
    }

    @Override
    public NoteDao getItem(int position) {
        // Throws IndexOutOfBoundsException for a position at or past getCount().
        return mNoteDaos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row slot, not the note: after setItems or removeItem the same id can name
        // a different note.
        return position;
    }

    /**
     * Only stores the flag; rows already on screen change when getView binds them again.
     */
    public void setInActionMode(boolean inActionMode) {
        mInActionMode = inActionMode;
    }

    /**
     * Copies the references from daos into mNoteDaos, so later changes to the caller's list do not
     * reach the adapter.
     */
    public void setItems(List<NoteDao> daos) {
        mNoteDaos.clear();
        mNoteDaos.addAll(daos);
        notifyDataSetChanged();
    }

    public void removeItem(NoteDao dao) {
        // Removes the first entry equal to dao; if none matches the list is unchanged but the view
        // is still notified.
        mNoteDaos.remove(dao);
        notifyDataSetChanged();
    }

    public void clearItems() {
        // Empties the list and notifies the view even when it was already empty.
        if (mNoteDaos != null) {
            mNoteDaos.clear();
        }
        notifyDataSetChanged();
    }

    public void syncItemWith(NoteBaseAdapter baseAdapter) {
        // The copy is taken before setItems clears mNoteDaos; if baseAdapter is this adapter,
        // clearing first would empty the source and leave the list blank.
        List<NoteDao> daos = new ArrayList<>(baseAdapter.mNoteDaos);
        setItems(daos);
    }


    /**
     * Values are read from dao when the row is bound, so a later tap acts on the note this row
     * showed at that time even if the list has changed since.
     */
    protected void setPopupMenu(final NoteDao dao, View anchorView) {
        final String noteId = dao.getNoteId();
        final String title = dao.getTitle();
        final String notebookId = dao.getNotebookId();
        final boolean inTrash = dao.isRecycle();
        final boolean isEncrypt = dao.isEncrypt();
        final AclVo aclVo = dao.getAclVo();

        // A new PopupMenu is built on every tap, so visibility rules below use the linked UID,
        // shortcut state and connectivity as they are at tap time.
        anchorView.setOnClickListener(v -> {
            final long linkedUID = NetUtils.getLinkedUID(getContext());
            PopupMenu popupMenu = new PopupMenu(getContext(), v);
            Menu menu = popupMenu.getMenu();
            MenuInflater inflater = new MenuInflater(getContext());
            // Checks run in order: a trashed note gets the trash menu whatever the filter; then
            // the smart-joined filter; then the owner menu, which needs both a filter other than
            // JOINED and a UID equal to the linked UID. For example, the user's own note under the
            // JOINED filter falls through to the joined menu.
            if (inTrash) {
                inflater.inflate(R.menu.option_note_in_trash, menu);

            } else if (mFilter == Common.Filter.SMART_JOINED) {
                inflater.inflate(R.menu.option_joined_note_in_smart, menu);

            } else if (mFilter != Common.Filter.JOINED && dao.getUID() == linkedUID) {
                inflater.inflate(R.menu.option_note, menu);

            } else {
                inflater.inflate(R.menu.option_joined_note, menu);
                MenuItem infoItem = menu.findItem(R.id.info);
                if (infoItem != null) {
                    // Info shows only when the ACL permission is exactly "rw"; a null ACL or any
                    // other value hides it.
                    infoItem.setVisible(aclVo != null && "rw".equals(aclVo.getPerm()));
                }
            }

            // check capability
            MenuItem copyItem;
            // The item whose target matches the note's current state is hidden: an encrypted note
            // loses copy_to_encrypt and a plain note loses copy_to_plaintext. findItem returns
            // null when the inflated menu lacks the item, hence the check.
            if (isEncrypt) {
                copyItem = menu.findItem(R.id.copy_to_encrypt);

            } else {
                copyItem = menu.findItem(R.id.copy_to_plaintext);
            }
            if (copyItem != null) {
                copyItem.setVisible(false);
            }

            // Add/remove shortcut
            final boolean isShortcut = NoteUtils.isShortcut(getContext(), ShortcutDao.Category.NOTE, noteId);
            // Exactly one of add and remove shortcut is visible when the menu holds both, based on
            // whether the note is a shortcut now.
            MenuItem addShortcutItem = menu.findItem(R.id.add_to_shortcut);
            if (addShortcutItem != null) {
                addShortcutItem.setVisible(!isShortcut);
            }
            MenuItem removeShortcutItem = menu.findItem(R.id.remove_shortcut);
            if (removeShortcutItem != null) {
                removeShortcutItem.setVisible(isShortcut);
            }

            // share
            if (!NetworkUtil.isNetworkConnected(getContext())) {
                // Share is hidden while there is no network connection.
                MenuItem shareItem = menu.findItem(R.id.share);
                if (shareItem != null) {
                    shareItem.setVisible(false);
                }
            }

            // exit
            if (aclVo != null && !CollectionUtils.isNullOrEmpty(aclVo.getDSMGroup())) {
                // Exit is hidden whenever the ACL lists at least one DSM group.
                MenuItem exitItem = menu.findItem(R.id.exit);
                if (exitItem != null) {
                    exitItem.setVisible(false);
                }
            }

            // event handling
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                if (menuItem.getItemId() == R.id.add_to_shortcut) {
                    addShortcut(noteId);

                } else if (menuItem.getItemId() == R.id.remove_shortcut) {
                    removeShortcut(noteId);

                } else if (menuItem.getItemId() == R.id.rename) {
                    rename(noteId, title);

                } else if (menuItem.getItemId() == R.id.copy) {
                    copymove("copy", noteId, notebookId, CopyMoveDialogFragment.EncAction.NONE);

                } else if (menuItem.getItemId() == R.id.copy_to_encrypt) {
                    copymove("copy", noteId, notebookId, CopyMoveDialogFragment.EncAction.PLAIN_TO_ENCRYPT);

                } else if (menuItem.getItemId() == R.id.copy_to_plaintext) {
                    copymove("copy", noteId, notebookId, CopyMoveDialogFragment.EncAction.ENCRYPT_TO_PLAIN);

                } else if (menuItem.getItemId() == R.id.move) {
                    copymove("move", noteId, notebookId, CopyMoveDialogFragment.EncAction.NONE);

                } else if (menuItem.getItemId() == R.id.info) {
                    showInfo(noteId, notebookId, isEncrypt);

                } else if (menuItem.getItemId() == R.id.share) {
                    showShare(noteId, isEncrypt);

                } else if (menuItem.getItemId() == R.id.move_to_trash) {
                    moveToTrash(dao);

                } else if (menuItem.getItemId() == R.id.recover) {
                    restore(noteId);

                } else if (menuItem.getItemId() == R.id.delete) {
                    delete(dao);

                } else if (menuItem.getItemId() == R.id.exit) {
                    exitJoined(dao);

                } else {
                    return false;
                }

                popupMenu.dismiss();
                return true;
            });

            popupMenu.show();
        });
    }


    /**
     * The note id goes into the loader's Bundle and onCreateLoader reads it back, so the loader is
     * built from its arguments rather than from the captured parameter. The bundle must reach
     * onCreateLoader, since args is dereferenced there.
     */
    private void addShortcut(final String noteId) {
        Bundle bundle = new Bundle();
        bundle.putString("noteId", noteId);
        LoaderUtil.runLoader(LoaderManager.getInstance((AppCompatActivity) getContext()), 101, bundle, new LoaderManager.LoaderCallbacks<Result<Uri>>() {
            @NonNull
            @Override
            public Loader<Result<Uri>> onCreateLoader(int id, @Nullable Bundle args) {
                String noteId = args.getString("noteId");
                return new CreateShortcutLoader(getContext(), noteId, ShortcutDao.Category.NOTE);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<Result<Uri>> loader, Result<Uri> result) {
                // Only AlreadyInShortcutException produces a message; success and any other
                // exception finish without feedback.
                if (result.hasException() && result.getException() instanceof AlreadyInShortcutException) {
                    ErrMsg msg = new ErrMsg(getContext());
                    msg.setTitle(R.string.shortcut);
                    msg.setMessage(R.string.error_already_in_shortcut);
                    msg.setPositiveButton(R.string.str_ok, null);
                    msg.show();
                }
            }

            @Override
            public void onLoaderReset(@NonNull Loader<Result<Uri>> loader) {
            }
        });
    }

    /**
     * Starts the shortcut-removal loader; it gives no feedback when it finishes.
     */
    private void removeShortcut(String noteId) {
        Bundle bundle = new Bundle();
        bundle.putString("noteId", noteId);
        LoaderUtil.runLoader(LoaderManager.getInstance((AppCompatActivity) getContext()), 102, bundle, new LoaderManager.LoaderCallbacks<Result<Void>>() {
            @NonNull
            @Override
            public Loader<Result<Void>> onCreateLoader(int id, @Nullable Bundle args) {
                String noteId = args.getString("noteId");
                return new DeleteShortcutLoader(getContext(), noteId, ShortcutDao.Category.NOTE);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<Result<Void>> loader, Result<Void> data) {
            }

            @Override
            public void onLoaderReset(@NonNull Loader<Result<Void>> loader) {
            }
        });
    }


    /**
     * Opens the rename dialog pre-filled with the current title; the loader starts only after the
     * dialog reports a new title.
     */
    protected void rename(final String noteId, String noteTitle) {
        RenameDialogFragment dialogFragment = RenameDialogFragment.newInstance(noteTitle);
        dialogFragment.setCallbacks(newTitle -> {
            // Surrounding spaces are dropped before the check: "  Plan  " becomes "Plan", while "
            // " becomes empty and shows the error instead of starting a loader.
            String title = newTitle.trim();
            if (TextUtils.isEmpty(title)) {
                ErrMsg msg = new ErrMsg(getContext());
                msg.setTitle(R.string.rename);
                msg.setMessage(R.string.error_empty_note_title);
                msg.setPositiveButton(R.string.str_ok, null);
                msg.show();
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("noteId", noteId);
                bundle.putString("noteTitle", title);
                // The trimmed title is what the loader stores, and the adapter's list is not
                // updated here.
                LoaderUtil.runLoader(LoaderManager.getInstance((AppCompatActivity) getContext()), 407, bundle, new LoaderManager.LoaderCallbacks<Void>() {
                    @NonNull
                    @Override
                    public Loader<Void> onCreateLoader(int id, @Nullable Bundle args) {
                        String noteId = args.getString("noteId");
                        String noteTitle = args.getString("noteTitle");
                        return new RenameNoteLoader(getContext(), noteId, noteTitle);
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<Void> loader, Void aVoid) {
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<Void> loader) {
                    }
                });
            }
        });
        // getContext() must be an AppCompatActivity for this cast to succeed; the same holds for
        // every LoaderManager.getInstance call in this class.
        dialogFragment.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), RenameDialogFragment.TAG);
    }


    /**
     * action is passed to the dialog as "copy" or "move"; both completion callbacks are empty, so
     * the adapter's list is not changed by this method.
     */
    private void copymove(String action, final String noteId, String notebookId, CopyMoveDialogFragment.EncAction encAction) {
        CopyMoveDialogFragment dialogFragment = CopyMoveDialogFragment.newInstance(action, noteId, notebookId, encAction);
        dialogFragment.setCallbacks(new CopyMoveDialogFragment.Callbacks() {
            @Override
            public void onCopyCompleted(ArrayList<String> fileIds, String destPath) {
            }

            @Override
            public void onMovedCompleted(ArrayList<String> fileIds, String destPath) {
            }
        });
        dialogFragment.show(((FragmentActivity) getContext()).getSupportFragmentManager(), CopyMoveDialogFragment.TAG);
    }


    /**
     * The dialog receives the note id, its notebook and its encryption flag; nothing returns to
     * the adapter.
     */
    private void showInfo(final String noteId, String notebookId, boolean isEncrypt) {
        InfoDialogFragment dialogFragment = InfoDialogFragment.newInstance(noteId, notebookId, isEncrypt);
        dialogFragment.show(((FragmentActivity) getContext()).getSupportFragmentManager(), InfoDialogFragment.TAG);
    }


    private void showShare(String noteId, boolean isEncrypt) {
        // Common.SHARE_NOTE tells the share dialog that the shared object is a note.
        ShareDialogFragment dialogFragment = ShareDialogFragment.newInstance(Common.SHARE_NOTE, noteId, isEncrypt);
        dialogFragment.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), ShareDialogFragment.TAG);
    }


    /**
     * Nothing happens until the user confirms; cancel simply closes the dialog.
     */
    private void moveToTrash(NoteDao dao) {
        (new AlertDialog.Builder(getContext()))
                .setTitle(R.string.delete)
                .setMessage(R.string.move_trash_confirm)
                .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("noteId", dao.getNoteId());
                    // The row is removed right after the loader is started, without waiting for
                    // its result, and onLoadFinished does nothing.
                    LoaderUtil.runLoader(LoaderManager.getInstance((AppCompatActivity) getContext()), 406, bundle, new LoaderManager.LoaderCallbacks<Result<Integer>>() {
                        @NonNull
                        @Override
                        public Loader<Result<Integer>> onCreateLoader(int id, @Nullable Bundle args) {
                            String noteId = args.getString("noteId");
                            MoveNoteToTrashLoader loader = new MoveNoteToTrashLoader(getContext());
                            loader.setNoteId(noteId);
                            return loader;
                        }

                        @Override
                        public void onLoadFinished(@NonNull Loader<Result<Integer>> loader, Result<Integer> data) {
                        }

                        @Override
                        public void onLoaderReset(@NonNull Loader<Result<Integer>> loader) {
                        }
                    });

                    // remove note from the list
                    removeItem(dao);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }


    /**
     * Unlike trash and delete, restoring neither asks for confirmation nor removes the row from
     * this list.
     */
    private void restore(String noteId) {
        Bundle bundle = new Bundle();
        bundle.putString("noteId", noteId);
        LoaderUtil.runLoader(LoaderManager.getInstance((AppCompatActivity) getContext()), 411, bundle, new LoaderManager.LoaderCallbacks<Result<Integer>>() {
            @NonNull
            @Override
            public Loader<Result<Integer>> onCreateLoader(int id, @Nullable Bundle args) {
                String noteId = args.getString("noteId");
                RestoreNoteLoader loader = new RestoreNoteLoader(getContext());
                loader.setNoteId(noteId);
                return loader;
            }

            @Override
            public void onLoadFinished(@NonNull Loader<Result<Integer>> loader, Result<Integer> data) {
            }

            @Override
            public void onLoaderReset(@NonNull Loader<Result<Integer>> loader) {
            }
        });
    }


    private void delete(NoteDao dao) {
        // The confirmation string takes a count argument, filled with 1 because a single note is
        // deleted; formatting follows the device's default locale.
        String msg = String.format(Locale.getDefault(), getContext().getString(R.string.delete_note_confirm), 1);
        (new AlertDialog.Builder(getContext()))
                .setTitle(R.string.delete)
                .setMessage(msg)
                .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("noteId", dao.getNoteId());
                    // As with moveToTrash, the row is removed as soon as the loader is started.
                    LoaderUtil.runLoader(LoaderManager.getInstance((AppCompatActivity) getContext()), 404, bundle, new LoaderManager.LoaderCallbacks<Result<Integer>>() {
                        @NonNull
                        @Override
                        public Loader<Result<Integer>> onCreateLoader(int id, @Nullable Bundle args) {
                            String noteId = args.getString("noteId");
                            DeleteNoteLoader loader = new DeleteNoteLoader(getContext());
                            loader.setNoteId(noteId);
                            return loader;
                        }

                        @Override
                        public void onLoadFinished(@NonNull Loader<Result<Integer>> loader, Result<Integer> data) {
                        }

                        @Override
                        public void onLoaderReset(@NonNull Loader<Result<Integer>> loader) {
                        }
                    });

                    // remove note from the list
                    removeItem(dao);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void exitJoined(NoteDao dao) {
        Bundle bundle = new Bundle();
        bundle.putString("noteId", dao.getNoteId());
        // Runs without a confirmation dialog, and the row is removed right after the loader is
        // started.
        LoaderUtil.runLoader(LoaderManager.getInstance((AppCompatActivity) getContext()), 601, bundle, new LoaderManager.LoaderCallbacks<Result<Integer>>() {
            @NonNull
            @Override
            public Loader<Result<Integer>> onCreateLoader(int id, @Nullable Bundle args) {
                String noteId = args.getString("noteId");
                ExitJoinedLoader loader = new ExitJoinedLoader(getContext(), ShortcutDao.Category.NOTE);
                loader.setObjId(noteId);
                // The linked UID and its owner name are looked up when the loader is created, so
                // they reflect the current link rather than the one at bind time.
                final long UID = NetUtils.getLinkedUID(getContext());
                final String UNAME = NetUtils.getOwnerName(getContext(), UID);
                loader.setUsername(UNAME);
                return loader;
            }

            @Override
            public void onLoadFinished(@NonNull Loader<Result<Integer>> loader, Result<Integer> data) {
            }

            @Override
            public void onLoaderReset(@NonNull Loader<Result<Integer>> loader) {
            }
        });

        // remove note from the list
        removeItem(dao);
    }

}
