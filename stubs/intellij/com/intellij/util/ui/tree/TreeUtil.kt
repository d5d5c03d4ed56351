/* Stand-in for the IntelliJ Platform: tree helpers. */
package com.intellij.util.ui.tree

import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode

object TreeUtil {
    /** The user objects of the expanded rows. */
    @JvmStatic
    fun collectExpandedUserObjects(tree: JTree): List<Any> =
        (0 until tree.rowCount).filter { tree.isExpanded(it) }
            .mapNotNull { (tree.getPathForRow(it).lastPathComponent as? DefaultMutableTreeNode)?.userObject }
}
