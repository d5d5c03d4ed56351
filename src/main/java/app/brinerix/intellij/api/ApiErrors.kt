/*
 * Maps API failures and other thrown errors to localized messages, and falls back to a generic
 * unknown-error text, logging any code that has no bundle entry.
 */
package app.brinerix.intellij.api

import app.brinerix.intellij.BrinerixBundle

import com.intellij.openapi.diagnostic.Logger

/** Turns a thrown error into the user-facing text, looked up in [BrinerixBundle] by the API error code. */
object ApiErrors {

    /**
     * Receives info-level entries for codes that have no bundle text.
     */
    private val log = Logger.getInstance(ApiErrors::class.java)

    /** Message for a known API failure, keyed by its [code]; a code without a bundle entry is logged together
     *  with the [fallback] text and shown as the generic unknown error. */
    fun text(e: ApiException): String = text(e.code, e.message)

    fun text(code: String?, fallback: String? = null): String = when {
        // The key is the code prefixed with "error.", so code quota looks up error.quota; a null
        // code always takes the fallback branch.
        code != null && BrinerixBundle.containsKey("error.$code") -> BrinerixBundle.message("error.$code")
        else -> {
            log.info("Brinerix: no text for API error code=$code ($fallback)")
            BrinerixBundle.message("error.unknown")
        }
    }

    /** Message for any [error] reaching the UI: offline, a known API failure, or unknown. */
    fun text(error: Throwable): String = when (error) {
        is OfflineException -> BrinerixBundle.message("state.offline")
        is ApiException -> text(error)
        else -> BrinerixBundle.message("error.unknown")
    }
}
