/* Stand-in for the IntelliJ Platform: the tree of Disposables; disposing a parent disposes its children first. */
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
    private val parents = IdentityHashMap<Disposable, Disposable>()
    private val disposed = Collections.newSetFromMap(WeakHashMap<Disposable, Boolean>())

    @JvmStatic
    @Synchronized
    fun register(parent: Disposable, child: Disposable) {
        children.getOrPut(parent) { mutableListOf() } += child
        parents[child] = parent
    }

    @JvmStatic
    fun dispose(disposable: Disposable) {
        val kids = synchronized(this) {
            if (!disposed.add(disposable)) return
            parents.remove(disposable)?.let { children[it]?.remove(disposable) }
            children.remove(disposable).orEmpty()
        }
        kids.asReversed().forEach { dispose(it) }
        try {
            disposable.dispose()
        } catch (e: Exception) {
            Logger.getInstance(Disposer::class.java).error("Dispose failed: $disposable", e)
        }
    }

    @JvmStatic
    @Synchronized
    fun isDisposed(disposable: Disposable) = disposable in disposed

    @JvmStatic
    // An object expression, so each call gives a new Disposable (a lambda without captures is one shared instance).
    fun newDisposable(): Disposable = object : Disposable { override fun dispose() {} }
}
