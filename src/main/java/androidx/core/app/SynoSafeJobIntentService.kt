/*
 * Swaps in SynoSafeJobServiceEngineImpl as the job engine during onCreate, and treats a
 * SecurityException thrown while dequeuing work as if no work were left.
 */
package androidx.core.app

import android.annotation.SuppressLint

@SuppressLint("Registered")
abstract class SynoSafeJobIntentService : JobIntentService() {

    override fun onCreate() {
        super.onCreate()
        mJobImpl = SynoSafeJobServiceEngineImpl(this)
    }

    internal override fun dequeueWork(): GenericWorkItem? {
        return try {
            super.dequeueWork()
        } catch (e: SecurityException) {
            e.printStackTrace()
            null
        }
    }
}
