/*
 * Runs a block as a cancellable background task and turns its failures into CourseSession state.
 * Offline and feature-disabled errors set the load state, and API errors put their text into the
 * view. Anything else escapes run and reaches onThrowable. Every path updates the session before
 * calling fire, so listeners see the new state.
 */
package app.brinerix.intellij.session

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.api.ApiErrors
import app.brinerix.intellij.api.ApiException
import app.brinerix.intellij.api.FeatureDisabledException
import app.brinerix.intellij.api.OfflineException

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project

/**
 * Error handling for the session's background tasks. Offline / feature-off set the
 * [CourseSession.Load]; API errors become the view's error; any other throwable is logged and
 * shown generically.
 */
internal class CourseSessionBackgroundTask(
    title: String,
    private val block: (ProgressIndicator) -> Unit,
    private val session: CourseSession,
    project: Project,
) : Task.Backgroundable(project, title, true) {
    override fun run(indicator: ProgressIndicator) {
        try {
            block(indicator)
        } catch (e: OfflineException) {
            session.load = CourseSession.Load.OFFLINE
            session.fire()
        } catch (e: FeatureDisabledException) {
            session.load = CourseSession.Load.FEATURE_DISABLED
            session.fire()
        } catch (e: ApiException) {
            session.log.warn("Brinerix API error", e)
            // The `?.` leaves a null view as null, so the error only shows once a view exists.
            // busy is left unchanged here, unlike in onThrowable.
            session.viewRef.updateAndGet { it?.copy(error = ApiErrors.text(e)) }
            session.fire()
        }
    }

    /**
     * Unexpected throwables from block land here after escaping run. This path clears busy and
     * shows the generic unknown-error message.
     */
    override fun onThrowable(error: Throwable) {
        session.log.warn("Brinerix task failed", error)
        session.viewRef.updateAndGet { it?.copy(busy = false, error = BrinerixBundle.message("error.unknown")) }
        session.fire()
    }
}
