/*
 * Runs note synchronization as a foreground Android service. Start commands are turned into
 * messages for a handler on a private worker thread. That handler runs each pull or push on a
 * single-thread executor and blocks until it finishes, so only one sync job runs at a time. Each
 * outcome passes through broadcastSyncStatus, which records the current status, last sync time and
 * last error. It then announces them by local broadcast and by an EventBus SyncStatusEvent.
 * Progress events from EventBus are combined into one percentage. A foreground-service timeout
 * sets a flag that makes every later step give up until the next start command clears it.
 */
package com.zalvono.dsnote.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.dsnote.callables.SyncPullCallable;
import com.zalvono.dsnote.callables.SyncPushCallable;
import com.zalvono.dsnote.callables.operations.RequestEnum;
import com.zalvono.dsnote.exceptions.ErrorCodeException;
import com.zalvono.dsnote.migration.util.DataMigrateHelper;
import com.zalvono.dsnote.net.ApiRequest;
import com.zalvono.dsnote.providers.SyncProvider;
import com.zalvono.dsnote.utils.ContentUtil;
import com.zalvono.dsnote.utils.DBChecker;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.SyncNotifyUtil;
import com.zalvono.sylib.util.IOUtils;
import com.zalvono.sylibx.gdprhelper.GDPRHelper;

import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Keeps all sync state in its fields. onStartCommand writes them on the main thread, and the
 * handler thread reads them, so broadcastSyncStatus is synchronized.
 */
public class SyncService extends Service {

    private static final String TAG = "SyncService";

    // 3 minutes
    public static final int THREE_MINS = 180000;

    // 5 seconds
    public static final int FIVE_SECONDS = 5000;

    // 7 mins
    public static final int FG_SYNC_BASE_PERIOD = 420000;

    // 45 mins
    public static final int BG_SYNC_BASE_PERIOD = 2700000;

    /**
     * Keys for the extras read in onStartCommand; ARG_ACTION must hold an Action, and
     * ARG_PUSH_REQUEST must hold a RequestEnum.
     */
    public static final String ARG_ACTION = "action";

    public static final String ARG_DATA = "data";

    public static final String ARG_PUSH_REQUEST = "push";

    public static final String ARG_SOURCE = "source";

    public static final String ARG_FILEID = "fileid";

    /**
     * Local broadcast actions; INTENT_SYNCING is sent for PULLING, PUSHING and UPDATE_PROCESS, and
     * INTENT_SYNC_FINISHED for IDLE and ERROR.
     */
    public static final String INTENT_SYNCING = "com.zalvono.dsnote.SYNC_PULL_STARTING";

    public static final String INTENT_SYNC_FINISHED = "com.zalvono.dsnote.SYNC_PULL_FINISHED";

    /**
     * Created in onCreate on the looper of mHandlerThread, so every message, and every blocking
     * pull or push, runs on that one worker thread.
     */
    private SyncHandler mHandler;

    private HandlerThread mHandlerThread;

    /**
     * Read by SyncHandler to drop duplicate PULL or PUSH requests, and written only by
     * broadcastSyncStatus.
     */
    private SyncStatus mSyncStatus = SyncStatus.IDLE;

    /**
     * Time of the last sync that ended IDLE, restored from the "pref_sync" preferences and
     * persisted again on each IDLE broadcast.
     */
    private Long mTimeMillis = System.currentTimeMillis();

    // Contains the exception detail when sync error occurs.
    private Exception mException = null;

    private float mPushProcess = 0;

    private float mPullProcess = 0;

    // Whether to keep the error object id in the reported sync error.
    private boolean mRecordErrorObjId = false;

    /**
     * Written from onTimeout and resetTimeoutStopIfNeeded and read on the handler and executor
     * paths, hence volatile.
     */
    volatile boolean mIsTimeoutStop = false;

    /**
     * UPDATE_PROCESS carries a progress value only; like PULLING and PUSHING it is broadcast as
     * INTENT_SYNCING.
     */
    public enum SyncStatus {
        PULLING,
        PUSHING,
        IDLE,
        ERROR,
        UPDATE_PROCESS
    }

    /**
     * Sent as the ARG_ACTION extra; SYNC_STATUS only rebroadcasts the stored state, and
     * PULL_MANUAL also clears the stored error.
     */
    public enum Action {
        SYNC_STATUS,
        PULL_PAUSE,
        PULL_RESUME,
        PULL_MANUAL,
        PULL,
        PULL_PERIOD,
        PUSH
    }

