package com.zalvono.sylib.passcode;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.ActionMode;

/**
 * Activity base class that uses a Toolbar as the action bar and keeps track of the one open action
 * mode.
 */
public class ToolbarActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private ActionMode mActionMode;

    /**
     * Set toolbar and use it as the support action bar.
     *
     * @param resId Resource ID for Toolbar
     */
    public void setToolBar(int resId) {
        // Must be called before startActionMode, which uses mToolbar without a null check.
        mToolbar = (Toolbar) findViewById(resId);
        setSupportActionBar(mToolbar);
    }

    /**
     * Get toolbar.
     *
     * @return Toolbar
     */
    public Toolbar getToolBar() {
        return mToolbar;
    }


    /**
     * Set title for toolbar
     *
     * @param title Title
     */
    public void updateToolBarTitle(CharSequence title) {
        if (mToolbar != null)
            mToolbar.setTitle(title);
        // Both are updated because the action bar may be missing or may not be this toolbar.
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    /**
     * Set title for toolbar
     *
     * @param resid Title Resource ID
     */
    public void updateToolBarTitle(int resid) {
        if (mToolbar != null)
            mToolbar.setTitle(resid);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(resid);
    }


    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
    }

    /**
     * Start action mode.
     *
     * @param callback Callback function for action mode
     */
    @Override
    @Nullable
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // The action mode is started on the toolbar instead of the window, so it shows inside the
        // toolbar.
        mActionMode = mToolbar.startActionMode(callback);
        return mActionMode;
    }

    /**
     * Invoked when action mode is destroyed.
     */
    public void onActionModeDestroy() {
        mActionMode = null;
    }

    /**
     * Close action mode
     *
     * @return true if an action mode was open and has been closed
     */
    public boolean closeActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            onActionModeDestroy();
            return true;
        }
        return false;
    }
}
