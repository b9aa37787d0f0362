/*
 * Keeps one application Context in a volatile companion field. The provider's onCreate fills it,
 * and get fills it lazily through reflection when that never happened, caching whatever it finds.
 * All four data methods are stubs, so a query through this provider returns nothing and a change
 * affects nothing.
 */
package com.zalvono.sylib.utilities.contextprovider

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/**
 * Holds the application context for library code that has no context of its own. The system
 * creates this provider from the manifest before Application.onCreate runs, so [get] works from
 * the application's onCreate on. Where providers are not created (a test host that installs
 * none), [get] asks the process's ActivityThread for its application instead. It serves no data.
 */
class SynoContextProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // With no attached context there is nothing to store, and returning false reports that the
        // provider did not start.
        val context = context ?: return false
        // The application context is stored so that the field never holds a shorter-lived context;
        // the given context is used only when that is null.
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
        /**
         * Volatile because onCreate and get can run on different threads, and the lazy write in
         * get must be seen by later readers.
         */
        @Volatile
        private var sContext: Context? = null

        /**
         * The application context.
         *
         * @throws IllegalStateException when there is no application yet
         */
        @JvmStatic
        fun get(): Context = sContext
            ?: currentApplication()?.also { sContext = it }
            ?: throw IllegalStateException("SynoContextProvider is not created yet, check the manifest")

        /**
         * ActivityThread.currentApplication is a hidden platform method reached through
         * reflection; a failed lookup or call gives null, and get then throws.
         */
        @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
        private fun currentApplication(): Context? = try {
            val application = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication")
                .invoke(null) as Application?
            application?.applicationContext ?: application
        } catch (e: ReflectiveOperationException) {
            null
        }
    }
}
