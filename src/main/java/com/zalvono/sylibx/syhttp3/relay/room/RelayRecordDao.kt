/*
 * Room queries for the relayRecord table: read all rows, insert or replace one, and delete by key
 * or all at once.
 */
package com.zalvono.sylibx.syhttp3.relay.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.zalvono.sylibx.syhttp3.relay.RelayRecord

@Dao
interface RelayRecordDao {
    @Query("SELECT * from relayRecord")
    fun getAll(): List<RelayRecord>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(relayRecord: RelayRecord)

    /**
     * A row is deleted only when all four values match, keeping separate rows per server, scheme
     * and network.
     */
    @Query("DELETE from relayRecord WHERE serverId = :serverId AND isHttps = :isHttps AND networkType = :networkType AND wifiSsid = :wifiSsid")
    fun delete(serverId: String, isHttps: Boolean, networkType: String, wifiSsid: String)

    @Query("DELETE from relayRecord")
    fun deleteAll()
}
