/*
 * Turns any object into JSON text with a lazily created Gson, falling back to the object's
 * toString when serialization throws.
 */
package com.zalvono.sylibx.applog.core.formatter

import com.elvishew.xlog.formatter.message.`object`.ObjectFormatter
import com.google.gson.Gson

class GsonObjectFormatter : ObjectFormatter<Any> {
    private val mGson: Gson by lazy { Gson() }

    override fun format(data: Any?): String {
        return try {
            mGson.toJson(data)
        } catch (e: Exception) {
            data.toString()
        }
    }
}
