/*
 * Comparator over fake sessions that swaps its arguments so sorting puts newer startedAt values
 * first.
 */
package app.brinerix.intellij.dev

/** Orders sessions newest first by startedAt. */
internal class SessionsByStartedAtDesc : Comparator<FakeCodeTasksApi.FakeSession> {
  override fun compare(a: FakeCodeTasksApi.FakeSession, b: FakeCodeTasksApi.FakeSession): Int =
    compareValues(b.startedAt, a.startedAt)
}
