/*
 * Shows the plugin's panel on the IDE Welcome screen. It displays a sign-in prompt, a school
 * chooser or the list of courses, depending on the sign-in state and the last course load. reload
 * fetches courses on a pooled thread and stores the outcome in the volatile state field. render
 * then rebuilds the whole Swing tree on the UI thread from that field, through content. A reload
 * runs at construction, on auth or course-data events from the application message bus, and from
 * the retry and refresh links.
 */
package app.brinerix.intellij.ui.welcome

import app.brinerix.intellij.BrinerixBundle.message
import app.brinerix.intellij.api.CodeTasksApi
import app.brinerix.intellij.api.CourseDto
import app.brinerix.intellij.api.FeatureDisabledException
import app.brinerix.intellij.api.OfflineException
import app.brinerix.intellij.auth.AuthService
import app.brinerix.intellij.events.BrinerixEvents
import app.brinerix.intellij.project.CourseProjects
import app.brinerix.intellij.ui.BrinerixIcons
import app.brinerix.intellij.ui.SignIn
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.io.FileUtil
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.JProgressBar

/**
 * The Brinerix panel of the Welcome screen: a sign-in prompt when signed out,
 * otherwise the enrolled courses with an open/create action per course.
 */
class WelcomeCoursesPanel(parent: Disposable) : JPanel(BorderLayout()) {

    @Volatile
    private var state: State = State.Loading
    /** Counts the fetches started, so only the latest one sets the state. */
    @Volatile
    private var loads = 0

    init {
        border = JBUI.Borders.empty(24, 32)
        // The connection is tied to parent, so the event subscription ends when parent is
        // disposed.
        ApplicationManager.getApplication().messageBus.connect(parent)
            .subscribe(BrinerixEvents.TOPIC, object : BrinerixEvents {
                override fun authChanged() = reload()
                override fun courseDataChanged() = reload()
            })
        // Starts the first load, which renders Loading before the course fetch begins.
        reload()
    }

    fun reload() {
        val auth = AuthService.get()
        // There is no network call without both a sign-in and a tenant. The stored state is left
        // unchanged, and content picks the sign-in prompt or school chooser from the auth service
        // alone.
        if (!auth.isSignedIn || auth.tenantId == null) {
            render()
            return
        }
        // Loading is rendered before the fetch, so the courses area shows the loading label while
        // the request runs.
        state = State.Loading
        render()
        val load = ++loads
        ApplicationManager.getApplication().executeOnPooledThread {
            // The try expression's value becomes the new state unless a later fetch has started.
            // Offline and feature-disabled failures map to their own messages, and any other
            // exception is logged and shown as a generic error.
            val next = try {
                val courses = CodeTasksApi.get().courses()
                // Rescan the course project directories; a failure here is ignored.
                runCatching { CourseProjects.get().rescan() }
                State.Ready(courses)
            } catch (e: OfflineException) {
                State.Problem(message("state.offline"))
            } catch (e: FeatureDisabledException) {
                State.Problem(message("state.feature.disabled"))
            } catch (e: Exception) {
                Logger.getInstance(WelcomeCoursesPanel::class.java).warn("Brinerix welcome: courses not loaded", e)
                State.Problem(message("state.error"))
            }
            if (load != loads) return@executeOnPooledThread
            state = next
            (state as? State.Ready)?.let {
                Logger.getInstance(WelcomeCoursesPanel::class.java)
                    .info("Brinerix welcome: ${it.courses.size} courses")
            }
            ApplicationManager.getApplication().invokeLater({ render() }, ModalityState.any())
        }
    }

    private fun render() {
        // ModalityState.any lets the rebuild run even while a modal dialog is open. Every call
        // discards all child components and builds fresh ones, and the revalidate and repaint
        // after removeAll and add are what make Swing lay out and show the new tree.
        ApplicationManager.getApplication().invokeLater({
            removeAll()
            add(JBScrollPane(content()).apply { border = JBUI.Borders.empty() }, BorderLayout.CENTER)
            revalidate()
            repaint()
        }, ModalityState.any())
    }

    private fun content(): DialogPanel {
        val auth = AuthService.get()
        // The branches are checked in order: no account gives the sign-in prompt, an account
        // without a tenant gives the school chooser, and only then is the course list built.
        return when {
            auth.account == null -> signedOut()
            // Signed in but no school chosen yet: ask for one first.
            auth.tenantId == null -> panel {
                row { label(message("school.choose.title")).bold() }
                row {
                    button(message("school.choose.action")) { SignIn.chooseSchool(null) }
                }
            }
            else -> signedIn()
        }
    }

