/*
 * Holds one task's metadata as a serializable record; when decoding, omitted weights, thresholds,
 * timeout, test lists and version take the defaults declared here.
 */
package app.brinerix.intellij.api

import kotlinx.serialization.Serializable

@Serializable
data class TaskManifest(
  val key: String,
  val title: String,
  val lesson: Int,
  val order: Int,
  val level: Int,
  val points: Int,
  val weights: Weights = Weights(),
  val thresholds: Thresholds = Thresholds(),
  val timeoutSeconds: Int = 20,
  val visibleTests: List<String> = emptyList(),
  val testDescriptions: Map<String, String> = emptyMap(),
  val version: String? = null,
) {
  /**
   * The default weights sum to 100 (70 + 15 + 15).
   */
  @Serializable
  data class Weights(val tests: Int = 70, val perf: Int = 15, val style: Int = 15)
  /**
   * By default the review threshold (75) sits below the pass threshold (90).
   */
  @Serializable
  data class Thresholds(val pass: Int = 90, val review: Int = 75)
}
