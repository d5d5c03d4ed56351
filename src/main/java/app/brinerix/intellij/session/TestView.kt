/*
 * Holds the display data for one test; message and description may be null.
 */
package app.brinerix.intellij.session

data class TestView(
    val name: String,
    val hidden: Boolean,
    val message: String?,
    val description: String?,
)
