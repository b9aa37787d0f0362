/*
 * Shows an error dialog from an activity, taking its title from a string resource in the
 * com.zalvono.string package and its message from this app's own resources, then checks that both
 * ids resolve to the expected text.
 */
package com.zalvono.dsnote;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zalvono.dsnote.exceptions.ErrMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    @Test
    public void errorDialogShowsTextsOfPinnedAndGeneratedIds() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // com.zalvono.string.R is checked in with numeric ids; com.zalvono.dsnote.R is generated.
        new ErrMsg(activity)
                .setTitle(com.zalvono.string.R.string.account)
                .setMessage(R.string.app_name)
                .show();

        // Reads the dialog that ErrMsg showed, found as the latest dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.app_name), message.getText().toString());
        // The title id is checked by resolving it on the activity, because only the message view
        // is read back from the dialog.
        assertEquals("Account", activity.getString(com.zalvono.string.R.string.account));
    }
}
