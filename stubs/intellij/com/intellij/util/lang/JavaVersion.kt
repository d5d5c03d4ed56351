/* Stand-in for the IntelliJ Platform: a Java version parsed from a version string ("25.0.3", "1.8.0_292", ...). */
package com.intellij.util.lang

class JavaVersion private constructor(val feature: Int, val minor: Int, val update: Int) {
    override fun toString() = "$feature.$minor.$update"

    companion object {
        @JvmStatic
        fun tryParse(versionString: String?): JavaVersion? {
            val match = Regex("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?").find(versionString ?: return null) ?: return null
            val n = match.groupValues.drop(1).map { it.toIntOrNull() ?: 0 }
            return if (n[0] == 1 && n[1] > 0) JavaVersion(n[1], n[2], 0) else JavaVersion(n[0], n[1], n[2])
        }
    }
}