    /**
     * Posted to the default EventBus at the end of every broadcastSyncStatus call.
     */
    public static class SyncStatusEvent {

        private final SyncStatus mStatus;

        public SyncStatusEvent(SyncStatus status) {
            mStatus = status;
        }

        public static SyncStatusEvent error() {
            return new SyncStatusEvent(SyncStatus.ERROR);
        }

        public static SyncStatusEvent normal() {
            return new SyncStatusEvent(SyncStatus.IDLE);
        }

        public boolean isSyncError() {
            return mStatus == SyncStatus.ERROR;
        }
    }

    /**
     * Received by onProcessUpdate, which stores process under the pull or push slot chosen by
     * type.
     */
    public static class SyncProcessEvent {

        private final Type type;

        private final float process;

        public SyncProcessEvent(Type type, float process) {
            this.type = type;
            this.process = process;
        }

        public enum Type {
            PULL,
            PUSH
        }
    }

    /**
     * Serializes all sync work. Messages are filtered on enqueue in sendMessageAtTime and acted on
     * in handleMessage. The actual network work runs in futures on a shared single-thread
     * executor, and handleMessage waits on those futures.
     */
    private static class SyncHandler extends Handler {

        /**
         * Message codes; PULL_RESUME and PUSH_RESUME fall through into PULL and PUSH in
         * handleMessage after their own step.
         */
        public static final int PULL = 1;

        public static final int PULL_PAUSE = 2;

        public static final int PULL_RESUME = 3;

        public static final int PULL_PERIOD = 4;

        public static final int PUSH = 5;

        public static final int PUSH_RESUME = 6;

        private final SyncService mService;

        private final Context mContext;

        /**
         * Static, so a new SyncHandler from a later service instance shuts down the pool left by
         * the previous one in its constructor.
         */
        private static ExecutorService sExecutorService;

        private static final DefaultThreadFactory sThreadFactory= new DefaultThreadFactory();

        /**
         * While set, PULL messages reschedule themselves instead of pulling; only PULL_RESUME
         * clears it.
         */
        private final AtomicBoolean mPaused = new AtomicBoolean(false);

        /**
         * Kept so PULL_PAUSE and notifyTimeout can cancel the running job; volatile because
         * notifyTimeout reads it from the main thread.
         */
        private volatile FutureTask<Boolean> mPullFutureTask;

        private volatile FutureTask<Boolean> mPushFutureTask;

        /**
         * Base delay between periodic pulls, replaced by PULL_PERIOD messages.
         */
        private int mPullPeriod = FG_SYNC_BASE_PERIOD;

        /**
         * Called from onTimeout on the main thread while the handler thread may be blocked in
         * get(). cancel(true) interrupts the executor thread, and it also makes get() throw
         * CancellationException, so the handler thread returns.
         */
        void notifyTimeout() {
            if (mPullFutureTask != null && !mPullFutureTask.isDone()) {
                mPullFutureTask.cancel(true);
            }
            if (mPushFutureTask != null && !mPushFutureTask.isDone()) {
                mPushFutureTask.cancel(true);
            }
            // Clears every queued message, including the self-rescheduling PULL and PUSH_RESUME
            // chains.
            removeCallbacksAndMessages(null);
        }

        /**
         * Builds a pool with exactly one thread and an unbounded queue. A pull and a push
         * therefore never run concurrently, and extra jobs wait in order.
         */
        public SyncHandler(Looper looper, SyncService service) {
            super(looper);
            mService = service;
            mContext = service.getApplicationContext();

            if (sExecutorService != null && !sExecutorService.isShutdown()) {
                sExecutorService.shutdownNow();
            }
            sExecutorService = new ThreadPoolExecutor(
                    1,
                    1,
                    0L,
                    TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    sThreadFactory);
        }

