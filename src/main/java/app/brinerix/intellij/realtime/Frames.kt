/*
 * Turns inbound JSON text into ServerFrame values and builds the outbound subscribe and pong
 * frames as strings. The str and long helpers read fields leniently, so a missing or wrongly typed
 * field becomes null instead of an exception.
 */
package app.brinerix.intellij.realtime

import app.brinerix.intellij.util.brinerixJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Builds and parses the wire frames. */
internal object Frames {

    /** Parse, or null for anything we don't act on — unknown ops included. */
    fun parse(text: String): ServerFrame? = runCatching {
        // Malformed JSON or a non-object root throws here, and runCatching turns that into null;
        // since runCatching is inline, each return null below exits parse directly.
        val o = brinerixJson.parseToJsonElement(text).jsonObject
        // A missing required field makes the whole frame null, while optional ones take defaults:
        // heartbeat 25,000 ms, subscribed seq 0, payload an empty object.
        when (o.str("op")) {
            "hello" -> ServerFrame.Hello(o.long("heartbeat_ms") ?: 25_000L)
            "ping" -> ServerFrame.Ping
            "subscribed" -> ServerFrame.Subscribed(o.str("channel") ?: return null, o.long("seq") ?: 0L)
            "message" -> ServerFrame.Message(
                channel = o.str("channel") ?: return null,
                type = o.str("type") ?: return null,
                payload = o["payload"] as? JsonObject ?: JsonObject(emptyMap()),
                seq = o.long("seq") ?: return null,
                eventId = o.str("event_id"),
                aggregateId = o.str("aggregate_id"),
                aggregateVersion = o.long("aggregate_version"),
            )
            "gap" -> ServerFrame.Gap(o.str("channel") ?: return null)
            "error" -> ServerFrame.Error(o.str("type_uri"), o.str("detail"), o.str("channel"))
            else -> null
        }
    }.getOrNull()

    fun subscribe(channel: String, since: Long?): String = buildJsonObject {
        put("op", "subscribe")
        put("channel", channel)
        // With no resume point since is left out entirely, so subscribe("a", null) yields
        // {"op":"subscribe","channel":"a"}.
        if (since != null) put("since", since)
    }.toString()

    fun pong(): String = """{"op":"pong"}"""

    // JsonNull is a JsonPrimitive too; contentOrNull maps it to null.
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull
}
