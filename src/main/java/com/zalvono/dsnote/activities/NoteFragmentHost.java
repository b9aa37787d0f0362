/*
 * Shares two actions between the screens that host the note fragment: saving a note's title,
 * content and brief in the background through a loader, and resolving a tapped note link.
 * pressNoteLink keeps no state of its own. The caller holds the running PressNoteLinkTask and must
 * pass the returned task back on the next call; only then can a new tap abort the lookup still in
 * progress.
 */
package com.zalvono.dsnote.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.NoteLinkDao;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.loaders.SetNoteLoader;
import com.zalvono.dsnote.tasks.PressNoteLinkTask;
import com.zalvono.dsnote.utils.LoaderUtil;
import com.zalvono.dsnote.vos.html.HtmlVo;

/**
 * What the screens hosting NoteFragment (MainActivity, NoteActivity, SearchActivity) do alike for
 * its callbacks: saving the shown note through SetNoteLoader (id 408) and following a note link.
 */
final class NoteFragmentHost {
    private static final String TAG = "NoteFragmentHost";

    /**
     * Static helpers only; never instantiated.
     */
    private NoteFragmentHost() {
    }

    /**
     * A null vo saves nothing. The encrypt flag alone decides whether the password reaches the
     * loader, so with encrypt false the password is ignored even if set.
     */
    static void saveNote(final FragmentActivity activity, HtmlVo vo, final String noteId,
                         final boolean encrypt, final String password) {
        if (vo == null) {
            return;
        }
        // Read when saveNote is called, not when the loader is created, so the callbacks capture
        // plain final strings instead of holding vo.
        final String title = vo.getTitle();
        final String content = vo.getContent();
        final String brief = vo.getBrief();
        // Every save uses the same id, 408, in this activity's LoaderManager.
        LoaderUtil.runLoader(LoaderManager.getInstance(activity), 408, null,
                new LoaderManager.LoaderCallbacks<Result<Integer>>() {
                    @Override
                    public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                        SetNoteLoader loader = new SetNoteLoader(activity);
                        loader.setNoteId(noteId);
                        loader.setTitle(title);
                        loader.setContent(content);
                        loader.setBrief(brief);
                        // The password is passed on only for encrypted notes.
                        if (encrypt) {
                            loader.setPassword(password);
                        }
                        return loader;
                    }

                    @Override
                    public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> result) {
                    }

                    @Override
                    public void onLoaderReset(Loader<Result<Integer>> loader) {
                    }
                });
    }

    /**
     * Looks the linked note up with PressNoteLinkTask, aborting the running lookup (only one runs at
     * a time), and runs onFound when it exists; otherwise says the link is invalid. A link without a
     * notebook or note id is ignored. Returns the lookup now running.
     */
    static PressNoteLinkTask pressNoteLink(final FragmentActivity activity, PressNoteLinkTask running,
                                           NoteLinkDao linkDao, final ProgressDialog progress,
                                           final Runnable onFound) {
        // Both ids are required. When either is empty nothing starts, and the caller's task is
        // handed back unchanged so it can still be tracked and aborted later.
        if (TextUtils.isEmpty(linkDao.getNotebookId()) || TextUtils.isEmpty(linkDao.getNoteId())) {
            Log.w(TAG, "notebook or note is empty, ignore this operation");
            return running;
        }
        // A finished task is left alone; only one still running is aborted before the new lookup
        // replaces it.
        if (running != null && !running.isComplete()) {
            running.abort();
        }
        PressNoteLinkTask task = new PressNoteLinkTask(activity, linkDao);
        // A failure dismisses the dialog and shows the same message as a note that does not exist.
        task.setOnGenericExceptionListener(e -> {
            progress.dismiss();
            showInvalidNoteLink(activity);
            Log.e(TAG, "press note link failed", e);
        });
        // found is true when the linked note exists. onFound runs only then, after the dialog is
        // gone.
        task.setOnCompleteListener(found -> {
            progress.dismiss();
            if (found) {
                onFound.run();
            } else {
                showInvalidNoteLink(activity);
            }
        });
        task.execute();
        // Shown after the task starts; whichever listener fires first dismisses it.
        progress.show();
        return task;
    }

    /**
     * Error dialog whose single OK button only closes it.
     */
    private static void showInvalidNoteLink(FragmentActivity activity) {
        new ErrMsg(activity)
                .setTitle(R.string.invalid_note_link)
                .setMessage(R.string.error_note_not_exist)
                .setPositiveButton(R.string.str_ok, null)
                .show();
    }
}
