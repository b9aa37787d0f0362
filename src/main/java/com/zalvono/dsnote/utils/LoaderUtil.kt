/*
 * Runs a loader once and discards it after it delivers its result. The overload that takes an
 * owner gets that owner's LoaderManager and passes it to the second overload. That overload
 * restarts the loader under the given id, wraps the caller's callbacks and forces the load to
 * begin.
 */
package com.zalvono.dsnote.utils

import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader

object LoaderUtil {

    @JvmStatic
    fun <Owner, D> runLoader(owner: Owner, loaderId: Int, bundle: Bundle?, callback: LoaderManager.LoaderCallbacks<D>) where
            Owner : LifecycleOwner, Owner : ViewModelStoreOwner {
        runLoader(LoaderManager.getInstance(owner), loaderId, bundle, callback)
    }

    @JvmStatic
    fun <D> runLoader(loaderManager: LoaderManager, loaderId: Int, bundle: Bundle?, callback: LoaderManager.LoaderCallbacks<D>) {
        loaderManager.restartLoader(loaderId, bundle, object : LoaderManager.LoaderCallbacks<D> {
            override fun onCreateLoader(id: Int, args: Bundle?): Loader<D> = callback.onCreateLoader(id, args)
            override fun onLoadFinished(loader: Loader<D>, data: D) {
                // The loader is destroyed before the data is forwarded, so its result is not kept
                // for later delivery; a new call to runLoader is needed for fresh data.
                loaderManager.destroyLoader(loaderId)
                callback.onLoadFinished(loader, data)
            }
            override fun onLoaderReset(loader: Loader<D>) = callback.onLoaderReset(loader)
        }).forceLoad()
    }

}
