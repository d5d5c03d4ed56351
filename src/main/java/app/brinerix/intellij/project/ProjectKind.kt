package app.brinerix.intellij.project

/** What an open project is, from Brinerix's point of view. */
enum class ProjectKind {
    /** marker of the current account, school selected and course enrolled */
    COURSE,
    /** no marker */
    FOREIGN,
    /** marker of another account on this machine */
    OTHER_ACCOUNT,
    /** marker of this account, but another school selected / course not enrolled */
    NOT_ENROLLED,
    /** marker present, no one signed in */
    SIGNED_OUT,
}
