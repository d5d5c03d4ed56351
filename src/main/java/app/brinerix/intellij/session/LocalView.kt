package app.brinerix.intellij.session

/** Results of a local test run. */
data class LocalView(
    val passed: Int,
    val total: Int,
    val atMillis: Long,
    val failed: List<TestView>,
    val style: StyleView,
)
