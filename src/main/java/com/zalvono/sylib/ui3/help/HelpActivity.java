/*
 * Shows a help document under a toolbar. onCreate reads the document type, app name and an
 * optional follow-up Intent from the launching Intent. It sets the toolbar title from the type and
 * places a HelpFragment built from the type and app name in the container. Leaving by back or by
 * the toolbar navigation icon starts the stored follow-up Intent, if any, before the activity
 * finishes.
 */
package com.zalvono.sylib.ui3.help;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zalvono.sylib.ui3.R;

public class HelpActivity extends AppCompatActivity {

    /**
     * The type and app name keys are reused as argument keys by HelpFragment.newInstance.
     */
    public static final String ACTION_NAME = "com.zalvono.lib.HELP";
    public static final String KEY_TYPE = "type";
    public static final String KEY_APP_NAME = "appName";
    public static final String KEY_NEXT_ACTIVITY_INTENT = "nextActivityIntent";

    private Toolbar mToolbar;
    private Intent mNextActivityIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation goes through onBackPressed so the toolbar icon also launches the
                // follow-up activity.
                HelpActivity.this.onBackPressed();
            }
        });

        int titleId;
        String type;
        // A missing extra makes appName null rather than empty; HelpFragment treats both the same
        // through TextUtils.isEmpty and falls back to its own app name lookup.
        String appName = "";

        Intent intent = getIntent();
        if (intent != null) {
            type = intent.getStringExtra(KEY_TYPE);
            appName = intent.getStringExtra(KEY_APP_NAME);

            Parcelable parcelable = intent.getParcelableExtra(KEY_NEXT_ACTIVITY_INTENT);
            if (parcelable != null && parcelable instanceof Intent) {
                mNextActivityIntent = (Intent) parcelable;
            }
        } else {
            // Without a launching Intent the plain Help document is shown and there is no
            // follow-up activity.
            type = DocumentType.Help.name();
        }

        DocumentType documentType = DocumentType.getType(type);
        titleId = documentType.getTitleId();
        // A title id of 0 names no resource, so the toolbar keeps the title it already has.
        if (titleId != 0) {
            mToolbar.setTitle(titleId);
        }

        final HelpFragment fragment = HelpFragment.newInstance(type, appName);
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();

    }

    @Override
    public void onBackPressed() {
        // The follow-up activity is started before super finishes this one.
        if (mNextActivityIntent != null) {
            startActivity(mNextActivityIntent);
        }

        super.onBackPressed();
    }
}
