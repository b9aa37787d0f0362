/*
 * Wraps an already-known value in an AsyncTaskLoader whose background load simply returns it.
 */
package com.zalvono.dsnote.loaders

import android.content.Context
import androidx.loader.content.AsyncTaskLoader

class DummyLoader<Result>(context: Context, private val result: Result) : AsyncTaskLoader<Result>(context) {
    override fun loadInBackground(): Result? {
        return result
    }
}
