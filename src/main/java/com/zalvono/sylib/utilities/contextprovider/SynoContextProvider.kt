package com.zalvono.sylib.utilities.contextprovider

import android.content.Context

/**
 * Gives library code the application context without having it passed in: the application of the
 * running process, looked up on every call.
 */
object SynoContextProvider {
    @JvmStatic
    fun get(): Context {
        return currentApplication() ?: throw IllegalStateException("no application is running")
    }

    private fun currentApplication(): Context? {
        return try {
            Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication")
                .invoke(null) as Context?
        } catch (e: ReflectiveOperationException) {
            null
        }
    }
}
