/*
 * Lets the user pick the notebook a newly placed home-screen widget shows. The widget id comes
 * from the launching intent, and without a valid id the screen closes at once. A choice reported
 * by NotebookListAppWidgetFragment draws the widget and returns RESULT_OK with that id. Every
 * other exit leaves the RESULT_CANCELED set at the start.
 */
package com.zalvono.dsnote.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.fragments.NotebookListAppWidgetFragment;
import com.zalvono.dsnote.receivers.NotebookAppWidgetProvider;

/**
 * Configure screen of the notebook widget: the chosen notebook (or "shortcut") is stored for the
 * widget and the widget drawn with it.
 */
public class NotebookAppWidgetConfigureActivity extends BasicActivity implements
        NotebookListAppWidgetFragment.Callbacks {

    /**
     * Stays INVALID_APPWIDGET_ID until read from the intent extras.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving without a choice cancels placing the widget.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_appwidget_configure);
        setTitle(R.string.appwidget_select_notebook);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Only on first creation; after a rotation the fragment manager restores the existing
        // list, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, NotebookListAppWidgetFragment.newInstance(),
                            NotebookListAppWidgetFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void onCancelClicked() {
        finish();
    }

    @Override
    public void onNotebookSelected(String notebookId, boolean isSmartNotebook) {
        // isSmartNotebook is not used, so every kind of notebook id is passed on the same way.
        NotebookAppWidgetProvider.updateAppWidget(this, AppWidgetManager.getInstance(this),
                mAppWidgetId, notebookId);

        // The widget host expects the configure result to carry the widget id back.
        final Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, result);
        finish();
    }
}
