/*
 * Stand-in for the IntelliJ Platform: message bus. syncPublisher gives a proxy calling every handler
 * subscribed to the topic on this bus and its child buses (project buses are children of the
 * application's), on the calling thread. A connection made with a Disposable ends when it is disposed.
 */
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** Topics are equal when their listener classes are. */
class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
    override fun equals(other: Any?) = other is Topic<*> && other.listenerClass == listenerClass
    override fun hashCode() = listenerClass.hashCode()
    override fun toString() = displayName

    annotation class AppLevel
    annotation class ProjectLevel

    companion object {
        @JvmStatic fun <L : Any> create(displayName: String, listenerClass: Class<L>) = Topic(displayName, listenerClass)
    }
}

interface MessageBus {
    fun connect(): MessageBusConnection
    fun connect(parentDisposable: Disposable): MessageBusConnection
    fun <L : Any> syncPublisher(topic: Topic<L>): L
}

interface MessageBusConnection : Disposable {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L)
    fun disconnect()
}

class MessageBusImpl(private val parent: MessageBusImpl?) : MessageBus {
    private val connections = CopyOnWriteArrayList<Connection>()
    private val children = CopyOnWriteArrayList<MessageBusImpl>()

    init {
        parent?.children?.add(this)
    }

    override fun connect(): MessageBusConnection = Connection().also { connections += it }

    override fun connect(parentDisposable: Disposable) = connect().also { Disposer.register(parentDisposable, it) }

    @Suppress("UNCHECKED_CAST")
    override fun <L : Any> syncPublisher(topic: Topic<L>): L =
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(topic, *args.orEmpty())
            for (handler in handlers(topic)) {
                try {
                    method.invoke(handler, *args.orEmpty())
                } catch (e: InvocationTargetException) {
                    Logger.getInstance(MessageBus::class.java).error("$topic handler failed", e.targetException)
                }
            }
            null
        } as L

    private fun handlers(topic: Topic<*>): List<Any> =
        connections.flatMap { it.handlers(topic) } + children.flatMap { it.handlers(topic) }

    /** Ends every connection and detaches from the parent bus. */
    fun dispose() {
        connections.clear()
        parent?.children?.remove(this)
    }

    private inner class Connection : MessageBusConnection {
        private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

        override fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
            subscriptions += topic to handler
        }

        fun handlers(topic: Topic<*>) = subscriptions.filter { it.first == topic }.map { it.second }

        override fun disconnect() {
            connections -= this
        }

        override fun dispose() = disconnect()
    }
}
