/*
 * Serializable file record whose modulePath trims a path to its src/main/ part, accepting either
 * slash style.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

/** A source file by its path and content, with a skip flag. */
@Serializable
data class CodeFileDto(
  val path: String,
  val content: String,
  val skipped: Boolean = false,
) {
  /**
   * The path starting at `src/main/`, or null for a file that is not under `src/main/`.
   */
  val modulePath: String?
    get() {
      val p = path.replace('\\', '/')
      if (p.startsWith("src/main/")) return p
      val i = p.indexOf("/src/main/")
      // Example: "app/src/main/A.kt" gives i = 3, so substring(4) yields "src/main/A.kt".
      return if (i >= 0) p.substring(i + 1) else null
    }
}
