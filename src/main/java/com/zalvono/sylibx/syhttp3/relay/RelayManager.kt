package com.zalvono.sylibx.syhttp3.relay

import java.io.IOException

/**
 * Talks to the QuickConnect service about resolved records.
 */
class RelayManager private constructor() {

    /**
     * Asks the QuickConnect service for the current certificate fingerprints of the server in the
     * record. QuickConnect resolution is not part of this client yet, so this always fails.
     */
    @Throws(IOException::class)
    fun updateRecordFingerPrint(recordKey: RelayRecordKey): RelayRecord {
        throw RelayException(cause = IOException("QuickConnect is not supported: ${recordKey.serverId}"))
    }

    companion object {
        private val sInstance = RelayManager()

        @JvmStatic
        fun getInstance(): RelayManager = sInstance
    }
}
