package com.zalvono.sylibx.syhttp3.relay

import android.content.Intent
import android.net.ConnectivityManager
import androidx.core.app.SynoSafeJobIntentService
import com.zalvono.sylibx.syhttp3.logger.SyHttpLog
import java.io.IOException

/**
 * Job scheduler service for quick connect resolve when network connection is changed
 *
 */
abstract class RelayService : SynoSafeJobIntentService(), RelayResolveManager.Callback {
    /**
     * Shared manager instance; callbacks registered here must be removed in onDestroy.
     */
    private var mRelayResolveManager: RelayResolveManager = RelayResolveManager.getInstance()

    /**
     * Get the quick connect cache record key
     *
     * @return RelayRecordKey, or null when there is no server to resolve
     */
    abstract fun getRelayRecordKey(): RelayRecordKey?

    /**
     * Implement a flow to handle new quick connect cache record
     *
     * @param recordKey Quick connect cache record key
     * @param oldRecord Original quick connect cache record
     * @param newRecord New quick connect cache record
     */
    public abstract override fun onConnectivityChanged(recordKey: RelayRecordKey, oldRecord: RelayRecord,
                                                       newRecord: RelayRecord)

    /**
     * Implement a flow to handle the error when connection test failed
     *
     * @param ioe Exception from connection test
     * @param recordKey Quick connect cache record key
     * @param record Quick connect cache record
     */
    public override fun onConnectFail(ioe: IOException, recordKey: RelayRecordKey,
                                                record: RelayRecord) {
        // optional to override
    }

    override fun onPunchTimeout(serverID: String, serviceID: String, port: Int) {
        // optional to override
    }

    /**
     * Separate forwarding object that is registered with the manager, so unregisterCallback gets
     * the same reference registerCallback received.
     */
    private val mResolveCallback: RelayResolveManager.Callback = object : RelayResolveManager.Callback {
        override fun onConnectivityChanged(recordKey: RelayRecordKey, oldRecord: RelayRecord,
                                                     newRecord: RelayRecord) {
            this@RelayService.onConnectivityChanged(recordKey, oldRecord, newRecord)
        }

        override fun onConnectFail(ioe: IOException, recordKey: RelayRecordKey,
                                             record: RelayRecord) {
            this@RelayService.onConnectFail(ioe, recordKey, record)
        }

        override fun onPunchTimeout(serverID: String, serviceID: String, port: Int) {
            this@RelayService.onPunchTimeout(serverID, serviceID, port)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Registered after super.onCreate so the service is set up before any callback can arrive.
        mRelayResolveManager.registerCallback(mResolveCallback)
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy so the manager stops calling into a service that is
        // being torn down.
        mRelayResolveManager.unregisterCallback(mResolveCallback)
        super.onDestroy()
    }

    override fun onHandleWork(intent: Intent) {
        val action = intent.action
        // Intents with a null or empty action are ignored.
        if (action.isNullOrEmpty()) return

        // If network is cut off to connect, don't resolve quick connect now
        val noConnectivity = intent.getBooleanExtra("noConnectivity", false)
        // A broadcast reporting no connectivity would make any resolve attempt fail, so it is
        // skipped until connectivity returns.
        if (noConnectivity) return

        // Any action not in this list is ignored without resolving.
        when (action) {
            "com.zalvono.sylib.syhttp3.CONNECTIVITY_ACTION",
            ConnectivityManager.CONNECTIVITY_ACTION,
            "com.zalvono.sylib.syhttp3.UPDATE_RELAY",
            -> {
                SyHttpLog.d(TAG, "resolve quick connect")
                // Builds the key from the subclass, which decides which server and protocol get
                // re-resolved.
                mRelayResolveManager.checkQuickConnectDiskCache(getRelayRecordKey())
            }
        }
    }

    companion object {
        private const val TAG = "RelayService"
    }
}
