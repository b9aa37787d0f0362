/*
 * Optional hooks fired when a certificate item is added or deleted, or when all are cleared; each
 * defaults to doing nothing.
 */
package com.zalvono.sylibx.sycertificatemanager.callback

import com.zalvono.sylibx.sycertificatemanager.CertificateItem

interface CertificateItemCallback {
    fun onAddItem(item: CertificateItem, sentList: List<String>?) {}

    fun onDeleteItem(item: CertificateItem, sentList: List<String>?) {}

    fun onClearAll(sentList: List<String>?) {}
}