        /**
         * All sendMessage and sendMessageDelayed calls pass through here. Returning true without
         * enqueuing makes a dropped request look successful to the caller.
         */
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            // After a timeout, or while the stored error is an auth failure, every message,
            // including the periodic PULL, is discarded, so syncing stays stopped until
            // PULL_MANUAL clears mException.
            if (mService.mIsTimeoutStop || shouldStopSync()) {
                return true;
            }
            // Enqueue-time filtering: PULL_PAUSE drops pending pulls and resumes, and PULL_RESUME
            // drops a pending pause. PUSH takes priority by clearing every pending pull-related
            // message and PUSH_RESUME retry.
            switch (msg.what) {
                case PULL_PAUSE: {
                    this.removeMessages(PULL);
                    this.removeMessages(PULL_RESUME);
                    break;
                }
                case PULL: {
                    // The status is PULLING while pull() waits on its future, so a PULL requested
                    // during that time is discarded rather than queued behind it.
                    if (mService.mSyncStatus == SyncStatus.PULLING) {
                        return true;
                    }
                    break;
                }
                case PULL_RESUME: {
                    this.removeMessages(PULL_PAUSE);
                    break;
                }
                case PUSH: {
                    // Ignore the push request while a push is running.
                    if (mService.mSyncStatus == SyncStatus.PUSHING) {
                        return true;
                    }
                    // Cancel all the following pull if push request occur
                    this.removeMessages(PULL);
                    // Also dropping PUSH_RESUME means a fresh PUSH replaces any pending
                    // three-minute retry instead of adding a second push.
                    this.removeMessages(PULL_RESUME);
                    this.removeMessages(PULL_PAUSE);
                    this.removeMessages(PUSH_RESUME);
                    break;
                }
            }
            return super.sendMessageAtTime(msg, uptimeMillis);
        }

        /**
         * Runs on the worker thread; pull() and push() block here until their future completes, so
         * messages queued meanwhile wait.
         */
        @Override
        public void handleMessage(Message inputMessage) {
            // Messages queued before a timeout can still arrive here after notifyTimeout, so they
            // are ignored as well.
            if (mService.mIsTimeoutStop) {
                return;
            }
            Message msg;
            switch (inputMessage.what) {
                // cancel(false) does not interrupt a running job. The pause mainly works through
                // mPaused, which turns later PULL messages into delayed re-checks.
                case PULL_PAUSE: {
                    mPaused.set(true);
                    if (mPullFutureTask != null && !mPullFutureTask.isDone()) {
                        mPullFutureTask.cancel(false);
                    }
                    break;
                }
                // Falls through into PULL, so a resume pulls right away with the pause lifted.
                case PULL_RESUME: {
                    mPaused.set(false);
                }
                // Each PULL either re-checks later (paused), hands over to a push (pending local
                // changes), or pulls and then posts the next PULL. This keeps one periodic chain
                // alive.
                case PULL: {
                    if (mPaused.get()) {
                        msg = Message.obtain();
                        msg.what = PULL;
                        // reset pull record
                        mService.mRecordErrorObjId = false;

                        // Example with the default period: 420000 plus a random 0 to 179999 ms
                        // gives a delay of 7 to just under 10 minutes.
                        sendMessageDelayed(msg, mPullPeriod + (new Random().nextInt(THREE_MINS)));
                        return;
                    }

                    // Local changes go out before pulling. This branch returns without posting the
                    // next PULL, and enqueuing PUSH removes any PULL still pending.
                    if (!isPushQueueEmpty()) {
                        // reset pull record
                        mService.mRecordErrorObjId = false;
                        msg = Message.obtain();
                        msg.what = PUSH;
                        sendMessage(msg);
                        return;
                    }

                    // The returned result is not used; errors are reported inside pull() through
                    // broadcastSyncStatus.
                    pull();

                    // Post the next Pull message
                    msg = Message.obtain();
                    msg.what = PULL;
                    // Uses the same jittered period as the paused branch, so the next pull runs 7
                    // to 10 minutes later with the default period.
                    sendMessageDelayed(msg, mPullPeriod + (new Random().nextInt(THREE_MINS)));
                    break;
                }
                // Only stores arg1; the new period applies from the next reschedule, not to a PULL
                // already queued.
                case PULL_PERIOD: {
                    mPullPeriod = inputMessage.arg1;
                    break;
                }
                case PUSH_RESUME: {
                    // Try to push local data again and again
                }
                // push() returns false on a failed, cancelled or rejected push. A PUSH_RESUME is
                // then scheduled three minutes later and falls back into this case, retrying until
                // a push returns true.
                case PUSH: {
                    if (!push()) {
                        msg = Message.obtain();
                        msg.what = PUSH_RESUME;
                        sendMessageDelayed(msg, THREE_MINS);
                    }
                    break;
                }
            }
        }

