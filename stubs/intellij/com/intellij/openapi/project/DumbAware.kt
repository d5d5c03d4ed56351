/* Stand-in for the IntelliJ Platform: the marker for things usable while indexing (there is no indexing here). */
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import javax.swing.Icon

interface DumbAware

abstract class DumbAwareAction(text: String? = null, description: String? = null, icon: Icon? = null) :
    AnAction(text, description, icon), DumbAware
