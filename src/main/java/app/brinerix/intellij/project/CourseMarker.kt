package app.brinerix.intellij.project

import app.brinerix.intellij.util.brinerixJson
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable

/**
 * `.brinerix/course.json` — marker file stored in the project directory that
 * identifies the course the project belongs to. A missing or unreadable file
 * yields no marker.
 */
@Serializable
data class CourseMarker(
    val tenant: String,
    val courseId: String,
    val userId: String,
    val instanceId: String,
    val courseKey: String = "",
    val title: String = "",
    /** Language, e.g. `java-maven`. */
    val language: String = "java-maven",
) {
    companion object {
        const val DIR = ".brinerix"
        const val FILE = "course.json"

        /**
         * Resolves the marker location under the project directory, so read and write always agree
         * on `.brinerix/course.json`.
         */
        fun path(projectDir: Path): Path = projectDir.resolve(DIR).resolve(FILE)

        fun read(projectDir: Path): CourseMarker? {
            val file = path(projectDir)
            // A missing file, or a directory at that path, returns null without attempting a read.
            if (!Files.isRegularFile(file)) return null
            return try {
                brinerixJson.decodeFromString(serializer(), Files.readString(file))
            } catch (e: Exception) {
                // Any decode or I/O failure, such as malformed JSON or a missing tenant field, is
                // treated as no marker instead of being thrown.
                null
            }
        }

        fun write(projectDir: Path, marker: CourseMarker) {
            val file = path(projectDir)
            // Creates `.brinerix` if needed; writeString then overwrites any existing marker rather
            // than merging with it.
            Files.createDirectories(file.parent)
            Files.writeString(file, brinerixJson.encodeToString(serializer(), marker))
        }
    }
}
