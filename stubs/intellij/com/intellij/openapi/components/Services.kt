/*
 * Stand-in for the IntelliJ Platform: light services. Each owner (application or project) creates
 * one instance per class on first request; a (Project) constructor gets its project, and a
 * Disposable service is disposed with its owner.
 */
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import java.util.concurrent.ConcurrentHashMap

annotation class Service(vararg val value: Level) {
    enum class Level { APP, PROJECT }
}

interface ComponentManager : Disposable {
    val messageBus: MessageBus
    val isDisposed: Boolean get() = Disposer.isDisposed(this)
    fun <T : Any> getService(serviceClass: Class<T>): T
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

internal class ServiceContainer(private val owner: ComponentManager) {
    private val instances = ConcurrentHashMap<Class<*>, Any>()
    private val locks = ConcurrentHashMap<Class<*>, Any>()

    // This stub builds an instance of any requested class and never checks for @Service, unlike
    // the platform, which only serves registered or @Service classes.
    fun <T : Any> get(serviceClass: Class<T>): T {
        instances[serviceClass]?.let { return serviceClass.cast(it) }
        synchronized(locks.computeIfAbsent(serviceClass) { Any() }) {
            instances[serviceClass]?.let { return serviceClass.cast(it) }
            val constructor = serviceClass.declaredConstructors
                .firstOrNull { it.parameterCount == 1 && it.parameterTypes[0].isInstance(owner) }
                ?: serviceClass.getDeclaredConstructor()
            constructor.isAccessible = true
            val args = if (constructor.parameterCount == 1) arrayOf<Any>(owner) else emptyArray()
            val instance = serviceClass.cast(constructor.newInstance(*args))
            instances[serviceClass] = instance
            if (instance is Disposable) Disposer.register(owner, instance)
            return instance
        }
    }
}
