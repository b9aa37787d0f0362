/*
 * Downloads one remote file to a local path on a background thread while a horizontal progress
 * dialog shows the percentage, then reports the result through OnDownload. downloadFile shows the
 * dialog and posts CMD_START to DownloadHandler. That handler runs startDownload, which blocks in
 * doGet and posts progress to CommandHandler as CMD_UPDATE. When the download ends it posts
 * CMD_FINISH, and DownloadHandler forwards that to CommandHandler, which runs release on the
 * thread that built the manager.
 */
package com.zalvono.lib.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zalvono.lib.R;
import com.zalvono.lib.net.ConnectionClient;
import com.zalvono.lib.net.NetDownloadItem;
import com.zalvono.lib.net.NotifierHttpGetEntity;

import java.io.File;
import java.io.IOException;

public class DownloadFileManager {
    private static final int CMD_START = 0;
    private static final int CMD_UPDATE = 1;
    private static final int CMD_FINISH = 2;

    /**
     * The progress step passed to NotifierHttpGetEntity is size / INCREMENT_COUNT, capped at
     * INCREMENT_SIZE. A 10,000,000 size gives 400,000, and a 100,000,000 size gives 4,000,000,
     * which is capped to 1,000,000.
     */
    private static final long INCREMENT_SIZE = 1000 * 1000;
    private static final int INCREMENT_COUNT = 25;

    /**
     * release uses these two flags to pick the callback: finish on success, error on failure, and
     * nothing if the user cancelled.
     */
    private boolean mDownloaded = false;
    private boolean mCancel = false;

    /**
     * Created in the constructor with no Looper, so it runs on the constructing thread's looper.
     * Dialog updates and callbacks happen there.
     */
    private CommandHandler mCmdHandler = null;

    private NetDownloadItem mNetDownloadItem;
    private Context mContext;
    private DownloadHandler mHandler = null;
    private ConnectionClient mClient = null;
    private Looper mLooper = null;

    private OnDownload mOnDownload = null;
    private ProgressDialog mProgressDialog = null;
    private NotifierHttpGetEntity mNotifierGet = null;

    public interface OnDownload {
        void finish(String path);
        void error();
    }

    public DownloadFileManager(Context context, NetDownloadItem item, OnDownload cb) {
        mNetDownloadItem = item;
        mContext = context;
        mOnDownload = cb;

        // The dedicated download thread; its looper is quit in release.
        HandlerThread ht = new HandlerThread("downloadManager", Thread.NORM_PRIORITY);
        ht.start();
        mLooper = ht.getLooper();

        mHandler = new DownloadHandler(mLooper);

        // Removes any existing file at the destination before a new download.
        File temp = new File(item.getDstPath());
        if (temp.exists()) {
            temp.delete();
        }

        mCmdHandler = new CommandHandler();
    }

    public void downloadFile() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mContext.getText(R.string.processing));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setProgress(0);
        // Both the back-key cancel and the dialog button stop the entity and set mCancel, so
        // release reports no error for a user abort.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != mNotifierGet) {
                    mNotifierGet.stop();
                }
                mCancel = true;
            }
        });
        mProgressDialog.setButton(
            DialogInterface.BUTTON_POSITIVE, mContext.getString(android.R.string.cancel),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (null != mNotifierGet) {
                        mNotifierGet.stop();
                    }
                    mCancel = true;
                }
            });

        mDownloaded = false;
        mProgressDialog.show();

        // Starts the transfer on the download thread so that doGet does not block the caller.
        mHandler.sendEmptyMessage(CMD_START);
    }

    public void finish() {

    }

    private class CommandHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case CMD_FINISH:
                release();
                break;
            case CMD_UPDATE:
                if (mProgressDialog != null) {
                    mProgressDialog.setProgress(msg.arg1);
                }
                break;
            }
        }
    }

    private class DownloadHandler extends Handler {

        public DownloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case CMD_START:
                startDownload();
                break;
            // release is not run here because it dismisses the dialog and quits this thread's own
            // looper.
            case CMD_FINISH:
                mCmdHandler.sendEmptyMessage(CMD_FINISH);
                break;
            }
        }
    }

    private void startDownload() {
        mClient = new ConnectionClient(mNetDownloadItem.getSchemeRegistry());
        try {
            // A zero or negative size becomes 1, so the percentage division below never divides by
            // zero.
            long size = (0 >= mNetDownloadItem.getSize()) ? 1 : mNetDownloadItem.getSize();
            final long fsize = size;

            long inc = size / INCREMENT_COUNT;
            inc = (INCREMENT_SIZE < inc) ? INCREMENT_SIZE : inc;

            mClient.setOnProgressUpdate(new ConnectionClient.OnProgressUpdate() {

                @Override
                public void update(long progress, String path) {
                    if (mCmdHandler != null) {
                        Message msg = mCmdHandler.obtainMessage(CMD_UPDATE);
                        // Progress 2,500,000 of size 10,000,000 gives 25.
                        msg.arg1 = (int)(progress * 100 / fsize);
                        mCmdHandler.sendMessage(msg);
                    }
                }

            });

            mNotifierGet = new NotifierHttpGetEntity(mNetDownloadItem.getSrcPath(), inc);

            mClient.doGet(mNetDownloadItem.getSrcPath(), mNetDownloadItem.getDstPath(), mNotifierGet);
            // Reached only when doGet returns without throwing.
            mDownloaded = true;
        } catch (IOException e) {
            // Deletes the partial file so no truncated download is left behind.
            File temp = new File(mNetDownloadItem.getDstPath());
            if (temp.exists()) {
                temp.delete();
            }
            mDownloaded = false;
        } finally {
            // Being in finally, this runs after success, IOException or any other exception, so
            // release always follows.
            mHandler.sendEmptyMessage(CMD_FINISH);
        }
    }

    private void release() {
        if (null != mLooper) {
            mLooper.quit();
        }

        if (null != mOnDownload) {
            // A download that succeeded reports success even if cancel was also pressed.
            if (mDownloaded) {
                mOnDownload.finish(mNetDownloadItem.getDstPath());
            } else if (!mCancel) {
                mOnDownload.error();
            }
        }

        if (null != mClient) {
            // Any exception is swallowed so that the dialog below is still dismissed.
            try {
                mClient.release();
            } catch (Exception e) {

            }
        }

        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
