/*
 * Runs web-clip requests as a started foreground service. Each start intent becomes a FutureTask
 * on a single worker thread. The task sends one note-creation call built from the intent's URL,
 * subject, mode, notebook and tags, waits five seconds, then starts SyncService with a pull
 * action. Tasks live in pendingTasks under taskLock, and the service stops itself after the last
 * one finishes. onDestroy and onTimeout set shouldStop, cancel the in-flight request and every
 * pending future, and shut the executor down. The worker checks shouldStop and its interrupt flag
 * between steps so it returns early after that.
 */
package com.zalvono.dsnote.services

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zalvono.dsnote.net.ApiNSNote
import com.zalvono.dsnote.net.ApiNSNoteGhost
import com.zalvono.dsnote.net.ApiRequest
import com.zalvono.dsnote.utils.NetUtils
import com.zalvono.dsnote.utils.ServiceHelper
import com.zalvono.dsnote.utils.Utils
import com.zalvono.dsnote.vos.api.BasicVo
import com.zalvono.lib.util.DeviceUtil

import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException

class ClipperService : Service() {
    /**
     * Request currently being executed by the worker thread; cleared when the call finishes.
     */
    @Volatile
    private var runningRequest: ApiRequest? = null

    /** Flag indicating whether the service has been asked to stop. */
    @Volatile
    private var shouldStop = false

    /**
     * 使用单线程执行器，确保同一时间只有一个剪藏任务在进行。
     * 任务队列不设上限，若同时收到多次剪藏请求，将按顺序依次处理。
     */
    private val executor = Executors.newSingleThreadExecutor()

    /** Guards [pendingTasks] updates and shutdown logic. */
    private val taskLock = Any()

    /** Tasks submitted to [executor] that have not finished yet. */
    private val pendingTasks = mutableSetOf<Future<*>>()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Cleared on every start so a new command is not treated as already stopping.
        shouldStop = false
        // Foreground promotion comes before the null-intent check, so every start command goes
        // through it.
        ServiceHelper.startSelfForeground(this, ServiceHelper.Type.CLIPPER)

        if (intent == null) {
            // stopSelf with this start id has no effect if a newer start has already arrived.
            stopSelf(startId)
            return START_NOT_STICKY
        }

        enqueueClipperTask(intent, startId)

