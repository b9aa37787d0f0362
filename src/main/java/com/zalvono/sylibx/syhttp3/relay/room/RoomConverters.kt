/*
 * Lets Room store string lists, string arrays and URLs as JSON text columns through Gson, and
 * turns malformed JSON back into null rather than an exception.
 */
package com.zalvono.sylibx.syhttp3.relay.room

import androidx.room.TypeConverter

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.net.URL

class RoomConverters {
    private val gson = Gson()
    private val stringListType = object : TypeToken<List<String>>() {}.type
    private val stringArrayType = object : TypeToken<Array<String>>() {}.type
    private val urlType = object : TypeToken<URL>() {}.type

    @TypeConverter
    fun toStringList(value: String): List<String>? {
        return safeFromJson(value, stringListType)
    }

    @TypeConverter
    fun toStringArray(value: String): Array<String>? {
        return safeFromJson(value, stringArrayType)
    }

    @TypeConverter
    fun toURL(value: String): URL? {
        return safeFromJson<URL>(value, urlType)
    }

    /**
     * Only JsonSyntaxException is caught; the stack trace is printed and null is returned, so a
     * corrupt column reads as null.
     */
    private fun <T> safeFromJson(value: String, type: Type): T? {
        var object_: T?
        try {
            object_ = gson.fromJson(value, type)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            object_ = null
        }

        return object_
    }

    @TypeConverter
    fun fromStringList(stringList: List<String>?): String {
        return gson.toJson(stringList)
    }

    @TypeConverter
    fun fromStringArray(stringArray: Array<String>?): String {
        return gson.toJson(stringArray)
    }

    @TypeConverter
    fun fromURL(url: URL?): String {
        return gson.toJson(url)
    }
}
