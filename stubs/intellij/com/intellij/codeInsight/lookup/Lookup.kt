/* Stand-in for the IntelliJ Platform: the completion-popup API (no popup exists here, so no lookup is ever shown). */
package com.intellij.codeInsight.lookup

import com.intellij.openapi.editor.Editor
import com.intellij.util.messages.Topic

interface Lookup {
    val editor: Editor
    fun addLookupListener(listener: LookupListener)
}

abstract class LookupElement {
    abstract val lookupString: String
}

class LookupEvent(val lookup: Lookup, val item: LookupElement?)

interface LookupListener {
    fun itemSelected(event: LookupEvent) {}
}

fun interface LookupManagerListener {
    fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?)

    companion object {
        @JvmField
        val TOPIC: Topic<LookupManagerListener> = Topic("LookupManagerListener", LookupManagerListener::class.java)
    }
}
