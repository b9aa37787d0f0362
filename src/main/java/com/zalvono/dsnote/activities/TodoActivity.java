package com.zalvono.dsnote.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.fragments.DrawerFragment;
import com.zalvono.dsnote.fragments.TodoFragment;
import com.zalvono.dsnote.migration.util.DataMigrateHelper;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.DBChecker;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.Utils;

public class TodoActivity extends BasicActivity implements DrawerFragment.Callbacks, TodoFragment.Callbacks {
    private static final String TAG = "TodoActivity";

    private DrawerLayout mDrawerLayout;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todo);

        // When the check fails, the method returns after setting the layout, so the toolbar, the
        // drawer listener, mDrawerLayout and the fragment are never set up.
        if (!DBChecker.checkDBForActivity(this)) {
            return;
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.navi_back);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        setSupportActionBar(toolbar);

        mDrawerLayout = findViewById(R.id.drw_layout);
        // Drawer work is tied to its visibility: the drawer's loader runs only while it is open,
        // and each opening also asks for a fresh sync status.
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(final View drawerView) {
                // The drawer fragment is looked up on every event rather than kept in a field; the
                // instanceof test also skips the call when the container is empty.
                final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.drawer);
                if (fragment instanceof DrawerFragment) {
                    final DrawerFragment drawerFragment = (DrawerFragment) fragment;
                    drawerFragment.startLoader();
                }
                // Each time the drawer opens, SyncService is started through ServiceHelper with
                // the SYNC_STATUS action.
                final Intent intent = new Intent(TodoActivity.this, SyncService.class);
                intent.putExtra("action", SyncService.Action.SYNC_STATUS);
                ServiceHelper.startService(TodoActivity.this, intent);

                // The soft keyboard is hidden because the drawer covers the focused field;
                // getCurrentFocus can return null when nothing has focus.
                final View focusedView = getCurrentFocus();
                if (focusedView != null) {
                    final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
            }

            @Override
            public void onDrawerClosed(final View drawerView) {
                final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.drawer);
                if (fragment instanceof DrawerFragment) {
                    final DrawerFragment drawerFragment = (DrawerFragment) fragment;
                    drawerFragment.stopLoader();
                }
            }

            @Override
            public void onDrawerSlide(final View drawerView, final float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(final int newState) {
            }
        });

        final Intent intent = getIntent();
        if (intent == null) {
            throw new IllegalArgumentException("Invalid arguments");
        }

        final String todoId = intent.getStringExtra("todoId");
        if (savedInstanceState == null) {
            // Create fragment
            final TodoFragment todoFragment = TodoFragment.newInstance(todoId);
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.left_container, todoFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The action-bar home item behaves like the back button, the same as the toolbar
            // navigation listener.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When a migration is needed, this resume skips receiver registration, so invalid-hash
        // broadcasts are not handled until a later resume.
        if (DataMigrateHelper.checkNeedDataMigration(this, false)) {
            return;
        }

        onResumeAfterMigration();
    }

    /**
     * Registers mNSHashReceiver for the INVALID_NSHASH action; onPause removes it, so it only
     * listens while the activity is in the foreground.
     */
    private void onResumeAfterMigration() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalvono.dsnote.INVALID_NSHASH");
        LocalBroadcastManager.getInstance(this).registerReceiver(mNSHashReceiver, filter);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNSHashReceiver);

        super.onPause();
    }

    @Override
    public void onShortcutItemClicked() {
        // Closes the drawer, then returns up to MainActivity with "drawerItem" set to the shortcut
        // section; the five handlers that follow this pattern differ only in that constant.
        mDrawerLayout.closeDrawer(Gravity.START);

        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("drawerItem", DrawerFragment.ITEM_SHORTCUT);
        NavUtils.navigateUpTo(this, intent);
    }

    @Override
    public void onAllNotesItemClicked() {
        mDrawerLayout.closeDrawer(Gravity.START);

        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("drawerItem", DrawerFragment.ITEM_ALL_NOTES);
        NavUtils.navigateUpTo(this, intent);
    }

    @Override
    public void onNotebookItemClicked() {
        mDrawerLayout.closeDrawer(Gravity.START);

        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("drawerItem", DrawerFragment.ITEM_NOTEBOOK);
        NavUtils.navigateUpTo(this, intent);
    }

    @Override
    public void onTagItemClicked() {
        mDrawerLayout.closeDrawer(Gravity.START);

        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("drawerItem", DrawerFragment.ITEM_TAG);
        NavUtils.navigateUpTo(this, intent);
    }

    @Override
    public void onJoinedItemClicked() {
        mDrawerLayout.closeDrawer(Gravity.START);

        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("drawerItem", DrawerFragment.ITEM_JOINED);
        NavUtils.navigateUpTo(this, intent);
    }

    @Override
    public void onSearchItemClicked() {
        // Unlike the section handlers, search and settings open a new activity on top of this one
        // and leave this screen in the back stack.
        startActivity(new Intent(this, SearchActivity.class));
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    public void onTodoItemClicked() {
        mDrawerLayout.closeDrawer(Gravity.START);

        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("drawerItem", DrawerFragment.ITEM_TODO);
        NavUtils.navigateUpTo(this, intent);
    }

    @Override
    public void onSettingItemClicked() {
        // The settings intent is built by the MainSetting entry of DisplayPrefsActivity.Type.
        final Intent settingIntent = DisplayPrefsActivity.Type.MainSetting.getIntent(this);
        startActivity(settingIntent);
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    public void onCreateNoteClicked(int todoType) {
        //do nothing
    }


    /**
     * Handles the invalid-hash broadcast: it logs the stored hash next to the one carried in the
     * "hash" extra, then starts the logout-with-confirmation flow from Utils.
     */
    private final BroadcastReceiver mNSHashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The action is compared again because the receiver is an ordinary BroadcastReceiver;
            // with the single-action filter registered above, this check always passes.
            if (intent.getAction().equals("com.zalvono.dsnote.INVALID_NSHASH")) {
                final String hash = intent.getStringExtra("hash");

                Log.e(TAG, "Different hash: old: " + NetUtils.getNSHash(context) + ", new: " + hash);
                Utils.errorLogoutWithConfirm(TodoActivity.this);
            }
        }
    };

    @Override
    public void onTodoRemoved(String todoId) {
        // When the fragment reports that the shown to-do was removed, the activity closes because
        // it has nothing left to show.
        finish();
    }
}
