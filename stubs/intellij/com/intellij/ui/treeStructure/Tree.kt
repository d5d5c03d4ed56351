/* Stand-in for the IntelliJ Platform: the tree component. */
package com.intellij.ui.treeStructure

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.tree.TreeModel

open class Tree(model: TreeModel) : JTree(model) {
    init {
        // A right-click selects the row under the pointer before a popup menu opens.
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                if (SwingUtilities.isRightMouseButton(e)) getPathForLocation(e.x, e.y)?.let { selectionPath = it }
            }
        })
    }
}
