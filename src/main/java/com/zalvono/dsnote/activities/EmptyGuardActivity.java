/*
 * Routes every start to either the login or the main screen and then closes itself, so it never
 * stays behind in the back stack. A copy of the start extras is forwarded, with only the "user"
 * key renamed.
 */
package com.zalvono.dsnote.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.utils.NetUtils;

/**
 * Screen-less guard between the launchers (splash, widgets, logout) and the app: without a linked
 * account, or after a logout, it opens the login screen, otherwise the main screen. The extras it
 * was started with (widget "action" codes, "redirect", the launch address) are handed on.
 */
public class EmptyGuardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent source = getIntent();
        // The extras are copied so they can be edited. With none, an empty bundle is used, so the
        // lookups below find nothing instead of failing.
        final Bundle extras = source.getExtras() != null ? new Bundle(source.getExtras()) : new Bundle();
        // A launch URI names the account "user"; the login screen reads it as "account".
        if (extras.containsKey("user")) {
            extras.putString(Common.ARG_ACCOUNT, extras.getString("user"));
            extras.remove("user");
        }

        // The extra stored under Common.LOGOUT must equal Common.LOGOUT itself; any other value,
        // or no value, means no logout.
        final boolean logout = Common.LOGOUT.equals(extras.getString(Common.LOGOUT));
        // A linked UID of 0 or less counts as no account.
        final boolean linked = NetUtils.getLinkedUID(this) > 0;
        // Logout takes precedence: even a linked account goes to the login screen.
        final Intent intent = new Intent(this, logout || !linked ? LoginActivity.class : MainActivity.class);
        intent.putExtras(extras);
        if (logout) {
            // Nothing of the unlinked session stays behind the login screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
        finish();
    }
}
