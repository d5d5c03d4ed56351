/*
 * Models each realtime server frame as a closed set of variants, so a when over ServerFrame can be
 * exhaustive without an else branch.
 */
package app.brinerix.intellij.realtime

import kotlinx.serialization.json.JsonObject

sealed interface ServerFrame {
    data class Hello(val heartbeatMs: Long) : ServerFrame

    data class Message(
        val channel: String,
        val type: String,
        val payload: JsonObject,
        val seq: Long,
        val eventId: String? = null,
        val aggregateId: String? = null,
        val aggregateVersion: Long? = null,
    ) : ServerFrame

    data class Gap(val channel: String) : ServerFrame

    data class Subscribed(val channel: String, val seq: Long) : ServerFrame

    data object Ping : ServerFrame

    /**
     * All fields are nullable, so an error frame may carry no type, detail or channel.
     */
    data class Error(val typeUri: String?, val detail: String?, val channel: String?) : ServerFrame
}