        /**
         * Counts rows of the sync queue table with a count(*) projection. A null cursor or an
         * empty result leaves count at 0, which is reported as empty.
         */
        private boolean isPushQueueEmpty() {
            int count = 0;
            Cursor cursor = null;
            try {
                cursor = mContext.getContentResolver().query(SyncProvider.CONTENT_URI_SYNCS,
                        new String[] { "count(*) as count" }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }

                // The finally block closes the cursor even on this early return.
                return count <= 0;
            } finally {
                IOUtils.closeSilently(cursor);
            }
        }

        /**
         * Publishes PULLING, runs a SyncPullCallable on the executor and waits for its Boolean
         * result. Only a normal completion publishes IDLE with the current time. An
         * ExecutionException publishes ERROR, while cancellation, rejection and interruption only
         * log, so the status stays PULLING.
         */
        private synchronized boolean pull() {
            if (mService.mIsTimeoutStop) {
                return false;
            }
            boolean result = false;
            mService.publishSyncStatus(SyncStatus.PULLING);
            mPullFutureTask = new FutureTask<>(new SyncPullCallable(mContext));
            try {
                // Checked again after publishing PULLING because onTimeout may have set the flag
                // on another thread in between.
                if (mService.mIsTimeoutStop) {
                    mPullFutureTask.cancel(true);
                    return false;
                }
                sExecutorService.execute(mPullFutureTask);
                if (mPullFutureTask != null) {
                    // Blocks the handler thread until the pull finishes, is cancelled by
                    // notifyTimeout, or throws.
                    result = mPullFutureTask.get();
                    mService.publishSyncIdle(System.currentTimeMillis());
                }
            } catch (CancellationException e) {
                Log.i(TAG, "Sync pull canceled:", e);
            } catch (RejectedExecutionException e) {
                Log.w(TAG, "Sync pull rejected:", e);
            } catch (InterruptedException e) {
                Log.e(TAG, "Sync pull failed:", e);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                // Errors and other non-Exception throwables are wrapped, so the cast to Exception
                // for publishSyncError holds.
                if (!(cause instanceof Exception)) {
                    cause = new RuntimeException("ExecutionException cause is " + cause);
                }

                if (cause instanceof ErrorCodeException) {
                    ApiRequest.ErrorCode errorCode = ((ErrorCodeException) cause).getCode();
                    Log.e(TAG, "ErrorCodeException:" + errorCode.getCode() + ":" + mService.getString(errorCode.getResId()));
                }

                Log.e(TAG, "Sync pull failed:", e);
                // Stores the cause as mException. shouldStopSync inspects it on every later
                // message, so an auth error code stops all automatic syncing.
                mService.publishSyncError((Exception) cause);
            }

            return result;
        }

        /**
         * Same flow as pull() with a SyncPushCallable. Here false also drives the PUSH_RESUME
         * retry in handleMessage.
         */
        private synchronized boolean push() {
            if (mService.mIsTimeoutStop) {
                return false;
            }
            boolean result = false;
            mService.publishSyncStatus(SyncStatus.PUSHING);
            mPushFutureTask = new FutureTask<>(new SyncPushCallable(mContext));
            try {
                if (mService.mIsTimeoutStop) {
                    mPushFutureTask.cancel(true);
                    return false;
                }
                // Queued on the same single thread as pulls, so a push never overlaps a pull.
                sExecutorService.execute(mPushFutureTask);
                if (mPushFutureTask != null) {
                    result = mPushFutureTask.get();
                    mService.publishSyncIdle(System.currentTimeMillis());
                }
            } catch (CancellationException e) {
                Log.i(TAG, "Sync push canceled:", e);
            } catch (RejectedExecutionException e) {
                Log.w(TAG, "Sync push rejected:", e);
            } catch (InterruptedException e) {
                Log.e(TAG, "Sync push failed:", e);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (!(cause instanceof Exception)) {
                    cause = new RuntimeException("ExecutionException cause is " + cause);
                }

                if (cause instanceof ErrorCodeException) {
                    ApiRequest.ErrorCode errorCode = ((ErrorCodeException) cause).getCode();
                    Log.e(TAG, "ErrorCodeException:" + errorCode.getCode() + ":" + mService.getString(errorCode.getResId()));
                }

                Log.e(TAG, "Sync push failed:", e);
                mService.publishSyncError((Exception)cause);
            }
            return result;
        }

