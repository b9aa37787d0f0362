/*
 * Sends each request once, then, for a SYNO.API.Info query at version 1 whose header lists the
 * caller's supported versions, may resend it at a newer version. The body is only peeked, so an
 * untouched response can still be returned and read. A retry happens only when success is true,
 * the server reports a version range for SYNO.API.Info above 1, a listed version falls inside that
 * range, and a GET query or form body can be rewritten. Otherwise the first response is returned
 * as is. It can be turned off per instance through enabled, or for all instances through
 * disableAll.
 */
package com.zalvono.sylibx.syhttp3.interceptors

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class ApiInfoRetryInterceptor : Interceptor {

    companion object {
        /**
         * The value must be a JSON array of ints, for example [1,2,3]. The header name is matched
         * ignoring case.
         */
        const val HEADER_X_SYHTTP3_AUTO_RETRY_WITH_SUPPORTED_VERSIONS = "x-syhttp3-auto-retry-with-supported-versions"

        /**
         * Shared by every instance and checked only after the first call, so the original request
         * is always sent.
         */
        var disableAll: Boolean = false

        private const val HTTP_METHOD_GET = "GET"
        private const val MIME_TYPE_MULTI_PART_PREFIX = "multipart/"
        private const val HEADER_CONTENT_TYPE = "Content-Type"

        private const val PARAM_API = "api"
        private const val PARAM_METHOD = "method"
        private const val PARAM_VERSION = "version"

        private const val TARGET_API = "SYNO.API.Info"
        private const val TARGET_METHOD = "query"
        private const val TARGET_VERSION = "1"

        private const val KEY_DATA = "data"
        private const val KEY_SUCCESS = "success"
        private const val KEY_MAX_VERSION = "maxVersion"
        private const val KEY_MIN_VERSION = "minVersion"

        /**
         * Bodies are read only up to this size before they are parsed.
         */
        private const val MAX_PEEK_BODY_SIZE = 1024L * 1024L // 1 MB
    }

    var enabled: Boolean = true
    private val gson = Gson()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Proceeds first, so every early return below hands back this same response.
        val response = chain.proceed(request)

        if (!enabled || disableAll) return response

        val appSupportedVersions = getSupportedVersionsFromHeader(request)
        if (!shouldIntercept(appSupportedVersions, request)) return response
        if (!response.isSuccessful) return response

        val responseJson = tryReadBodyAsJson(response) ?: return response

        // Early return if success is not present or false
        val success = responseJson[KEY_SUCCESS]?.takeIf { it.isJsonPrimitive }?.asBoolean
        // A missing, non-primitive or false success field all count as failure.
        val isSuccess = success == true
        if (!isSuccess) return response

        val serverVersionRange = findVersionRange(responseJson, TARGET_API) ?: return response
        // Skip retry if server only supports v1
        if (serverVersionRange.isOnlySupportV1()) return response
        // With a header of [1,2,3] and a server range of 1..2 the result is 2. With a header of
        // [4] and a range of 1..3 it is null, and there is no retry.
        val newVersion = getNewVersion(appSupportedVersions, serverVersionRange) ?: return response
        val newRequest = buildRequestWithNewVersion(request, newVersion)
        // Skip retry if new version is 1 or build failed
        if (newVersion <= 1 || newRequest == null) return response
        // Close old response and retry request
        response.close()
        // The retry goes on down the chain without passing through this method again, so at most
        // one retry happens. The request keeps the supported-versions header.
        return chain.proceed(newRequest)
    }

    /**
     * Keeps the caller's versions that fall inside the server range and returns the highest. It
     * returns null when the header is absent or no version matches.
     */
    private fun getNewVersion(
        appSupportedVersions: List<Int>?,
        serverVersionRange: ServerVersionRange
    ) = appSupportedVersions?.filter { it in serverVersionRange.intRange }?.maxOrNull()

    private fun shouldIntercept(
        appSupportedVersions: List<Int>?,
        request: Request
    ): Boolean {
        val supportedVersions = appSupportedVersions
        // An empty array, or a header that is missing or can't be parsed, stops interception.
        return !supportedVersions.isNullOrEmpty() && !request.isMultiPart() && request.isApiInfoV1()
    }

    /**
     * A value that is not a JSON array, or has non-int elements, becomes null through runCatching.
     */
    private fun getSupportedVersionsFromHeader(request: Request) =
        request.headers.names().find {
            it.equals(HEADER_X_SYHTTP3_AUTO_RETRY_WITH_SUPPORTED_VERSIONS, ignoreCase = true)
        }?.let { request.header(it) }?.runCatching {
            gson.fromJson(this, JsonArray::class.java).map { it.asInt }
        }?.getOrNull()

    /**
     * For GET it reads the URL query. For other methods it reads only a FormBody and returns the
     * first field with that name. Any other body type gives null.
     */
    private fun Request.extractParam(paramName: String): String? {
        val req = this
        return if (req.method.equals(HTTP_METHOD_GET, true)) {
            req.url.queryParameter(paramName)
        } else {
            req.body?.let { body ->
                if (body is FormBody) {
                    for (i in 0 until body.size) {
                        if (body.name(i) == paramName) {
                            // This is a non-local return from extractParam out of the let block.
                            return body.value(i)
                        }
                    }
                }
            }
            null
        }
    }

    /**
     * This is a case-insensitive substring match on Content-Type.
     */
    private fun Request.isMultiPart() = header(HEADER_CONTENT_TYPE)?.contains(
        MIME_TYPE_MULTI_PART_PREFIX, true
    ) ?: false

    /**
     * All three values must match exactly, so version "01" or "2" does not qualify.
     */
    private fun Request.isApiInfoV1(): Boolean =
        extractParam(PARAM_API) == TARGET_API &&
            extractParam(PARAM_METHOD) == TARGET_METHOD &&
            extractParam(PARAM_VERSION) == TARGET_VERSION

    private fun tryReadBodyAsJson(response: Response): JsonObject? = try {
        val bodyString = response.peekBody(MAX_PEEK_BODY_SIZE).string()
        gson.fromJson(bodyString, JsonObject::class.java)
    } catch (e: Exception) {
        null
    }

    /**
     * Bounds given in reverse order are swapped, so min 3 and max 1 give the range 1..3.
     */
    private class ServerVersionRange(minVersion: Int, maxVersion: Int) {
        val max: Int = maxOf(minVersion, maxVersion)
        val min: Int = minOf(minVersion, maxVersion)
        val intRange by lazy { min..max }

        /**
         * A range such as 0..1 also counts as supporting only version 1.
         */
        fun isOnlySupportV1() = max == 1
    }

    private fun findVersionRange(json: JsonObject, apiName: String): ServerVersionRange? {
        return try {
        val dataJson = json.getAsJsonObject(KEY_DATA) ?: return null
        val apiJson = dataJson.getAsJsonObject(apiName) ?: return null
        val maxElem = apiJson[KEY_MAX_VERSION] ?: return null
        val minElem = apiJson[KEY_MIN_VERSION] ?: return null
        // asInt can still throw on a non-numeric string primitive. The catch below turns that into
        // null.
        if (!maxElem.isJsonPrimitive || !minElem.isJsonPrimitive) return null
        ServerVersionRange(
            minVersion = minElem.asInt,
            maxVersion = maxElem.asInt
        )
    } catch (e: Exception) {
        null
    }
    }

    private fun buildRequestWithNewVersion(request: Request, newVersion: Int): Request? {
        // setQueryParameter replaces every existing version value in the URL.
        if (request.method.equals(HTTP_METHOD_GET, true)) {
            val newUrl = request.url.newBuilder()
                .setQueryParameter(PARAM_VERSION, newVersion.toString())
                .build()
            return request.newBuilder().url(newUrl).build()
        }
        // Rebuilds the form in its original order, replacing each version field. A body that is
        // not a FormBody yields null, so no retry happens.
        return (request.body as? FormBody)?.let { body ->
            val formBuilder = FormBody.Builder()
            for (i in 0 until body.size) {
                val name = body.name(i)
                if (name == PARAM_VERSION) {
                    formBuilder.add(name, newVersion.toString())
                } else {
                    formBuilder.add(name, body.value(i))
                }
            }
            request.newBuilder()
                .method(request.method, formBuilder.build())
                .build()
        }
    }

}
