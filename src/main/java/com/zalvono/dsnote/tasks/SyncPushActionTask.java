/*
 * Drains the local queue of pending sync actions by pushing them to the server one at a time,
 * oldest first. Each pass of doNetworkAction reads the single row with the smallest ctime from
 * SyncProvider, maps its action name through RequestEnum to the matching push action class with
 * the row's source and data values, and deletes the row only when that action returns a result
 * without an exception. While the network is down, or when an action yields no result or an
 * exception, the thread sleeps 60 seconds and reads the head of the queue again. The loop ends
 * when the queue is empty or the query returns null.
 */
package com.zalvono.dsnote.tasks;

import android.content.Context;
import android.database.Cursor;

import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.providers.SyncProvider;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.tasks.pushactions.CopyNoteAction;
import com.zalvono.dsnote.tasks.pushactions.CreateAttachmentAction;
import com.zalvono.dsnote.tasks.pushactions.CreateNoteAction;
import com.zalvono.dsnote.tasks.pushactions.CreateNotebookAction;
import com.zalvono.dsnote.tasks.pushactions.DeleteAttachmentAction;
import com.zalvono.dsnote.tasks.pushactions.DeleteNoteAction;
import com.zalvono.dsnote.tasks.pushactions.DeleteNotebookAction;
import com.zalvono.dsnote.tasks.pushactions.DeleteShortcutAction;
import com.zalvono.dsnote.tasks.pushactions.DeleteTagAction;
import com.zalvono.dsnote.tasks.pushactions.ExitJoinedAction;
import com.zalvono.dsnote.tasks.pushactions.RestoreNoteAction;
import com.zalvono.dsnote.tasks.pushactions.SetNoteAction;
import com.zalvono.dsnote.tasks.pushactions.SetNotebookAction;
import com.zalvono.dsnote.tasks.pushactions.SetShortcutAction;
import com.zalvono.dsnote.tasks.pushactions.SetTagAction;
import com.zalvono.lib.net.NetworkTask;
import com.zalvono.sylib.utilities.util.NetworkUtil;

import java.io.IOException;

public class SyncPushActionTask extends NetworkTask<Void, Void, Void> {
    
    private static final String TAG = SyncPushActionTask.class.getSimpleName();
    
    /**
     * Used for every content resolver call and the connectivity check, and handed to each push
     * action.
     */
    private Context mContext;
    
    public SyncPushActionTask(Context context) {
        mContext = context;
    }
    
    @Override
    protected Void doNetworkAction() throws IOException {
        while (true) {
            // Only one row is read per pass, with limit 1 appended to the sort order, so rows
            // queued while the task runs are still picked up and actions go out in creation order.
            final Cursor cursor = mContext.getContentResolver().query(
                    SyncProvider.CONTENT_URI_SYNCS, 
                    null, 
                    null, 
                    null, 
                    "ctime asc limit 1");
            
            if (cursor != null) {
                // An empty queue ends the task; the cursor is closed before leaving.
                if (cursor.getCount() == 0) {
                    cursor.close();
                    break;
                }
                
                // Connectivity is checked before each action, so while offline the head row is
                // neither sent nor removed.
                if (!NetworkUtil.isNetworkConnected(mContext)) {
                    // Due to the network issues, the next sync action will be done after 60 seconds
                    try {
                        Thread.sleep(60 * 1000);
                    } catch (InterruptedException e) {}
                    
                    cursor.close();
                    continue;
                }
                
                // A failed move skips the row read and goes straight to closing the cursor and
                // querying again.
                if (cursor.moveToFirst()) {
                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                    // source and data are passed on as raw strings; each action class reads them
                    // itself, and some take only source.
                    String object = cursor.getString(cursor.getColumnIndex("source"));
                    String extraData = cursor.getString(cursor.getColumnIndex("data"));

                    String action = cursor.getString(cursor.getColumnIndex("action"));

                    Result<?> result = null;
                    // NOTE_EDIT, NOTE_MOVE, NOTE_SAVE and NOTE_EDIT_TAG all go to SetNoteAction,
                    // and NOTE_MOVE_TO_TRASH and NOTE_DELETE both go to DeleteNoteAction; a name
                    // with no case here leaves result null.
                    switch (RequestEnum.fromName(action)) {
                    case NOTEBOOK_CREATE:
                        CreateNotebookAction cnbAction = new CreateNotebookAction(mContext, object, extraData);
                        result = cnbAction.perform();
                        break;
                    case NOTEBOOK_RENAME:
                        result = new SetNotebookAction(mContext, object, extraData).perform();
                        break;
                    case NOTEBOOK_DELETE:
                        result = new DeleteNotebookAction(mContext, object).perform();
                        break;
                    case NOTE_CREATE:
                        result = new CreateNoteAction(mContext, object, extraData).perform();
                        break;
                    case NOTE_COPY:
                        result = new CopyNoteAction(mContext, object, extraData).perform();
                        break;
                    case NOTE_EDIT:
                    case NOTE_MOVE:
                    case NOTE_SAVE:
                    case NOTE_EDIT_TAG:
                        result = new SetNoteAction(mContext, object, extraData).perform();
                        break;
                    case NOTE_MOVE_TO_TRASH:
                    case NOTE_DELETE:
                        result = new DeleteNoteAction(mContext, object, extraData).perform();
                        break;
                    case NOTE_RESTORE:
                        result = new RestoreNoteAction(mContext, object).perform();
                        break;
                    case JOINED_EXIT:
                        result = new ExitJoinedAction(mContext, object, extraData).perform();
                        break;
                    case ATTACHMENT_CREATE:
                        result = new CreateAttachmentAction(mContext, object, extraData).perform();
                        break;
                    case ATTACHMENT_DELETE:
                        result = new DeleteAttachmentAction(mContext, object, extraData).perform();
                        break;
                    case SHORTCUT_CREATE:
                        result = new SetShortcutAction(mContext, object, extraData).perform();
                        break;
                    case SHORTCUT_DELETE:
                        result = new DeleteShortcutAction(mContext, object, extraData).perform();
                        break;
                    case TAG_RENAME:
                        result = new SetTagAction(mContext, object, extraData).perform();
                        break;
                    case TAG_DELETE:
                        result = new DeleteTagAction(mContext, object).perform();
                        break;
                    default:
                        break;
                    }
                    
                    // The row is deleted by its _id only on success, so a failed action stays at
                    // the head of the queue and is tried again on the next pass.
                    if (result != null && !result.hasException()) {
                        mContext.getContentResolver().delete(SyncProvider.CONTENT_URI_SYNCS,
                                "_id = ? ",
                                new String[] { id });
                    } else {
                        // Waiting after a failure keeps a repeatedly failing action from spinning
                        // in a tight loop; an interrupt only shortens the wait.
                        try {
                            Thread.sleep(60*1000);
                        } catch (InterruptedException e) {}
                    }
                }
                
                // Closed every pass because a new cursor is opened at the top of the loop.
                cursor.close();
            } else {
                // A null cursor from the provider also ends the task, leaving any queued rows in
                // place.
                break;
            }
        }

        return null;
    }

}
