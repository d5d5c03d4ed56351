/*
 * Stand-in for the IntelliJ Platform: the local file system over java.nio paths (one VirtualFile
 * per path). A refresh compares the files under the given paths with what the file system saw last
 * and publishes VFileContentChangeEvent / VFileCreateEvent (isFromRefresh) for what changed on disk.
 */
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.messages.Topic
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class VirtualFile internal constructor(private val nioPath: Path) {
    val path: String get() = FileUtil.toSystemIndependentName(nioPath.toString())
    val name: String get() = nioPath.fileName?.toString() ?: path
    val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
    val isDirectory: Boolean get() = Files.isDirectory(nioPath)
    val isValid: Boolean get() = Files.exists(nioPath)
    val isInLocalFileSystem: Boolean get() = true
    /**
     * Always UTF-8 here; the platform takes the charset from the file's detected or configured
     * encoding.
     */
    val charset: Charset get() = Charsets.UTF_8
    val parent: VirtualFile? get() = nioPath.parent?.let { LocalFileSystem.getInstance().findFileByNioFile(it) }
    val children: Array<VirtualFile>
        get() = if (!isDirectory) emptyArray() else Files.list(nioPath).use { paths ->
            paths.sorted().toList().mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it) }.toTypedArray()
        }

    /** The line separator the file had when its document was loaded. */
    @Volatile var detectedLineSeparator: String? = null

    fun toNioPath(): Path = nioPath
    fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)
    fun findChild(name: String): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(nioPath.resolve(name))

    fun createChildData(requestor: Any?, name: String): VirtualFile {
        val file = LocalFileSystem.getInstance().findFileByNioFile(Files.createFile(nioPath.resolve(name)))!!
        LocalFileSystem.getInstance().publish(listOf(VFileCreateEvent(file, false)))
        return file
    }

    /**
     * Deletes straight from disk with no event and no write-action check; the platform publishes a
     * VFileDeleteEvent and requires a write action.
     */
    fun delete(requestor: Any?) {
        nioPath.toFile().deleteRecursively()
    }

    /**
     * The asynchronous flag is ignored and the refresh runs at once on the calling thread, where
     * the platform would queue it.
     */
    fun refresh(asynchronous: Boolean, recursive: Boolean) = LocalFileSystem.getInstance().refresh(listOf(nioPath), recursive)

    override fun toString() = "file://$path"
}

class LocalFileSystem private constructor() {
    private val files = ConcurrentHashMap<Path, VirtualFile>()
    /** What the last look at each path saw: its stamp, or -1 for a folder. */
    private val seen = ConcurrentHashMap<Path, Long>()

    fun findFileByNioFile(file: Path): VirtualFile? {
        val path = file.toAbsolutePath().normalize()
        if (!Files.exists(path)) return null
        seen.putIfAbsent(path, stamp(path))
        return files.computeIfAbsent(path) { VirtualFile(it) }
    }

    fun findFileByPath(path: String) = findFileByNioFile(Path.of(path))

    fun refreshAndFindFileByNioFile(file: Path): VirtualFile? {
        refresh(listOf(file), false)
        return findFileByNioFile(file)
    }

    /** Refreshes at once, also when asked for an asynchronous refresh. */
    fun refreshNioFiles(files: Iterable<Path>, async: Boolean, recursive: Boolean, onFinish: Runnable?) {
        refresh(files, recursive)
        onFinish?.run()
    }

    internal fun refresh(roots: Iterable<Path>, recursive: Boolean) {
        val known = HashSet(seen.keys)
        val events = ArrayList<VFileEvent>()
        for (root in roots.map { it.toAbsolutePath().normalize() }) {
            val now = when {
                !Files.exists(root) -> emptyList()
                recursive -> Files.walk(root).use { it.toList() }
                Files.isDirectory(root) -> listOf(root) + Files.list(root).use { it.toList() }
                else -> listOf(root)
            }
            if (recursive) {
                val present = now.toHashSet()
                // Paths gone from disk are only forgotten and no delete event is published, unlike
                // the platform's refresh, which reports them as VFileDeleteEvent.
                seen.keys.removeIf { it.startsWith(root) && it !in present }
            }
            for (path in now) {
                val stamp = stamp(path)
                val old = seen.put(path, stamp)
                val file = files.computeIfAbsent(path) { VirtualFile(it) }
                if (old == null && path.parent in known) events += VFileCreateEvent(file, true)
                else if (old != null && old != stamp && stamp != -1L) events += VFileContentChangeEvent(file, false, true)
            }
        }
        if (events.isEmpty()) return
        events.filterIsInstance<VFileContentChangeEvent>().forEach { FileDocumentManager.getInstance().reloadIfUnmodified(it.file) }
        publish(events)
    }

    internal fun saw(file: Path) {
        seen[file.toAbsolutePath().normalize()] = stamp(file)
    }

    internal fun publish(events: List<VFileEvent>) =
        ApplicationManager.getApplication().messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES).after(events.toMutableList())

    private fun stamp(path: Path): Long =
        if (Files.isDirectory(path)) -1 else runCatching { Files.getLastModifiedTime(path).to(TimeUnit.NANOSECONDS) + Files.size(path) }.getOrDefault(0)

    companion object {
        private val instance = LocalFileSystem()
        @JvmStatic fun getInstance() = instance
    }
}

object VfsUtil {
    @JvmStatic
    fun createDirectoryIfMissing(directoryPath: String): VirtualFile? {
        Files.createDirectories(Path.of(directoryPath))
        return LocalFileSystem.getInstance().findFileByPath(directoryPath)
    }
}

class VirtualFileManager private constructor() {
    companion object {
        @JvmField
        val VFS_CHANGES: Topic<BulkFileListener> = Topic("NewVirtualFileSystem changes", BulkFileListener::class.java)
    }
}
