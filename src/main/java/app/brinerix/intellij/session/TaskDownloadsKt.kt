/*
 * Retries a fetch of saved code and treats "no attempt yet" as an empty result. The request and
 * the wait are passed in as functions, so any fetch and any pause can be supplied.
 */
@file:JvmName("TaskDownloadsKt")

package app.brinerix.intellij.session

import app.brinerix.intellij.api.ApiException
import app.brinerix.intellij.api.CodeFileDto

/**
 * Fetch the task's most recent saved attempt: a `404` ("no attempts yet")
 * is an empty list, any other client error (except 408 and 429) is thrown
 * at once, and every other failure is retried with a linear pause up to
 * [attempts] total. Returns the files, empty when there is no saved
 * attempt; throws only when retrying is pointless or exhausted. [pause]
 * runs between tries with the number of the failed attempt.
 */
internal fun fetchLatestCode(
    fetch: () -> List<CodeFileDto>,
    attempts: Int = 3,
    pause: (attempt: Int) -> Unit = { Thread.sleep(1000L * it) },
): List<CodeFileDto> {
    var attempt = 1
    while (true) {
        try {
            return fetch()
        } catch (e: ApiException) {
            when {
                // 404 means no saved attempt, so the result is empty and is not an error.
                e.status == 404 -> return emptyList()
                // Retried: 408, 429 and any status outside 400–499, such as 500 or 503.
                e.status !in 400..499 || e.status == 408 || e.status == 429 -> {
                    // With the default of 3 attempts, the third failure is rethrown.
                    if (attempt >= attempts) throw e
                }
                else -> throw e // other client errors: retrying cannot help
            }
        } catch (e: RuntimeException) {
            // Any other failure is treated as transient and retried.
            if (attempt >= attempts) throw e
        }
        // With the default pause, the waits are 1000 ms and then 2000 ms, so three tries wait 3 s
        // in total.
        pause(attempt)
        attempt++
    }
}