        /**
         * True only when the last published error is an ErrorCodeException with one of the listed
         * auth codes; any other error, or none, lets syncing go on.
         */
        private boolean shouldStopSync() {
            if (mService.mException instanceof ErrorCodeException) {
                ApiRequest.ErrorCode code = ((ErrorCodeException) mService.mException).getCode();
                if (code == ApiRequest.ErrorCode.WEBAPI_AUTH_ERR_INVALID
                        || code == ApiRequest.ErrorCode.WEBAPI_AUTH_ERR_DISABLED
                        || code == ApiRequest.ErrorCode.WEBAPI_AUTH_ERR_PRIVILEGE
                        || code == ApiRequest.ErrorCode.WEBAPI_AUTH_ERR_OTP_REQUIRE
                        || code == ApiRequest.ErrorCode.WEBAPI_AUTH_ERR_OTP_INVALID
                        || code == ApiRequest.ErrorCode.WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID
                        || code == ApiRequest.ErrorCode.WEBAPI_AUTH_ERR_OTP_ENFORCED
                        || code == ApiRequest.ErrorCode.WEBAPI_AUTH_ERR_MAX_TRIES) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Creates non-daemon, normal-priority threads named "SyncService pool-N-thread-M". N comes
         * from a static counter; with the one static factory instance it is 1, and M counts
         * threads made by this factory.
         */
        private static class DefaultThreadFactory implements ThreadFactory {
            private static final AtomicInteger poolNumber = new AtomicInteger(1);
            private final ThreadGroup group;
            private final AtomicInteger threadNumber = new AtomicInteger(1);
            private final String namePrefix;

            DefaultThreadFactory() {
                SecurityManager s = System.getSecurityManager();
                group = (s != null) ? s.getThreadGroup() :
                        Thread.currentThread().getThreadGroup();
                namePrefix = "SyncService pool-" +
                        poolNumber.getAndIncrement() +
                        "-thread-";
            }

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(group, r,
                        namePrefix + threadNumber.getAndIncrement(),
                        0);
                // Threads inherit daemon status and priority from the creating thread, so both are
                // forced to fixed values.
                if (t.isDaemon()) {
                    t.setDaemon(false);
                }
                if (t.getPriority() != Thread.NORM_PRIORITY) {
                    t.setPriority(Thread.NORM_PRIORITY);
                }
                return t;
            }
        }
    }

