/*
 * Resolves localized UI strings from the messages.BrinerixBundle resource bundle and substitutes
 * call parameters into each message.
 */
package app.brinerix.intellij

import com.intellij.DynamicBundle

import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.BrinerixBundle"

object BrinerixBundle : DynamicBundle(BUNDLE) {
    @Nls
    fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String =
        getMessage(key, *params)
}
