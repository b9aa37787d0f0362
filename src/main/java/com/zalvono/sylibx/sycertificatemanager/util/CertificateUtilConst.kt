/*
 * Holds constants for the certificate manager: a dialog request code and a notification id, both
 * internal to the module, and a public help URL string.
 */
package com.zalvono.sylibx.sycertificatemanager.util

object CertificateUtilConst {
    internal const val REQUEST_CODE = 9487
    internal const val NOTIFICATION_ID = 2541

    const val URL =
        "https://www.vendor.example/knowledgebase/DSM/tutorial/Network/How_to_enable_HTTPS_and_create_a_certificate_signing_request_on_your_NAS"
}
