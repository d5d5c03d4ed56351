/*
 * Edits a Maven pom's modules block as plain text with regexes, with no XML parsing. add and only
 * both rely on modules and on the same block regex, so they always act on the first modules block.
 * Each call takes and returns the whole pom.
 */
package app.brinerix.intellij.java

/**
 * Pure edits to a Maven `pom.xml`'s `<modules>` block. All text in, text out.
 */
object PomModules {

    /**
     * Dot-all and lazy, so it spans lines but ends at the first closing tag.
     */
    private val MODULES = Regex("(?s)<modules>(.*?)</modules>")
    private val EMPTY_MODULES = Regex("<modules\\s*/>")

    /** Module paths declared in the pom, in document order. */
    fun modules(pom: String): List<String> =
        MODULES.find(pom)?.groupValues?.get(1)
            ?.let { Regex("<module>\\s*([^<]+?)\\s*</module>").findAll(it).map { m -> m.groupValues[1] }.toList() }
            ?: emptyList()

    /** Append [module] to the pom unless it is already declared. */
    fun add(pom: String, module: String): String {
        if (module in modules(pom)) return pom
        val entry = "        <module>$module</module>\n    "
        MODULES.find(pom)?.let { m ->
            val inner = m.groupValues[1].trimEnd()
            val rebuilt = "<modules>" +
                (if (inner.isBlank()) "\n" else "$inner\n") + entry + "</modules>"
            return pom.replaceRange(m.range, rebuilt)
        }
        if (EMPTY_MODULES.containsMatchIn(pom)) {
            return EMPTY_MODULES.replaceFirst(pom, "<modules>\n$entry</modules>")
        }
        // With no closing project tag, replaceFirst finds nothing and the pom comes back
        // unchanged.
        return pom.replaceFirst("</project>", "    <modules>\n$entry</modules>\n</project>")
    }

    /** Replace the module list with just [module]. */
    fun only(pom: String, module: String): String {
        val m = MODULES.find(pom)
        if (m != null) {
            return pom.replaceRange(
                m.range,
                "<modules>\n        <module>$module</module>\n    </modules>",
            )
        }
        return add(pom, module)
    }
}
