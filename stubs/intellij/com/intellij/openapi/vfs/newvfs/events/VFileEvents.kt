/* Stand-in for the IntelliJ Platform: file events published on VirtualFileManager.VFS_CHANGES. */
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

abstract class VFileEvent(val file: VirtualFile, val isFromSave: Boolean, val isFromRefresh: Boolean) {
    val path: String get() = file.path
}

class VFileContentChangeEvent(file: VirtualFile, isFromSave: Boolean, isFromRefresh: Boolean) :
    VFileEvent(file, isFromSave, isFromRefresh)

/**
 * Takes the created file, unlike the platform's parent-and-name constructor.
 */
class VFileCreateEvent(file: VirtualFile, isFromRefresh: Boolean) : VFileEvent(file, false, isFromRefresh)
