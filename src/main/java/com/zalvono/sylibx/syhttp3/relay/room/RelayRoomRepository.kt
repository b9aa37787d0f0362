/*
 * Runs every relay-record database call on one background executor: writes are queued and return
 * at once, while getAll blocks its caller until the query finishes. Each task fetches the DAO when
 * it runs. If there is no database, a write is skipped and getAll returns an empty list.
 */
package com.zalvono.sylibx.syhttp3.relay.room

import com.zalvono.sylibx.syhttp3.relay.RelayRecord
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey
import com.zalvono.sylibx.syhttp3.relay.utils.RelayExecutors

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService

object RelayRoomRepository {
    private const val TAG = "RelayRoomRepository"
    private val executor: ExecutorService = RelayExecutors.newAsyncTaskExecutor(TAG)

    // Only accessed from tasks run on the executor.
    private val dao: RelayRecordDao?
        get() {
            val db = RelayRoomDatabase.getInstance()
            return db?.relayRecordDao()
        }

    /**
     * Synchronized so concurrent readers wait in turn; the latch makes the caller wait for the
     * query on the executor.
     */
    @Synchronized
    fun getAll(): List<RelayRecord> {
        var list: List<RelayRecord>? = null
        val countDownLatch = CountDownLatch(1)
        //put the method call into a runnable, run it on the executor and wait for the result.
        runOnOtherThread(Runnable {
            try {
                val dao = dao
                list = dao?.getAll()
            } finally {
                // Counted down in finally so the waiting caller is released even when the query
                // throws; list then stays null and an empty list is returned.
                countDownLatch.countDown()
            }
        })
        countDownLatch.await()
        return list ?: listOf()
    }

    fun insert(relayRecord: RelayRecord) {
        runOnOtherThread {
            val dao = dao
            if (dao != null) {
                dao.insert(relayRecord)
            }
        }

    }

    fun delete(relayRecordKey: RelayRecordKey) {
        runOnOtherThread {
            val dao = dao
            if (dao != null) {
                dao.delete(relayRecordKey.serverId, relayRecordKey.isHttps, relayRecordKey.networkType, relayRecordKey.wifiSsid)
            }
        }
    }

    fun deleteAll() {
        runOnOtherThread {
            val dao = dao
            if (dao != null) {
                dao.deleteAll()
            }
        }
    }

    private fun runOnOtherThread(runnable: Runnable) {
        executor.execute(runnable)
    }
}
