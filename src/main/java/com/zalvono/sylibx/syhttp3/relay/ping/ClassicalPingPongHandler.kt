/*
 * Reads a whole ping answer as UTF-8 JSON and decides whether it came from the server being looked
 * for.
 */
package com.zalvono.sylibx.syhttp3.relay.ping

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonParseException
import com.zalvono.sylibx.syhttp3.exceptions.UnexpectedJsonException
import java.io.InputStream

/**
 * Judges a ping-pong answer of the form {"success":true,"ezid":"<server id>"}: wanted when it
 * succeeded and, if it names a server, names the expected one (ignoring case).
 */
class ClassicalPingPongHandler : PingPongHandler {

    @Throws(UnexpectedJsonException::class)
    override fun checkIfWanted(serviceId: String, serverId: String, inputStream: InputStream): Boolean {
        // Reads the stream to the end and closes it here, as well as in the caller's use.
        val text = inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        // Text that is not a JSON object throws UnexpectedJsonException carrying that text, which
        // fails the ping of that address.
        val json: JsonObject = try {
            JsonParser.parseString(text).asJsonObject
        } catch (e: JsonParseException) {
            throw UnexpectedJsonException(text, e)
        } catch (e: IllegalStateException) {
            throw UnexpectedJsonException(text, e)
        }
        // A missing or non-primitive success member counts as not wanted.
        val success = json.get("success")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
        if (!success) return false
        val answered = json.get("ezid")?.takeIf { it.isJsonPrimitive }?.asString
        // Accepts when the answer names no server, when no server is expected, or when the names
        // match ignoring case. For example, ezid "Abc" against "abc" passes, while "xyz" fails.
        return answered.isNullOrEmpty() || serverId.isEmpty() || answered.equals(serverId, ignoreCase = true)
    }
}
