/*
 * Single-method listener told when a certificate sync has finished.
 */
package com.zalvono.sylibx.sycertificatemanager.interfaces

interface CertificateSyncListener {
    fun onSyncComplete()
}
