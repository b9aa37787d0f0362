/*
 * Loads the linked user's notebooks from the note provider on a background thread. It fills a
 * ListPreference with titles as entries and object ids as values, then restores the saved choice
 * under "clipper_selected_notebook". fetchNotebooks fills mNotebookMap and mDefaultNotebookId,
 * which updateNotebookView later reads. Because of that, a selection resolves to a title only
 * after a fetch has finished. updateRetrieveView saves the content-retrieval type and shows a
 * matching summary.
 */
package com.zalvono.dsnote.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.providers.NoteProvider;

import java.util.LinkedHashMap;
import java.util.Map;

public class ClipperPrefUtils {
    private final SharedPreferences mPrefs;
    /**
     * Object id of the notebook whose preset column is 1; it stays "" when no row has that flag.
     */
    private String mDefaultNotebookId = "";
    /**
     * Maps object id to display title; LinkedHashMap keeps the cursor's row order for the list
     * entries.
     */
    private final Map<String, String> mNotebookMap = new LinkedHashMap<>();

    public ClipperPrefUtils(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void fetchNotebooks(final Context context, final ListPreference notebookListPref) {
        // The preference is disabled with a loading summary until the query returns, so nobody
        // picks from an empty list.
        notebookListPref.setEnabled(false);
        notebookListPref.setSummary(R.string.loading);
        new AsyncTask<Void, Void, Cursor>() {
            @Override
            protected Cursor doInBackground(Void... Voids) {
                // Only notebooks whose owner equals the linked user id are returned.
                long uid = NetUtils.getLinkedUID(context);
                return context.getContentResolver().query(NoteProvider.CONTENT_URI_NOTEBOOKS,
                        new String[]{"object_id", "title", "preset"},
                        "owner" + " = ? ", new String[]{Long.toString(uid)}, null);
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String objectId = cursor.getString(cursor.getColumnIndex("object_id"));
                        String title = cursor.getString(cursor.getColumnIndex("title"));
                        int preset = cursor.getInt(cursor.getColumnIndex("preset"));

                        if (TextUtils.isEmpty(title)) {
                            // A notebook with no title is listed under the default notebook name.
                            title = context.getString(R.string.default_notebook);
                        }
                        if (preset == 1) {
                            // If several rows have preset 1, the last one read becomes the
                            // default.
                            mDefaultNotebookId = objectId;
                        }
                        // A repeated object id replaces the title but keeps its first position.
                        mNotebookMap.put(objectId, title);
                    }
                    cursor.close();
                }

                // Entries and values are filled in the same order, so index i pairs a title with
                // its id.
                CharSequence[] entries = new CharSequence[mNotebookMap.size()];
                CharSequence[] entryValues = new CharSequence[mNotebookMap.size()];
                int index = 0;
                for (Map.Entry<String, String> entry : mNotebookMap.entrySet()) {
                    String objectId = entry.getKey();
                    String title = entry.getValue();
                    entries[index] = title;
                    entryValues[index] = objectId;
                    index++;
                }
                notebookListPref.setEntries(entries);
                notebookListPref.setEntryValues(entryValues);
                notebookListPref.setEnabled(true);
                notebookListPref.setSummary(null);

                String prevNotebookObjId = mPrefs.getString("clipper_selected_notebook", "");
                // With no saved choice, the default notebook is selected.
                String objectId = TextUtils.isEmpty(prevNotebookObjId) ? mDefaultNotebookId : prevNotebookObjId;
                updateNotebookView(notebookListPref, objectId);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void updateNotebookView(ListPreference notebookListPref, String objectId) {
        String title = mNotebookMap.get(objectId);
        // Check if the selected notebook is existed or not.
        objectId = TextUtils.isEmpty(title) ? mDefaultNotebookId : objectId;
        // The resolved id is written back, so a stale saved id is replaced.
        mPrefs.edit().putString("clipper_selected_notebook", objectId).apply();
        title = mNotebookMap.get(objectId);
        notebookListPref.setValue(objectId);
        notebookListPref.setSummary(title);
    }

    public void updateRetrieveView(ListPreference retrievePref, String retrieveType) {
        // retrieveType must not be null, since a switch on a null String throws. Values other than
        // the two cases keep the old summary but are still saved.
        switch (retrieveType) {
            case "simplified": {
                retrievePref.setSummary(R.string.simple_content);
                break;
            }
            case "whole": {
                retrievePref.setSummary(R.string.whole_content);
                break;
            }
        }
        mPrefs.edit().putString("clipper_retrieve_type", retrieveType).apply();
    }
}