    private fun signedOut(): DialogPanel = panel {
        row { icon(BrinerixIcons.Logo) }
        row {
            label(message("welcome.login.title")).applyToComponent { font = JBUI.Fonts.label(18f).asBold() }
        }
        row {
            text(message("welcome.login.text"), maxLineLength = 60)
        }
        row {
            button(message("welcome.login.button")) { SignIn.start(null) }
                .applyToComponent { putClientProperty("JButton.buttonType", "default") }
        }
    }

    private fun signedIn(): DialogPanel = panel {
        val auth = AuthService.get()
        // The non-null assertion holds because content calls signedIn only after checking that the
        // account is not null.
        val account = auth.account!!
        // If no membership matches the current tenant, the school name is empty and the filter
        // below drops it. For example, an account named Ana with no match shows just "Ana".
        val school = account.memberships.firstOrNull { it.tenantId == auth.tenantId }?.name.orEmpty()
        row {
            label(message("welcome.courses.title")).applyToComponent { font = JBUI.Fonts.label(18f).asBold() }
            label(listOf(account.name, school).filter { it.isNotBlank() }.joinToString(" \u00b7 "))
                .applyToComponent { foreground = UIUtil.getContextHelpForeground() }
                .align(AlignX.RIGHT)
        }
        when (val s = state) {
            State.Loading -> row { label(message("state.loading")) }
            is State.Problem -> {
                row { label(s.message) }
                row { button(message("action.retry")) { reload() } }
            }
            is State.Ready -> {
                if (s.courses.isEmpty()) row { label(message("welcome.courses.empty")) }
                s.courses.forEach { course ->
                    // Open when a project directory is known, otherwise offer to create one.
                    val dir = CourseProjects.get().cached(course.courseId)
                    val creating = CourseProjects.get().isCreating(course.courseId)
                    // An ongoing creation wins over a known directory, so the button shows the
                    // creating label even when a directory is cached.
                    val action = when {
                        creating -> "welcome.course.creating"
                        dir != null -> "welcome.course.open"
                        else -> "welcome.course.create"
                    }
                    separator()
                    row {
                        label(course.title).applyToComponent { font = JBUI.Fonts.label(14f).asBold() }
                        button(message(action)) {
                            CourseProjects.get().openOrCreate(course, null) { render() }
                        }
                            .align(AlignX.RIGHT)
                            .enabled(!creating)
                            .apply {
                                // Only courses with a known project directory get the
                                // primary-styled button.
                                if (dir != null) component.putClientProperty("JButton.buttonType", "default")
                            }
                    }
                    row { cell(progressBar(course)).align(AlignX.FILL) }
                    row {
                        // Project location with the home prefix shortened, or a placeholder.
                        val where = dir?.let { FileUtil.getLocationRelativeToUserHome(it.toString()) }
                            ?: message("welcome.course.no.project")
                        // Fills the message with passed tasks, total tasks and the project
                        // location. For example, 7, 10 and the shortened path.
                        comment(message("welcome.course.meta", course.tasksPassed, course.tasksTotal, where))
                    }
                }
            }
        }
        row {
            link(message("action.refresh")) { reload() }
            link(message("action.sign.out")) { AuthService.get().signOut() }
            // The change-school link appears only when the account has more than one membership.
            if (account.memberships.size > 1) {
                link(message("school.change")) { SignIn.chooseSchool(null) }
            }
        }.topGap(TopGap.MEDIUM)
    }

    /** The per-course progress bar: passed tasks over total. */
    private fun progressBar(course: CourseDto): JProgressBar {
        // Raising the maximum to at least 1 keeps the bar's range non-empty for courses with no
        // tasks. For example, 0 of 0 gives range 0 to 1 with value 0, and 7 of 10 fills 70
        // percent.
        val total = course.tasksTotal.coerceAtLeast(1)
        return JProgressBar(0, total).apply {
            value = course.tasksPassed
            preferredSize = JBUI.size(360, 4)
        }
    }

    /**
     * The outcome of the last load that signedIn draws from: still loading, the fetched courses,
     * or a message to show with a retry button.
     */
    private sealed interface State {
        data object Loading : State
        data class Ready(val courses: List<CourseDto>) : State
        data class Problem(val message: String) : State
    }
}