    /**
     * Starts the worker thread before building the handler, because the handler needs its looper.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mHandlerThread = new HandlerThread(TAG + "-worker");
        mHandlerThread.start();
        mHandler = new SyncHandler(mHandlerThread.getLooper(), this);
        SharedPreferences preferences = getSharedPreferences("pref_sync", MODE_PRIVATE);
        // When no sync time was ever saved, the current time is used as the last sync time.
        mTimeMillis = preferences.getLong("sync_time", System.currentTimeMillis());
        // Registration lets onProcessUpdate receive SyncProcessEvent posts; onDestroy unregisters
        // it.
        EventBus.getDefault().register(this);
    }

    /**
     * Each start command carries at most one Action. The return value always comes from
     * super.onStartCommand, whether the command was acted on or skipped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must run first, so a start after an FGS timeout clears mIsTimeoutStop before any message
        // is sent; otherwise sendMessageAtTime would drop it.
        resetTimeoutStopIfNeeded();
        // Goes into the foreground before any of the early returns below, so even skipped commands
        // show the service notification.
        ServiceHelper.startSelfForeground(this, ServiceHelper.Type.SYNC);
        // Without GDPR agreement, or while a data migration is pending, the command is ignored and
        // nothing is queued.
        if (!GDPRHelper.getAgreementInfo(this).isAgreed() || DataMigrateHelper.isNeedDataMigrate(this)) {
            return super.onStartCommand(intent, flags, startId);
        }
        // A failed database check also ignores the command.
        if (!DBChecker.checkDB(this)) {
            return super.onStartCommand(intent, flags, startId);
        }
        Bundle bundle;
        if (intent != null && (bundle = intent.getExtras()) != null) {
            // A missing or non-Action extra gives null here, and the command is ignored.
            Action action = (Action)bundle.getSerializable(ARG_ACTION);
            if (action == null) {
                return super.onStartCommand(intent, flags, startId);
            }

            Message msg = Message.obtain();
            switch (action) {
                case SYNC_STATUS: {
                    publishSyncStatus();
                    break;
                }
                case PULL: {
                    msg.what = SyncHandler.PULL;
                    mHandler.sendMessage(msg);
                    break;
                }
                case PULL_MANUAL: {
                    // Hold the record pull error object id flag when it is manual.
                    mRecordErrorObjId = true;
                    // Clearing the stored error lifts the auth block in shouldStopSync, so this
                    // PULL is not dropped when it is enqueued.
                    mException = null;
                    msg.what = SyncHandler.PULL;
                    mHandler.sendMessage(msg);
                    break;
                }
                case PULL_PAUSE: {
                    msg.what = SyncHandler.PULL_PAUSE;
                    mHandler.sendMessage(msg);
                    break;
                }
                case PULL_RESUME: {
                    // Wait 5 seconds to pull the data from server
                    msg.what = SyncHandler.PULL_RESUME;
                    mHandler.sendMessageDelayed(msg, FIVE_SECONDS);
                    break;
                }
                case PULL_PERIOD: {
                    msg.what = SyncHandler.PULL_PERIOD;
                    // Without a "time" extra the foreground period of 7 minutes is used.
                    msg.arg1 = bundle.getInt("time", FG_SYNC_BASE_PERIOD);
                    mHandler.sendMessage(msg);
                    break;
                }
                case PUSH: {
                    // Queue the local data to be pushed to server
                    RequestEnum request = (RequestEnum)bundle.getSerializable(ARG_PUSH_REQUEST);
                    String source = bundle.getString(ARG_SOURCE);
                    String fileId = bundle.getString(ARG_FILEID, null);
                    String contentPath = null;
                    // The payload comes from ARG_DATA when no file id is given. Otherwise it is
                    // the value of ContentUtil.load for that id, turned into a string.
                    if (TextUtils.isEmpty(fileId)) {
                        contentPath = bundle.getString(ARG_DATA);
                    } else {
                        contentPath = String.valueOf(ContentUtil.load(fileId));
                    }
                    insertSyncPush(request, source, contentPath);
                    break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Restores the state that the timeout left stale, so a new start is not stuck reporting an old
     * status or progress.
     */
    private void resetTimeoutStopIfNeeded() {
        if (!mIsTimeoutStop) {
            return;
        }
        Log.i(TAG, "Reset timeout stop state for new SyncService start");
        mIsTimeoutStop = false;
        mSyncStatus = SyncStatus.IDLE;
        mPullProcess = 0;
        mPushProcess = 0;
    }

