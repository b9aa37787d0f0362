package com.zalvono.dsnote.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.fragments.BasePrefsSettingFragment;
import com.zalvono.dsnote.fragments.PrefsSettingsFragment;
import com.zalvono.dsnote.utils.EdgeToEdgeHelper;

/**
 * Shows one settings page, chosen by Type: the full settings of a signed-in user (MainSetting),
 * or the settings that apply before signing in (LoginSetting).
 */
public class DisplayPrefsActivity extends AppCompatActivity {
    private static final String EXTRA_TYPE = "type";
    private static final String FRAGMENT_TAG = "prefs";

    public enum Type {
        MainSetting,
        LoginSetting;

        public Intent getIntent(Context context) {
            Intent intent = new Intent(context, DisplayPrefsActivity.class);
            intent.putExtra(EXTRA_TYPE, name());
            return intent;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate and applied to the content view after
        // setContentView.
        EdgeToEdgeHelper.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_prefs);
        EdgeToEdgeHelper.applyToContentView(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.navi_back);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        // A page added before re-creation is restored by the fragment manager.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = getType() == Type.LoginSetting
                    ? new LoginSettingsFragment()
                    : new PrefsSettingsFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment, FRAGMENT_TAG)
                    .commit();
        }
        if (fragment instanceof BasePrefsSettingFragment) {
            setTitle(((BasePrefsSettingFragment) fragment).getTitleResId());
        }
    }

    /** The page asked for; an intent without a known type shows the main settings. */
    private Type getType() {
        String type = getIntent().getStringExtra(EXTRA_TYPE);
        if (type != null) {
            for (Type t : Type.values()) {
                if (t.name().equals(type)) {
                    return t;
                }
            }
        }
        return Type.MainSetting;
    }

    /**
     * The settings reachable from the sign-in screen: the passcode lock and sharing usage data,
     * which need no server.
     */
    public static class LoginSettingsFragment extends BasePrefsSettingFragment {
        @Override
        public int getTitleResId() {
            return R.string.login_settings;
        }

        @Override
        public void onCreateBasePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.login_settings);
        }
    }
}
