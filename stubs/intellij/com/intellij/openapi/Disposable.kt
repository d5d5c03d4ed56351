/* Stand-in for the IntelliJ Platform: something released when disposed through Disposer. */
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
