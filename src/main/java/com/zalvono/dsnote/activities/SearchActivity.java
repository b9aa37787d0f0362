/*
 * Hosts the search list and shows a chosen note either in a right-hand pane or, when the layout
 * has no right_container, in a separate NoteActivity. In two-pane mode a stack of note links
 * records the notes opened in the right pane, so Back can walk back through earlier notes that
 * still exist before leaving the screen. While resumed, and only if no data migration is pending,
 * it listens for a local broadcast about an invalid hash and prompts a logout. Callbacks from the
 * note pane remove the note fragment, animate the panes for full screen, save notes, and open the
 * folder picker, whose grant is then persisted.
 */
package com.zalvono.dsnote.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.NoteLinkDao;
import com.zalvono.dsnote.fragments.NoteFragment;
import com.zalvono.dsnote.fragments.SearchFragment;
import com.zalvono.dsnote.migration.util.DataMigrateHelper;
import com.zalvono.dsnote.tasks.PressNoteLinkTask;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.NoteUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.html.HtmlVo;

import java.util.Stack;

public class SearchActivity
        extends BasicActivity
        implements SearchFragment.Callbacks,
        NoteFragment.Callbacks {

    private static final String TAG = "SearchActivity";

    /**
     * Set only when the inflated layout contains right_container; it decides between swapping a
     * fragment and starting NoteActivity.
     */
    private boolean mTwoPane;

    /**
     * Kept so it can be aborted on cancel or destroy, and handed back into pressNoteLink on the
     * next link press.
     */
    private PressNoteLinkTask mPressNoteLinkTask;
    private ProgressDialog mProgressDialog;

    /**
     * Notes shown in the right pane, with the one currently shown on top; the Boolean is passed on
     * as isUseSynchroCache. Entries are pushed only in two-pane mode, and every push in this class
     * uses false.
     */
    private Stack<Pair<NoteLinkDao, Boolean>> mStack;

    private final BroadcastReceiver mNSHashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zalvono.dsnote.INVALID_NSHASH")) {
                String hash = intent.getStringExtra("hash");
                // Logs the stored hash next to the one carried in the "hash" extra before asking
                // the user to log out.
                Log.e(TAG, "Different hash: old: " + NetUtils.getNSHash(context)
                        + ", new: " + hash);

                Utils.errorLogoutWithConfirm(SearchActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.navi_back);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.processing));
        mProgressDialog.setOnCancelListener(dialog -> {
            if (mPressNoteLinkTask != null && !mPressNoteLinkTask.isComplete()) {
                mPressNoteLinkTask.abort();
            }
        });

        if (findViewById(R.id.right_container) != null) {
            mTwoPane = true;
        }

        // On recreation the FragmentManager restores the search fragment itself, so it is only
        // added on the first creation.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent == null) {
                throw new IllegalArgumentException("Invalid arguments");
            }

            FragmentManager fm = getSupportFragmentManager();

            FragmentTransaction ft = fm.beginTransaction();
            SearchFragment searchFragment = SearchFragment.newInstance();
            ft.replace(R.id.left_container, searchFragment, SearchFragment.TAG);
            ft.commit();
        }

        // The stack is rebuilt empty on every onCreate, so link history does not survive
        // recreation.
        mStack = new Stack<>();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When a migration is needed, checkNeedDataMigration takes over and the receiver is not
        // registered for this resume.
        if (DataMigrateHelper.checkNeedDataMigration(this, false)) {
            return;
        }

        onResumeAfterMigration();
    }

    private void onResumeAfterMigration() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalvono.dsnote.INVALID_NSHASH");
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mNSHashReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause pairs with the registration in
        // onResumeAfterMigration, so no broadcast reaches a paused screen.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mNSHashReceiver);

        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker returns no Intent, so there is no URI to keep.
        if (data == null) {
            return;
        }

        if (requestCode == Common.REQUEST_CODE_PERMISSION) {
            Uri uri = data.getData();
            // Taking both read and write grants as persistable keeps access to the chosen folder
            // across app and device restarts.
            int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            getContentResolver().takePersistableUriPermission(uri, takeFlags);
        }
    }

    @Override
    public void onBackPressed() {
        // Pops the note currently shown, then checks earlier entries from the top down. The first
        // one whose note still exists is reopened and stays on the stack as the current note, and
        // missing ones are discarded. Example: stack [A, B, C] with C shown and B deleted: C is
        // popped, B is popped, A is shown and the stack is [A]. If the stack runs empty, normal
        // Back handling runs.
        if (!mStack.isEmpty()) {
            mStack.pop();
            while (!mStack.isEmpty()) {
                Pair<NoteLinkDao, Boolean> peek = mStack.peek();
                NoteLinkDao linkDao = peek.first;
                boolean isUseSynchroCache = peek.second;

                final boolean isSmartNotebook = linkDao.isSmartNotebook();
                final String notebookId = linkDao.getNotebookId();
                final String noteId = linkDao.getNoteId();
                if (NoteUtils.isNoteExist(this, isSmartNotebook, notebookId, noteId, isUseSynchroCache)) {
                    // Calls selectNote rather than onNoteSelected so the remaining history is not
                    // cleared.
                    selectNote(isSmartNotebook, notebookId, noteId, isUseSynchroCache);
                    return;
                }
                mStack.pop();
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (mPressNoteLinkTask != null && !mPressNoteLinkTask.isComplete()) {
            mPressNoteLinkTask.abort();
        }

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNoteSelected(boolean isSmartNotebook, String notebookId, String noteId, boolean isUseSynchroCache) {
        // A pick from the search list starts a fresh history holding only this note.
        selectNote(isSmartNotebook, notebookId, noteId, isUseSynchroCache);
        if (mTwoPane) {
            mStack.clear();

            NoteLinkDao linkDao = NoteLinkDao.createNoteLinkDao(isSmartNotebook, notebookId, noteId);
            mStack.push(new Pair<>(linkDao, false));
        }
    }

    private void selectNote(boolean isSmartNotebook, String notebookId, String noteId, boolean isUseSynchroCache) {
        if (mTwoPane) {
            // Only notebookId and noteId reach the fragment; the other two arguments are used only
            // by the single-pane path.
            NoteFragment detailFragment = NoteFragment.newInstance(notebookId, noteId);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.right_container, detailFragment, NoteFragment.TAG)
                    .commit();
        } else {
            Intent i = new Intent(this, NoteActivity.class);
            i.putExtra("isSmartNotebook", isSmartNotebook);
            i.putExtra("notebookId", notebookId);
            i.putExtra("noteId", noteId);
            // The cache flag travels to NoteActivity under the key "recycle".
            i.putExtra("recycle", isUseSynchroCache);

            startActivity(i);
        }
    }

    @Override
    public void onFullScreenClicked(boolean isCurrentFullScreen) {
        if (!mTwoPane) {
            return;
        }

        // When true, both panes slide left by a third of the root width over 200 ms, and the list
        // pane is then hidden. When false, the list pane is hidden at once with no animation.
        if (isCurrentFullScreen) {
            final View view = findViewById(R.id.root_container);
            final View leftContainerView = findViewById(R.id.left_container);
            final View rightContainerView = findViewById(R.id.right_container);

            // Example: a 1200 px wide root gives a 400 px slide.
            int transX = view.getWidth() / 3;
            final View[] animSubjects = {leftContainerView, rightContainerView};
            for (final View v : animSubjects) {
                // A hardware layer is used only while the animation runs and is dropped in
                // onAnimationEnd.
                v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                v.animate().translationXBy(-1 * transX).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        v.setLayerType(View.LAYER_TYPE_NONE, null);
                        leftContainerView.setVisibility(View.GONE);
                        // The right pane's offset is reset so it lays out from its normal position
                        // once the left pane is gone; the left pane keeps its -transX offset.
                        if (v == rightContainerView) {
                            rightContainerView.setTranslationX(0.0f);
                            rightContainerView.requestLayout();
                        }
                    }
                });
            }
        } else {
            View leftView = findViewById(R.id.left_container);
            leftView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNormalScreenClicked(boolean isCurrentFullScreen) {
        if (!mTwoPane) {
            return;
        }

        // Reverses the full-screen slide: the left pane still sits at -transX, so moving it by
        // +transX returns it to 0, provided the root width has not changed in between.
        if (isCurrentFullScreen) {
            final View view = findViewById(R.id.root_container);
            final View leftView = findViewById(R.id.left_container);

            int transX = view.getWidth() / 3;

            leftView.setVisibility(View.VISIBLE);
            leftView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            leftView.animate().translationXBy(transX).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    leftView.setLayerType(View.LAYER_TYPE_NONE, null);
                    leftView.requestLayout();
                }
            });
        } else {
            View detailContainer = findViewById(R.id.left_container);
            detailContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCancelClicked() {
        // Removes whatever fragment sits in the right pane; the transaction is committed even when
        // there is nothing to remove. The stack is left as it is.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.right_container);
        if (fragment != null) {
            ft.remove(fragment);
        }

        ft.commit();
    }

    @Override
    public void onMoveToTrash() {
        // Same removal of the right-pane fragment as onCancelClicked.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.right_container);
        if (fragment != null) {
            ft.remove(fragment);
        }

        ft.commit();
    }

    @Override
    public void onExitJoined() {
        // Same removal of the right-pane fragment as onCancelClicked.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.right_container);
        if (fragment != null) {
            ft.remove(fragment);
        }

        ft.commit();
    }

    @Override
    public void onNoteLinkPressed(final NoteLinkDao linkDao) {
        // The previous task is passed in and the returned one replaces it. The callback opens the
        // linked note without the synchro cache and, in two-pane mode, pushes it so Back returns
        // to the note that held the link.
        mPressNoteLinkTask = NoteFragmentHost.pressNoteLink(this, mPressNoteLinkTask, linkDao, mProgressDialog, () -> {
            selectNote(linkDao.isSmartNotebook(), linkDao.getNotebookId(), linkDao.getNoteId(), false);
            if (mTwoPane) {
                mStack.push(new Pair<>(linkDao, false));
            }
        });
    }

    @Override
    public void onSaveNote(HtmlVo vo, String noteId, boolean isEncrypted, String password) {
        NoteFragmentHost.saveNote(this, vo, noteId, isEncrypted, password);
    }

    @Override
    public void onGrainPermission() {
        // The picked tree comes back to onActivityResult under REQUEST_CODE_PERMISSION.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, Common.REQUEST_CODE_PERMISSION);
    }
}
