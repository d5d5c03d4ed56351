/*
 * Decides how a project relates to the signed-in account from its marker, user, tenant and
 * enrolled courses.
 */
package app.brinerix.intellij.project

/** Pure classification, independent of IntelliJ services. */
object ProjectClassifier {
    fun classify(marker: CourseMarker?, userId: String?, tenantId: String?, enrolledCourseIds: Collection<String>?): ProjectKind =
        when {
            marker == null -> ProjectKind.FOREIGN
            userId == null -> ProjectKind.SIGNED_OUT
            marker.userId != userId -> ProjectKind.OTHER_ACCOUNT
            // Checks run in order. A null enrolled list skips the enrollment check.
            marker.tenant != tenantId -> ProjectKind.NOT_ENROLLED
            enrolledCourseIds != null && marker.courseId !in enrolledCourseIds -> ProjectKind.NOT_ENROLLED
            else -> ProjectKind.COURSE
        }
}