    /**
     * Clears pending messages before quitting the looper. quitSafely only stops the loop and does
     * not cancel a job already on the executor.
     */
    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        mHandlerThread.getLooper().quitSafely();
        super.onDestroy();
    }

    /**
     * Called by the platform when the foreground-service time budget runs out.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        Log.w(TAG, "onTimeout() - dataSync FGS budget exhausted");
        // Set before notifyTimeout so that, once its cancelled futures unblock, pull() and push()
        // and any later message see the stop flag.
        mIsTimeoutStop = true;
        if (mHandler != null) {
            mHandler.notifyTimeout();
        }
        ServiceHelper.notifyFgsTimeout(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each call appends one row to the sync queue and then requests a push. The push is dropped
     * only while one is running, after a timeout or on an auth error; the row stays queued for the
     * next push.
     */
    private void insertSyncPush(RequestEnum request, String source, String data) {
        ContentValues values = new ContentValues();
        values.put("action", request.toString());
        values.put("source", source);
        values.put("data", data);

        getContentResolver().insert(SyncProvider.CONTENT_URI_SYNCS, values);

        Message msg = Message.obtain();
        msg.what = SyncHandler.PUSH;
        mHandler.sendMessage(msg);
    }

    /**
     * Rebroadcasts the stored status, time and error, for example for a newly shown screen. For
     * IDLE or ERROR this also resets progress and, for IDLE, saves the time again.
     */
    private void publishSyncStatus() {
        broadcastSyncStatus(mSyncStatus, mTimeMillis, mException);
    }

    /**
     * Used for PULLING and PUSHING; those broadcasts take their time from mTimeMillis, so the null
     * time is not stored.
     */
    private void publishSyncStatus(SyncStatus status) {
        broadcastSyncStatus(status, null, null);
    }

    private void publishSyncError(Exception exception) {
        broadcastSyncStatus(SyncStatus.ERROR, null, exception);
    }

    private void publishSyncIdle(long currentTime) {
        broadcastSyncStatus(SyncStatus.IDLE, currentTime, null);
    }

    /**
     * Each update replaces the stored value for its side only. The total is the sum of both sides,
     * capped at 100; for example pull 70 and push 45 give 100.
     */
    @Subscribe
    public void onProcessUpdate(SyncProcessEvent event) {
        if (event == null) {
            return;
        }
        float totalProcess = 0;
        if (event.type == SyncProcessEvent.Type.PUSH) {
            mPushProcess = event.process;
        } else if (event.type == SyncProcessEvent.Type.PULL) {
            mPullProcess = event.process;
        } else {
            return;
        }
        totalProcess = Math.min(mPullProcess + mPushProcess, 100);
        Bundle bundle = null;
        // A total of 0 sends no bundle, so the intent carries no "syncProcess" extra.
        if (totalProcess > 0) {
            bundle = new Bundle();
            bundle.putFloat("syncProcess", totalProcess);
        }
        broadcastSyncStatus(SyncStatus.UPDATE_PROCESS, null, null, bundle);
    }

    /**
     * Shortcut for broadcasts that carry no progress bundle.
     */
    private synchronized void broadcastSyncStatus(SyncStatus newStatus, Long pushTime, Exception e) {
        broadcastSyncStatus(newStatus, pushTime, e, null);
    }

    /**
     * The only writer of mSyncStatus. It may be called from the handler thread and from EventBus
     * delivery, hence synchronized. Every call sends one local broadcast, calls SyncNotifyUtil
     * with the error flag and posts one SyncStatusEvent.
     */
    private synchronized void broadcastSyncStatus(SyncStatus newStatus,
            Long pushTime, Exception exception, Bundle bundle) {

        mSyncStatus = newStatus;
        Log.d(TAG, "Sync status: " + mSyncStatus);

        Intent intent = null;
        switch (mSyncStatus) {
            case PUSHING:
            case PULLING:
            case UPDATE_PROCESS:
                // Syncing intents carry the stored last sync time rather than pushTime.
                intent = new Intent(INTENT_SYNCING);
                intent.putExtra("currentTime", mTimeMillis);
                if (mSyncStatus == SyncStatus.UPDATE_PROCESS && bundle != null &&
                        bundle.containsKey("syncProcess")) {
                    intent.putExtra("syncProcess", bundle.getFloat("syncProcess"));
                }
                break;
            case ERROR:
                // "error_note_id" is kept only when mRecordErrorObjId is set, that is after a
                // manual pull, and only for errors that need support contact.
                if (exception instanceof ErrorCodeException) {
                    ErrorCodeException errorException = (ErrorCodeException) exception;
                    // Drop the error note id unless recording it was requested.
                    if (errorException.isNeedContactSupport() && !mRecordErrorObjId) {
                        errorException.removeFromData("error_note_id");
                    }

                }
                // reset pull error object record
                mRecordErrorObjId = false;
                mPullProcess = 0;
                mPushProcess = 0;
                intent = new Intent(INTENT_SYNC_FINISHED);
                // Stored for SYNC_STATUS rebroadcasts and for shouldStopSync; only PULL_MANUAL
                // clears it again, so an IDLE broadcast does not.
                mException = exception;
                intent.putExtra("exception", exception);
                break;
            case IDLE:
                // reset pull error object record
                mRecordErrorObjId = false;
                mPullProcess = 0;
                mPushProcess = 0;
                intent = new Intent(INTENT_SYNC_FINISHED);
                // pushTime is the completion time given by publishSyncIdle. It becomes the
                // reported last sync time and is saved under "sync_time" so onCreate can restore
                // it.
                mTimeMillis = pushTime;
                intent.putExtra("currentTime", mTimeMillis);

                SharedPreferences preferences = getSharedPreferences("pref_sync", MODE_PRIVATE);
                preferences.edit().putLong("sync_time", mTimeMillis).apply();
                break;
        }

        // Every switch case assigns intent, so the status extra is added to each broadcast.
        intent.putExtra("syncStatus", mSyncStatus);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Called for every status, including PULLING and progress updates, with true only for
        // ERROR.
        SyncNotifyUtil.onSyncFinish(mSyncStatus == SyncStatus.ERROR);

        SyncStatusEvent statusEvent = new SyncStatusEvent(mSyncStatus);
        EventBus.getDefault().post(statusEvent);
    }
}
