/*
 * Helpers that turn directory trees into in-memory zip archives and back, and compare archives by
 * content. unzip and readEntries both stream entries from a byte array. zipDir and zipEntries
 * write entries in sorted order, so the same input gives the same entry order. contentHash builds
 * on readEntries. deleteRecursively and copyDir work on trees on disk.
 */
package app.brinerix.intellij.util

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Comparator
import java.util.HexFormat
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object Zips {

    /**
     * filter gets each entry name with forward slashes and returns the relative output path, or
     * null or empty to skip the entry.
     */
    fun unzip(
        bytes: ByteArray,
        target: Path,
        overwrite: Boolean = true,
        filter: (String) -> String? = { it },
    ) {
        val root = target.toAbsolutePath().normalize()
        ZipInputStream(bytes.inputStream()).use { zin ->
            var entry = zin.nextEntry
            while (entry != null) {
                val name = entry.name.replace('\\', '/')
                val mapped = filter(name)
                if (mapped != null && mapped.isNotEmpty()) {
                    val out = root.resolve(mapped).normalize()
                    // An entry such as "../x" normalizes to a path outside root and throws
                    // IllegalArgumentException. Files written from earlier entries stay on disk.
                    require(out.startsWith(root)) { "zip entry outside target: ${entry.name}" }
                    if (entry.isDirectory) {
                        Files.createDirectories(out)
                    } else if (overwrite || !Files.exists(out)) {
                        Files.createDirectories(out.parent)
                        // This copies only the current entry, because ZipInputStream reports end
                        // of stream at the end of each entry.
                        Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING)
                        // Maven wrapper scripts need to stay runnable after extraction.
                        if (mapped.endsWith("mvnw")) out.toFile().setExecutable(true)
                    }
                }
                entry = zin.nextEntry
            }
        }
    }

    /**
     * Only regular files are stored, so empty directories are lost. If dir is not a directory, the
     * result is an empty archive.
     */
    fun zipDir(dir: Path, prefix: String = "", overrides: Map<Path, ByteArray> = emptyMap()): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zout ->
            if (Files.isDirectory(dir)) {
                Files.walk(dir).use { stream ->
                    stream.filter { Files.isRegularFile(it) }.sorted().forEach { file ->
                        val rel = prefix + dir.relativize(file).toString().replace('\\', '/')
                        zout.putNextEntry(ZipEntry(rel))
                        // Override keys must be absolute, normalized paths that match the walked
                        // files.
                        val override = overrides[file.toAbsolutePath().normalize()]
                        if (override != null) zout.write(override) else Files.copy(file, zout)
                        zout.closeEntry()
                    }
                }
            }
        }
        return bytes.toByteArray()
    }

    fun zipEntries(entries: Map<String, ByteArray>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zout ->
            for ((name, content) in entries.toSortedMap()) {
                zout.putNextEntry(ZipEntry(name))
                zout.write(content)
                zout.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    fun readEntries(bytes: ByteArray): Map<String, ByteArray> {
        val out = LinkedHashMap<String, ByteArray>()
        ZipInputStream(bytes.inputStream()).use { zin ->
            var entry = zin.nextEntry
            while (entry != null) {
                // Directory entries are skipped. If two entries share a name, the later content
                // wins. Unlike unzip, names keep their backslashes.
                if (!entry.isDirectory) out[entry.name] = zin.readAllBytes()
                entry = zin.nextEntry
            }
        }
        return out
    }

    // Hashes sorted entry names and contents, so entry order and zip metadata don't affect the result.
    fun contentHash(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        for ((name, content) in readEntries(bytes).toSortedMap()) {
            digest.update(name.toByteArray())
            // The zero bytes and the length field mark clear boundaries, so name "ab" with content
            // "c" hashes differently from name "a" with content "bc".
            digest.update(0)
            digest.update(content.size.toString().toByteArray())
            digest.update(0)
            digest.update(content)
        }
        return HexFormat.of().formatHex(digest.digest())
    }

    fun deleteRecursively(dir: Path) {
        if (!Files.exists(dir)) return
        // Reverse order visits children before their parent, so each directory is already empty
        // when it is deleted.
        Files.walk(dir).use { stream -> stream.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists) }
    }

    fun copyDir(source: Path, target: Path, skip: (Path) -> Boolean = { false }) {
        Files.walk(source).use { stream ->
            stream.forEach { src ->
                val rel = source.relativize(src)
                // The root has an empty relative path and is never skipped. Skipping a directory
                // does not skip its contents, because skip is called for every path on its own.
                if (!rel.toString().isEmpty() && skip(rel)) return@forEach
                // Resolving by string lets source and target be on different file systems.
                val dst = target.resolve(rel.toString())
                if (Files.isDirectory(src)) Files.createDirectories(dst)
                else {
                    Files.createDirectories(dst.parent)
                    Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
                }
            }
        }
    }
}
