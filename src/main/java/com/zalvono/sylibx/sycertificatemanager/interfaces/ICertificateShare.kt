/*
 * Contract for a certificate-sharing component: initialised with a Context, queried with a
 * sync-completion listener, and exposing an item callback.
 */
package com.zalvono.sylibx.sycertificatemanager.interfaces

import android.content.Context
import com.zalvono.sylibx.sycertificatemanager.callback.CertificateItemCallback

interface ICertificateShare {
    fun init(context: Context)
    fun notifySyncComplete()
    fun queryCertificatesFromSynoApps(certificateSyncListener: CertificateSyncListener)
    fun getCallBack(): CertificateItemCallback
}
