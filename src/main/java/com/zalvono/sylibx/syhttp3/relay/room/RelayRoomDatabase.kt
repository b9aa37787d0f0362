/*
 * Builds one shared Room database for relay records on first use, taking its context from
 * SynoContextProvider, and upgrades version-1 files through MIGRATION_1_2.
 */
package com.zalvono.sylibx.syhttp3.relay.room

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.zalvono.sylib.utilities.contextprovider.SynoContextProvider
import com.zalvono.sylibx.syhttp3.relay.RelayRecord

@Database(entities = [RelayRecord::class], version = 2)
@TypeConverters(RoomConverters::class)
abstract class RelayRoomDatabase : RoomDatabase() {
    abstract fun relayRecordDao(): RelayRecordDao

    companion object {
        private var INSTANCE: RelayRoomDatabase? = null

        private const val NAME = "relayRecord.db"
        /**
         * Room cannot open a version-1 file without a path to version 2; this one adds useSmartDns
         * and fills existing rows with 0.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE relayRecord ADD COLUMN useSmartDns INTEGER NOT NULL DEFAULT 0");
            }
        }

        fun getInstance(): RelayRoomDatabase? {
            val context = SynoContextProvider.get()
            if (INSTANCE == null) {
                synchronized(RelayRoomDatabase::class) {
                    // Checked again inside the lock, so two threads that both pass the first null
                    // check still build only one database.
                    if (INSTANCE == null) {
                        INSTANCE = Room.databaseBuilder<RelayRoomDatabase>(
                            context,
                            RelayRoomDatabase::class.java, NAME
                        )
                            .addMigrations(MIGRATION_1_2)
                            .build()
                    }
                }
            }
            return INSTANCE
        }
    }
}
