/*
 * Starts a notebook export: unless the user turned it off, a warning dialog comes first, then
 * ExportDialogActivity opens with the two flags given to export. The flags live in fields because
 * the dialog's OK handler runs later.
 */
package com.zalvono.dsnote.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.ExportDialogActivity;

public class ExportPrefUtils {
    private final Context mContext;

    private boolean mUnlinkAfterExport;
    private boolean mSelectUnSync;

    public ExportPrefUtils(Context context) {
        mContext = context;
    }

    public void export() {
        export(false, false);
    }

    public void export(boolean unlinkAfterExport, final boolean selectUnSync) {
        mUnlinkAfterExport = unlinkAfterExport;
        mSelectUnSync = selectUnSync;

        final SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The preference defaults to true, so the warning shows until the user ticks no_remind and
        // presses OK; only OK leads on to the chooser.
        if (prfs.getBoolean("export_notebook_alert", true)) {
            new AlertDialog.Builder(mContext)
                .setTitle(R.string.export_notebook)
                .setView(R.layout.dialog_export_notebook_alert)
                .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                    final AlertDialog dlg = (AlertDialog) dialog;
                    final CheckBox checkBox = dlg.findViewById(R.id.no_remind);
                    // Stores the inverse of the box, so a ticked box turns the warning off.
                    prfs.edit().putBoolean("export_notebook_alert",
                        !checkBox.isChecked()).apply();
                    showDestinationChooser();
                }).show();
        } else {
            showDestinationChooser();
        }
    }

    /**
     * Passes the flags stored by the most recent export call.
     */
    private void showDestinationChooser() {
        Intent it = new Intent(mContext, ExportDialogActivity.class);
        it.putExtra("unlinkAfterExport", mUnlinkAfterExport);
        it.putExtra("selectUnSync", mSelectUnSync);
        mContext.startActivity(it);
    }
}