        // Use START_NOT_STICKY so that we do not restart if the service is killed
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        shouldStop = true
        // The in-flight request is cancelled first so a blocking call can return. The futures are
        // then cancelled with interruption.
        runningRequest?.cancel()
        cancelAllTasks()
        executor.shutdownNow()
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * System callback invoked when the foreground service has exceeded its time limit. Cancels any
     * running requests and notifies the user before stopping the service.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        super.onTimeout(startId, fgsType)
        Log.w(TAG, "Clipper foreground service timed out")
        shouldStop = true
        runningRequest?.cancel()
        cancelAllTasks()
        executor.shutdownNow()
        ServiceHelper.notifyFgsTimeout(this)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
    }

    /**
     * Cancels all queued or running clipper tasks when the service stops.
     */
    private fun cancelAllTasks() {
        synchronized(taskLock) {
            pendingTasks.forEach { it.cancel(true) }
            pendingTasks.clear()
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun enqueueClipperTask(intent: Intent, startId: Int) {
        // Declared lateinit so the task body can pass the task itself to the completion handler
        // for removal from pendingTasks.
        lateinit var task: FutureTask<Unit>
        task = FutureTask<Unit> {
            try {
                handleClipperIntent(intent)
            } finally {
                onClipperTaskCompleted(task, startId)
            }
        }
        // The task is added before execution so the completion handler always finds it. A fast
        // task finishing before the add would otherwise leave a stale entry, and the service would
        // never stop.
        synchronized(taskLock) { pendingTasks.add(task) }
        try {
            executor.execute(task)
        } catch (e: RejectedExecutionException) {
            synchronized(taskLock) { pendingTasks.remove(task) }
            Log.e(TAG, "Clipper task rejected", e)
            stopSelf(startId)
        }
    }

    private fun onClipperTaskCompleted(task: Future<*>, startId: Int) {
        // Stops only when no other task remains. Example: starts 1 and 2 are queued; when task 1
        // ends, task 2 is still pending, so nothing stops; when task 2 ends, the set is empty and
        // stopSelf(2) runs.
        val shouldStopSelf = synchronized(taskLock) {
            pendingTasks.remove(task)
            pendingTasks.isEmpty()
        }
        // When shouldStop is set, onDestroy or onTimeout is already ending the service.
        if (shouldStopSelf && !shouldStop) {
            stopSelf(startId)
        }
    }

    private fun handleClipperIntent(intent: Intent) {
        val success = createNoteByURL(
            intent.getStringExtra(ARG_URL),
            intent.getStringExtra(ARG_SUBJECT),
            intent.getStringExtra("clipper_retrieve_type"),
            intent.getStringExtra("notebookId"),
            intent.getStringArrayListExtra("tags"),
        )
        // The pull is triggered only after a successful creation that was not cancelled meanwhile.
        if (!success || shouldStop || Thread.currentThread().isInterrupted) {
            return
        }

        try {
            Thread.sleep(CREATE_GHOST_NOTE_DELAY_MILLIS)
        } catch (e: InterruptedException) {
            Log.e(TAG, "Waiting for ghost note interrupted", e)
            // The interrupt status is restored so code further up the worker thread still sees it.
            Thread.currentThread().interrupt()
            return
        }

        if (!shouldStop && !Thread.currentThread().isInterrupted) {
            ServiceHelper.startService(
                this,
                Intent(this, SyncService::class.java).apply {
                    putExtra("action", SyncService.Action.PULL)
                }
            )
        }
    }

    private fun createNoteByURL(
        urlString: String?,
        subject: String?,
        retrieveType: String?,
        notebookId: String?,
        tagTitles: List<String>?
    ): Boolean {
        if (shouldStop || Thread.currentThread().isInterrupted) {
            return false
        }

        val context = applicationContext
        val gson = Gson()

        // Uses the Ghost API at version 2 when the server supports it, otherwise the plain Note
        // create call at version 2.
        val request = if (NetUtils.supportApi(context, "SYNO.NoteStation.Note.Ghost", 2)) {
            ApiNSNoteGhost(context).apply {
                setApiName("SYNO.NoteStation.Note.Ghost")
                setApiMethod(ApiNSNoteGhost.Method.CREATE)
                setApiVersion(2)
            }
        } else {
            ApiNSNote(context).apply {
                setApiName("SYNO.NoteStation.Note")
                setApiMethod(ApiNSNote.Method.CREATE)
                setApiVersion(2)
            }
        }

        // Every value is JSON-encoded, so a string is sent quoted and a null value is sent as
        // null.
        request.putParam(SZ_CLIPPER_URL, gson.toJson(urlString))
        request.putParam(SZ_TITLE, gson.toJson(subject))
        // Only "whole" selects fullpage; any other value, null included, selects simplepage.
        when (retrieveType) {
            "whole" -> {
                request.putParam(SZ_CLIPPER_MODE, gson.toJson("fullpage"))
            }
            "simplified" -> {
                request.putParam(SZ_CLIPPER_MODE, gson.toJson("simplepage"))
            }
            else -> {
                request.putParam(SZ_CLIPPER_MODE, gson.toJson("simplepage"))
            }
        }

        // The requested notebook is tried first, then the local default and then the fetched
        // remote default. If all three fail the error is logged and parent_id is sent as null.
        var remoteId = Utils.getRemoteNotebookId(context, notebookId)
        if (remoteId == null) {
            val defaultNotebookId = NetUtils.getDefaultNotebookId(context)
            remoteId = Utils.getRemoteNotebookId(context, defaultNotebookId)
                ?: Utils.fetchRemoteDefaultNotebookId(context)
            if (remoteId == null) {
                Log.e(
                    TAG,
                    "remoteNotebookId == null, notebook id: " + defaultNotebookId
                )
            }
        }
        request.putParam(SZ_PARENT_ID, gson.toJson(remoteId))

        if (!tagTitles.isNullOrEmpty()) {
            request.putParam(SZ_TAG, gson.toJson(tagTitles))
        }

        // Sent as JSON text of an object holding the device model.
        val commitMsg = JsonObject().apply {
            addProperty(SZ_DEVICE, Build.MODEL)
        }
        request.putParam(SZ_COMMIT_MSG, gson.toJson(commitMsg))

        // Phones and 7-inch tablets get the mobile user agent; only larger tablets get the
        // desktop-style one.
        val userAgent = if (DeviceUtil.isTablet(context) && !DeviceUtil.is7inchTablet(context)) {
            TABLET_USER_AGENT
        } else {
            MOBILE_USER_AGENT
        }
        request.putParam(SZ_CLIPPER_USER_AGENT, gson.toJson(userAgent))

        // Published so onDestroy or onTimeout can cancel this call from another thread.
        runningRequest = request
        return try {
            val response = request.call(BasicVo::class.java)
                ?: throw IOException("empty value object")
            // A response error is turned into the exception built from its code and thrown.
            response.error?.also {
                throw ApiRequest.ErrorCode.fromErrorCode(it.code)
            }
            // A call that completes after a stop request still counts as failed, so no pull is
            // triggered.
            !shouldStop && !Thread.currentThread().isInterrupted
        } catch (e: IOException) {
            Log.e(TAG, "createNoteAsync failed: ", e)
            false
        } finally {
            // Cleared in every case so a later cancel does not reach a finished request.
            runningRequest = null
        }
    }

    companion object {
        /**
         * Public extra keys that callers use to build the start intent.
         */
        const val ARG_SUBJECT = "subject" // NON-NLS
        const val ARG_URL = "url" // NON-NLS

        private val TAG = ClipperService::class.java.simpleName

        private const val SZ_CLIPPER_URL = "clipper_url" // NON-NLS
        private const val SZ_TITLE = "title" // NON-NLS
        private const val SZ_CLIPPER_MODE = "clipper_mode" // NON-NLS
        private const val SZ_PARENT_ID = "parent_id" // NON-NLS
        private const val SZ_TAG = "tag" // NON-NLS
        private const val SZ_COMMIT_MSG = "commit_msg" // NON-NLS

        private const val SZ_DEVICE = "device" // NON-NLS
        private const val SZ_CLIPPER_USER_AGENT = "clipper_user_agent" // NON-NLS

        /**
         * Time waited after the note is created and before the sync pull starts.
         */
        private const val CREATE_GHOST_NOTE_DELAY_MILLIS = 5_000L

        private const val MOBILE_USER_AGENT =
            "Mozilla/5.0 AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.89 Mobile Safari/537.36" // NON-NLS
        private const val TABLET_USER_AGENT =
            "Mozilla/5.0 AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.89 Safari/537.36" // NON-NLS
    }
}
