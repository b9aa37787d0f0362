package com.zalvono.sylib.utilities.contextprovider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/**
 * Holds the application context for library code that has no context of its own. The system
 * creates this provider from the manifest before Application.onCreate runs, so [get] works from
 * the application's onCreate on. It serves no data.
 */
class SynoContextProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        val context = context ?: return false
        sContext = context.applicationContext ?: context
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<out String>?): Int = 0

    companion object {
        @Volatile
        private var sContext: Context? = null

        /**
         * The application context.
         *
         * @throws IllegalStateException when the provider has not been created yet
         */
        @JvmStatic
        fun get(): Context = sContext
            ?: throw IllegalStateException("SynoContextProvider is not created yet, check the manifest")
    }
}
