/*
 * Declares a module-internal class that has no body and no members.
 */
package com.zalvono.sylib.sycertificatemanager

internal class CertificateStorageManager
