/*
 * Wraps OkHttp's MultipartBody.Builder so callers can chain type and part calls and then build
 * once. Every call forwards its arguments unchanged and returns this builder.
 */
package com.zalvono.sylibx.syhttp3.requestBody

import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Builds a multipart request body; a thin chainable front of OkHttp's [MultipartBody.Builder].
 */
class SyMultipartBuilder {
    private val builder = MultipartBody.Builder()

    fun type(type: MediaType): SyMultipartBuilder {
        builder.setType(type)
        return this
    }

    fun addPart(headers: Headers?, body: RequestBody): SyMultipartBuilder {
        builder.addPart(headers, body)
        return this
    }

    fun addFormDataPart(name: String, filename: String?, body: RequestBody): SyMultipartBuilder {
        builder.addFormDataPart(name, filename, body)
        return this
    }

    /**
     * OkHttp's build throws IllegalStateException when no part was added.
     */
    fun build(): MultipartBody = builder.build()

    companion object {
        /** multipart/form-data */
        @JvmField
        val FORM: MediaType = MultipartBody.FORM
    }
}
