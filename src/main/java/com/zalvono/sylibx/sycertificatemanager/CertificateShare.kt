/*
 * Keeps one ICertificateShare implementation per class and fans each certificate operation out to
 * all of them. registerCertificateShare initialises an implementation with the context before
 * storing it, and a second instance of the same class replaces the first. The query, callback and
 * sync-complete calls log a warning and do nothing when none is registered.
 */
package com.zalvono.sylibx.sycertificatemanager

import android.content.Context
import android.util.Log
import com.zalvono.sylibx.sycertificatemanager.callback.CertificateItemCallback
import com.zalvono.sylibx.sycertificatemanager.interfaces.CertificateSyncListener
import com.zalvono.sylibx.sycertificatemanager.interfaces.ICertificateShare

object CertificateShare {
    private const val TAG = "CertificateShare"

    private val shareImpls = hashMapOf<Class<ICertificateShare>, ICertificateShare>()

    private var overrideShouldTransferEvent: Boolean? = null

    fun setTransferEvent(value: Boolean?) { overrideShouldTransferEvent = value }

    @JvmStatic
    fun shouldTransferEvent() = overrideShouldTransferEvent ?: (shareImpls.size > 1)

    @JvmStatic
    fun registerCertificateShare(context: Context, impl: ICertificateShare) {
        impl.init(context)
        shareImpls[impl.javaClass] = impl
    }

    @JvmStatic
    fun queryCertificatesFromSynoApps(certificateSyncListener: CertificateSyncListener) {
        checkShareImpls()
        for ((_, shareImpl) in shareImpls) {
            shareImpl.queryCertificatesFromSynoApps(certificateSyncListener)
        }
    }

    @JvmStatic
    fun eachCallback(action: (CertificateItemCallback) -> Unit) {
        checkShareImpls()
        for ((_, shareImpl) in shareImpls) {
            action(shareImpl.getCallBack())
        }
    }

    @JvmStatic
    fun notifySyncComplete() {
        checkShareImpls()
        for ((_, shareImpl) in shareImpls) {
            shareImpl.notifySyncComplete()
        }
    }

    private fun checkShareImpls() {
        if (shareImpls.isEmpty()) {
            Log.w(TAG, "You don't use any share module for CertificateManager, won't do anything.")
        }
    }
}
