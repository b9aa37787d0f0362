/*
 * Runs an export wizard whose page fragments are all created up front and switched by showing one
 * and hiding the rest, so the visible fragment is the wizard's position. The notebook page hands
 * the chosen IDs to the encrypt page, which reports back when it finishes or is cancelled. On
 * finish the activity either closes or, when asked, runs a LogoutTask behind a blocking progress
 * dialog and then hands over to EmptyGuardActivity with logout extras.
 */
package com.zalvono.dsnote.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.tech.freak.wizardpager.model.Page;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.tasks.LogoutTask;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.wizardpager.fragments.EncryptListFragment;
import com.zalvono.dsnote.wizardpager.fragments.NotebookListFragment;
import com.zalvono.dsnote.wizardpager.models.ExportWizardModel;
import com.zalvono.dsnote.wizardpager.pages.EncryptListPage;
import com.zalvono.lib.net.NetworkTask;

import java.io.File;
import java.util.List;

/**
 * Export wizard: pick notebooks, then unlock encrypted notes and write the export file. Started by
 * ExportPrefUtils with "unlinkAfterExport" (sign out when the export is done) and "selectUnSync"
 * (preselect the notebooks with unsynced changes).
 */
public class ExportDialogActivity extends BasicActivity implements
        NotebookListFragment.Callbacks,
        EncryptListFragment.Callbacks {
    private static final String TAG = ExportDialogActivity.class.getSimpleName();

    private ExportWizardModel mWizardModel;
    private boolean mUnlinkAfterExport;
    private boolean mSelectUnSync;

    private LogoutTask mLogoutTask;
    private ProgressDialog mProgressDialog;

    /**
     * Keeps the wizard's pages across configuration changes, together with the page fragments,
     * which retain their instances.
     */
    public static class WizardHolder extends ViewModel {
        private ExportWizardModel mModel;

        /**
         * The model is built on the first request and reused by every activity instance this
         * ViewModel outlives. It is made from the context passed in, which onCreate gives as the
         * application context.
         */
        ExportWizardModel getModel(Context context) {
            if (mModel == null) {
                mModel = new ExportWizardModel(context);
            }
            return mModel;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_dialog);
        setTitle(R.string.export_notebook);

        final Intent intent = getIntent();
        mUnlinkAfterExport = intent.getBooleanExtra("unlinkAfterExport", false);
        mSelectUnSync = intent.getBooleanExtra("selectUnSync", false);

        // The provider returns the same holder after rotation, so what the pages hold survives
        // along with their fragments.
        mWizardModel = new ViewModelProvider(this).get(WizardHolder.class)
                .getModel(getApplicationContext());

        // The dialog cannot be cancelled, so the user cannot dismiss it while the logout runs.
        // Only the finish listener or onDestroy closes it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.processing));

        // All pages are added at once and the later ones hidden, so the encrypt page's fragment
        // exists when the notebooks are chosen.
        final FragmentManager fm = getSupportFragmentManager();
        final List<Page> pages = mWizardModel.getCurrentPageSequence();
        // The first page's tag shows whether the fragments already exist. After a configuration
        // change the manager restores them, and adding them again would duplicate them.
        if (fm.findFragmentByTag(pages.get(0).getKey()) == null) {
            final FragmentTransaction ft = fm.beginTransaction();
            for (int i = 0; i < pages.size(); i++) {
                final Page page = pages.get(i);
                final Fragment fragment = page.createFragment();
                ft.add(R.id.container, fragment, page.getKey());
                if (i > 0) {
                    ft.hide(fragment);
                }
            }
            ft.commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog's window from outliving the activity if it is destroyed
        // while the dialog shows.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back steps to the previous page. Only on the first page does the default behaviour close
        // the activity.
        if (getCurrentPageIndex() > 0) {
            onPrevClicked();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Returns the index of the first page whose fragment is added and not hidden. It falls back to
     * 0 when none is visible, so Back then leaves the activity.
     */
    private int getCurrentPageIndex() {
        final List<Page> pages = mWizardModel.getCurrentPageSequence();
        for (int i = 0; i < pages.size(); i++) {
            final Fragment fragment = getSupportFragmentManager().findFragmentByTag(pages.get(i).getKey());
            if (fragment != null && !fragment.isHidden()) {
                return i;
            }
        }
        return 0;
    }

    private void showPage(int index) {
        final FragmentManager fm = getSupportFragmentManager();
        final List<Page> pages = mWizardModel.getCurrentPageSequence();
        final FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < pages.size(); i++) {
            final Fragment fragment = fm.findFragmentByTag(pages.get(i).getKey());
            // A page without an added fragment is skipped. An index matching no fragment therefore
            // hides all of them.
            if (fragment == null) {
                continue;
            }
            if (i == index) {
                ft.show(fragment);
            } else {
                ft.hide(fragment);
            }
        }
        ft.commit();
    }

    // PageFragmentCallbacks

    @Override
    public Page onGetPage(String key) {
        return mWizardModel.findByKey(key);
    }

    // NotebookListFragment.Callbacks, EncryptListFragment.Callbacks

    @Override
    public void onPrevClicked() {
        // On the first page, "previous" closes the wizard instead.
        final int index = getCurrentPageIndex();
        if (index > 0) {
            showPage(index - 1);
        } else {
            finish();
        }
    }

    @Override
    public void onNotebooksSelected(List<String> data) {
        // Without a chosen notebook there is nothing to export; the list stays.
        if (data == null || data.isEmpty()) {
            return;
        }
        // The IDs are stored on the encrypt page's model before its fragment is shown, so the
        // fragment reads them from there.
        final EncryptListPage page = (EncryptListPage) mWizardModel.findByKey(EncryptListPage.TAG);
        page.setNotebookIds(data);
        // Index 1 assumes the encrypt page is second in the page sequence.
        showPage(1);
    }

    @Override
    public boolean isSelectUnSync() {
        return mSelectUnSync;
    }

    @Override
    public void onCompressed(File file) {
        // This only logs the path; the wizard's end is signalled by onFinished or onCancelled.
        Log.d(TAG, "exported to " + file.getPath());
    }

    @Override
    public void onCancelled() {
        finish();
    }

    @Override
    public void onFinished() {
        // With "unlinkAfterExport" the activity stays open until the logout completes, and the
        // listener finishes it.
        if (mUnlinkAfterExport) {
            logout();
        } else {
            finish();
        }
    }

    /**
     * Signs out as the settings screen does, once the export the user asked for before signing out
     * is written.
     */
    private void logout() {
        // Both values are read before the task starts and captured by the listener for the extras
        // it sends on.
        final String address = NetUtils.getAddress(this);
        final String account = NetUtils.getAccount(this);
        // A task still running from an earlier call is aborted, so only the newest task's listener
        // hands over.
        if (mLogoutTask != null && !mLogoutTask.isComplete()) {
            mLogoutTask.abort();
        }
        mLogoutTask = new LogoutTask(this);
        mLogoutTask.setOnFinishListener(new NetworkTask.OnFinishListener() {
            @Override
            public void onFinish() {
                mProgressDialog.hide();
                Intent intent = new Intent(ExportDialogActivity.this, EmptyGuardActivity.class);
                Bundle bundle = new Bundle();
                // The guard sends this logout to the login screen in a cleared task, forwarding
                // address and account with it.
                bundle.putString("logout", "logout");
                bundle.putString("address", address);
                bundle.putString("account", account);
                intent.putExtras(bundle);
                // The guard is never in the task to go up to (it finishes itself): start it.
                startActivity(intent);
                finish();
            }
        });
        // The thread pool lets the task run without queuing behind other AsyncTasks. The dialog
        // then blocks the screen until onFinish hides it.
        mLogoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mProgressDialog.show();
    }
}
