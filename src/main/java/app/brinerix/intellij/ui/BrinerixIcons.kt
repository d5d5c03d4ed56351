/*
 * Loads each SVG once, when the object is first touched, from the plugin resources relative to
 * this class, and maps every task status to one of six glyphs. @JvmField exposes the icons as
 * plain static fields to Java callers.
 */
package app.brinerix.intellij.ui

import app.brinerix.intellij.api.TaskStatus

import com.intellij.openapi.util.IconLoader

import javax.swing.Icon

/**
 * The Brinerix mark for the plugin and tool window, plus the task status glyphs.
 */
object BrinerixIcons {
    /** Tool window icon. */
    @JvmField
    val ToolWindow: Icon = load("/icons/brinerix.svg")

    /** 16×16 logo. */
    @JvmField
    val Logo: Icon = load("/icons/brinerix16.svg")

    /** PASSED. */
    @JvmField val Done = load("/icons/done.svg")

    /** EXCUSED. */
    @JvmField val Excused = load("/icons/excused.svg")

    /** IN_PROGRESS. */
    @JvmField val Progress = load("/icons/progress.svg")

    /** NEEDS_FIX / FAILED. */
    @JvmField val Fix = load("/icons/fix.svg")

    /** IN_REVIEW. */
    @JvmField val Review = load("/icons/review.svg")

    /** TODO / UNKNOWN. */
    @JvmField val Todo = load("/icons/todo.svg")

    /** Padlock glyph. */
    @JvmField val Lock = load("/icons/lock.svg")

    /**
     * The leading "/" in each path resolves from the resource root, not from this package.
     */
    private fun load(path: String): Icon =
        IconLoader.getIcon(path, BrinerixIcons::class.java)

    /** The glyph for a task status. */
    fun forStatus(status: TaskStatus): Icon = when (status) {
        // The when has no else branch, so a new TaskStatus value will not compile until it is
        // mapped here.
        TaskStatus.PASSED -> Done
        TaskStatus.EXCUSED -> Excused
        TaskStatus.IN_PROGRESS -> Progress
        TaskStatus.NEEDS_FIX, TaskStatus.FAILED -> Fix
        TaskStatus.IN_REVIEW -> Review
        TaskStatus.TODO, TaskStatus.UNKNOWN -> Todo
    }
}
