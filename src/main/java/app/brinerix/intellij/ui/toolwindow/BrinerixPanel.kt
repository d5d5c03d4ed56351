/*
 * Builds the tool-window panel and switches its centre between three kinds of content: message
 * screens (signed out, no school, feature disabled, loading, offline, error), a course picker for
 * a project outside a course, and the course view. The course view holds a course combo, search,
 * filter segments, a lesson tree and a progress footer. Session, exam-session, viewer and
 * privilege events are all posted to the EDT and call render. render picks one content component,
 * swaps it in only when it differs, and for the course view refreshes the header and rebuilds the
 * tree. Tree selection, double-clicks and popup actions call back into CourseSession and
 * TaskActions, whose events then re-render the panel. The course view is created once, and the
 * widgets it needs later are reached through client properties on it.
 */
package app.brinerix.intellij.ui.toolwindow

import app.brinerix.intellij.BrinerixBundle
import app.brinerix.intellij.api.CourseDto
import app.brinerix.intellij.api.CourseTreeDto
import app.brinerix.intellij.api.ExamDto
import app.brinerix.intellij.api.ExamStatus
import app.brinerix.intellij.api.ExamWindow
import app.brinerix.intellij.api.LessonDto
import app.brinerix.intellij.api.TaskDto
import app.brinerix.intellij.api.TaskStatus
import app.brinerix.intellij.auth.AuthService
import app.brinerix.intellij.events.BrinerixEvents
import app.brinerix.intellij.project.CourseProjects
import app.brinerix.intellij.project.ProjectKind
import app.brinerix.intellij.project.TaskUpdates
import app.brinerix.intellij.session.CourseSession
import app.brinerix.intellij.session.LessonMode
import app.brinerix.intellij.timed.ActiveSession
import app.brinerix.intellij.timed.TimedSessions
import app.brinerix.intellij.ui.BrinerixIcons
import app.brinerix.intellij.ui.BrinerixPalette
import app.brinerix.intellij.ui.SignIn
import app.brinerix.intellij.ui.StatusTone
import app.brinerix.intellij.ui.task.TaskActions
import app.brinerix.intellij.ui.task.TaskHtml

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.Messages
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.PopupHandler
import com.intellij.ui.SearchTextField
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.tree.TreeUtil

import java.awt.BorderLayout
import java.awt.FlowLayout
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JToggleButton
import javax.swing.JTree
import javax.swing.border.Border
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import javax.swing.tree.TreeSelectionModel

/** Sets the border and returns the component itself. */
private fun JComponent.withBorder(border: Border): JComponent {
    this.border = border
    return this
}

/** The tool window: sign-in screen or the course tree with a lesson banner on top. */
class BrinerixPanel(internal val project: Project, parent: Disposable) : JPanel(BorderLayout()) {

    /**
     * Per-project session that is the source of every course, tree and load state shown here; its
     * TOPIC events drive render.
     */
    private val session = CourseSession.get(project)

    /**
     * Each key is both the bundle key of a segment's label and, through matches, a status test;
     * refreshHeader appends a live count to every segment except ALL.
     */
    enum class Filter(val key: String) {
        ALL("filter.all"), TODO("filter.todo"), FIX("filter.fix"), PASSED("filter.passed")
    }

    /**
     * Changed only by the segment buttons, which rebuild the tree right after. The buttons are
     * built once, so the choice survives re-renders.
     */
    private var filter: Filter = Filter.ALL

    /**
     * Every document change rebuilds the tree. rebuildTree trims and lower-cases this text before
     * matching it against task titles.
     */
    private val search = SearchTextField(false).apply {
        textEditor.emptyText.text = BrinerixBundle.message("tree.search")
    }

    /**
     * One model for the panel's lifetime; rebuildTree swaps its root with setRoot instead of
     * editing nodes in place.
     */
    private val treeModel = DefaultTreeModel(DefaultMutableTreeNode())
    private val tree = Tree(treeModel)
    /**
     * Filled once in courseView so that refreshHeader can rewrite each button's label with its
     * count.
     */
    private val filterButtons = mutableMapOf<Filter, JToggleButton>()

    /** The course view is built once; later loads update its parts in place. */
    private var courseView: JComponent? = null
    /**
     * Last tree data that was built with no query and the ALL filter. Null means no such build has
     * happened yet, which makes rebuildTree use the default expansion rule instead of restoring
     * previously expanded lessons.
     */
    private var shownTree: CourseTreeDto? = null

    private val banner = LessonBanner()
    private val dailyCard = DailyCard(project)
    /**
     * Text of the warning strip, set by refreshHeader to the offline or error message.
     */
    private val loadProblem = JBLabel()
    /**
     * Warning strip at the top of the course view, shown while a refresh has failed but older tree
     * data is still displayed; Retry calls session.refresh.
     */
    private val loadBanner = JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(8), 0)).apply {
        border = JBUI.Borders.compound(
            JBUI.Borders.customLineBottom(JBUI.CurrentTheme.ToolWindow.borderColor()),
            JBUI.Borders.empty(6, 8),
        )
        background = JBUI.CurrentTheme.Banner.WARNING_BACKGROUND
        add(loadProblem)
        add(ActionLink(BrinerixBundle.message("action.retry")) { session.refresh() })
        isVisible = false
    }

    /**
     * Course list last copied into the combo. It is compared by equality so the combo is refilled
     * only when the list actually changes.
     */
    private var comboCourses: List<CourseDto>? = null
    /**
     * Component currently in CENTER. render compares it by identity so an unchanged screen is not
     * removed and re-added.
     */
    private var shown: JComponent? = null

    init {
        // The root is an empty holder whose children are lessons, so hiding it and showing root
        // handles lets top-level lessons expand and collapse.
        tree.isRootVisible = false
        tree.showsRootHandles = true
        tree.selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION
        tree.cellRenderer = Renderer()
        // Registration is what makes the renderer's per-row toolTipText appear on hover; a JTree
        // does not show cell tooltips otherwise.
        javax.swing.ToolTipManager.sharedInstance().registerComponent(tree)

        tree.addTreeSelectionListener {
            // Row objects are the userObjects rebuildTree stores: LessonRow, TaskRow or ExamRow.
            val row = (tree.lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject
            if (row is TaskRow) {
                // Selection also fires on every rebuild — don't reselect the task already shown.
                if (session.selectedExam == null && session.view?.task?.assignmentId == row.task.assignmentId) return@addTreeSelectionListener
                // A locked task can be highlighted in the tree, but selecting it opens nothing.
                if (row.unlocked) session.selectTask(row.task)
            } else if (row is ExamRow && session.selectedExam?.examKey != row.exam.examKey) {
                session.selectExam(row.exam)
            }
            // Lesson rows only toggle expansion.
        }
        // Double-click on an exam starts it or returns to its running session.
        tree.addMouseListener(ExamOpenListener(this))
        // Right-click an exam to start it or finish it.
        PopupHandler.installPopupMenu(
            tree,
            DefaultActionGroup(
                StartExamAction(this, BrinerixBundle.message("exam.start")),
                FinishExamAction(this, BrinerixBundle.message("exam.finish")),
            ),
            "BrinerixTreePopup",
        )
        // Every text change rebuilds, so every keystroke re-filters the whole tree from session
        // data.
        search.addDocumentListener(FilterTextListener(this))

        // Subscriptions are tied to parent and end when it is disposed. Renders are posted with
        // ModalityState.any so the panel still updates while a modal dialog is open.
        project.messageBus.connect(parent).subscribe(
            CourseSession.TOPIC,
            CourseSession.Listener { ApplicationManager.getApplication().invokeLater({ render() }, ModalityState.any()) },
        )
        ApplicationManager.getApplication().messageBus.connect(parent).subscribe(
            BrinerixEvents.TOPIC,
            object : BrinerixEvents {
                // Starting or finishing a timed session changes which tasks count as unlocked
                // (sessionOf) and how exams are shown, so the whole panel is re-rendered.
                override fun sessionStarted(session: ActiveSession) = ApplicationManager.getApplication().invokeLater({ render() }, ModalityState.any())
                override fun sessionFinished(session: ActiveSession) = ApplicationManager.getApplication().invokeLater({ render() }, ModalityState.any())
                // Privilege and lesson-mode changes touch only the banner and use the default
                // modality, so they wait until any modal dialog closes.
                override fun privilegesChanged() = ApplicationManager.getApplication().invokeLater({ banner.update(session.isActiveCourseProject()) })
                override fun viewerChanged(tenantId: String?) = ApplicationManager.getApplication().invokeLater({ render() }, ModalityState.any())
            },
        )
        ApplicationManager.getApplication().messageBus.connect(parent).subscribe(BrinerixEvents.TOPIC, PanelAuthListener(this))
        ApplicationManager.getApplication().messageBus.connect(parent).subscribe(
            LessonMode.TOPIC,
            LessonMode.Listener { ApplicationManager.getApplication().invokeLater({ banner.update(session.isActiveCourseProject()) }) },
        )

        // The banner stays in NORTH for every kind of content; only CENTER is swapped.
        add(banner, BorderLayout.NORTH)

        // Pick up a session already established before the panel was built.
        if (session.load == CourseSession.Load.IDLE && AuthService.get().isSignedIn) session.refresh()
        // Builds the first content at once. If the refresh above started a load, its completion
        // event renders again.
        render()
    }

    /**
     * The checks run in priority order: auth state, then load state, then project kind. OFFLINE
     * and ERROR replace the content only when no tree was ever loaded; with a tree, the course
     * view stays and refreshHeader shows the warning strip. Example: signed in, school chosen,
     * load ERROR, tree present and kind COURSE falls through to courseView.
     */
    internal fun render() {
        // Events are handled later on the EDT, so the project may already be closed when this
        // runs.
        if (project.isDisposed) return
        val auth = AuthService.get()
        val content = when {
            !auth.isSignedIn -> message(
                BrinerixBundle.message("tw.signed.out"),
                BrinerixBundle.message("welcome.login.button"),
            ) { SignIn.start(project) }
            // Signed in, but no school chosen yet.
            auth.tenantId == null -> message(
                BrinerixBundle.message("school.choose.title"),
                BrinerixBundle.message("school.choose.action"),
            ) { SignIn.chooseSchool(project) }
            session.load == CourseSession.Load.FEATURE_DISABLED -> message(BrinerixBundle.message("state.feature.disabled"), null) {}
            // LOADING with courses already known falls through, so a background refresh does not
            // blank the current view.
            session.load == CourseSession.Load.LOADING && session.courses.isEmpty() -> message(BrinerixBundle.message("state.loading"), null) {}
            session.load == CourseSession.Load.OFFLINE && session.tree == null -> message(
                BrinerixBundle.message("state.offline"), BrinerixBundle.message("action.retry"),
            ) { session.refresh() }
            // The student sees a plain message and a retry button.
            session.load == CourseSession.Load.ERROR && session.tree == null -> message(
                BrinerixBundle.message("state.error"), BrinerixBundle.message("action.retry"),
            ) { session.refresh() }
            session.kind == ProjectKind.COURSE -> courseView()
            else -> notCourseView(session.kind)
        }
        // Compared by identity; courseView returns the same cached instance, so repeated renders
        // of the course view skip the swap.
        if (content !== shown) {
            shown?.let { remove(it) }
            add(content, BorderLayout.CENTER)
            shown = content
        }
        // The banner can change without a lesson-mode event to follow.
        banner.update(session.isActiveCourseProject())
        // Header and tree are refreshed only while the course view is showing; otherwise they stay
        // as they were until it is shown again.
        if (content === courseView) {
            refreshHeader()
            rebuildTree()
        }
        revalidate()
        repaint()
    }

    /**
     * With a null action only the text row is built, so the empty lambdas passed alongside null
     * are never called.
     */
    private fun message(text: String, action: String?, onClick: () -> Unit): JComponent =
        panel {
            row { text(text, 40) }
            if (action != null) row { button(action) { onClick() } }
        }.withBorder(JBUI.Borders.empty(12))

    /** A project opened outside a brinerix course (or not known to the backend). Options:
     *  open/create a course of the active account, refresh, or sign out. */
    private fun notCourseView(kind: ProjectKind): JComponent = panel {
        val title = when (kind) {
            ProjectKind.OTHER_ACCOUNT -> BrinerixBundle.message("foreign.other.account")
            ProjectKind.NOT_ENROLLED -> BrinerixBundle.message("foreign.not.enrolled")
            else -> BrinerixBundle.message("foreign.title")
        }
        row { label(title).bold() }
        row { text(BrinerixBundle.message("foreign.text"), 40) }

        // The no-courses note appears only after a successful load, not while loading or after a
        // failure.
        if (session.load == CourseSession.Load.READY && session.courses.isEmpty()) {
            row { text(BrinerixBundle.message("welcome.courses.empty"), 40) }
        }
        for (course in session.courses) {
            val projects = CourseProjects.get()
            val known = projects.cached(course.courseId)
            val creating = projects.isCreating(course.courseId)
            // Creating takes precedence over known, so a course whose project is being made shows
            // the creating label with its button disabled.
            val labelKey = when {
                creating -> "welcome.course.creating"
                known != null -> "welcome.course.open"
                else -> "welcome.course.create"
            }
            separator()
            row { label(course.title).bold() }
            row {
                button(BrinerixBundle.message(labelKey)) {
                    // The completion callback re-renders, so the button moves on from its creating
                    // state.
                    projects.openOrCreate(course, project) { render() }
                }.enabled(!creating).applyToComponent {
                    // A course that already has a project gets the default button.
                    if (known != null) putClientProperty("JButton.buttonType", "default")
                }
                comment(BrinerixBundle.message("tree.progress", course.tasksPassed, course.tasksTotal))
            }
        }
        row {
            link(BrinerixBundle.message("action.refresh")) { session.refresh() }
            // Signing out is offered only when the project belongs to a different account.
            if (kind == ProjectKind.OTHER_ACCOUNT) {
                link(BrinerixBundle.message("action.sign.out")) { AuthService.get().signOut() }
            }
        }.topGap(TopGap.SMALL)
    }.withBorder(JBUI.Borders.empty(12))

    /**
     * Returns the cached view after the first call, so listeners and buttons are attached only
     * once. The combo, bar and progress label are stored as client properties under the companion
     * keys so refreshHeader can update them in place.
     */
    private fun courseView(): JComponent {
        courseView?.let { return it }
        val combo = ComboBox<CourseDto>().apply {
            renderer = SimpleListCellRenderer.create("") { c: CourseDto ->
                c.title + (c.schoolName?.let { "  \u00b7  $it" } ?: "")
            }
            // Receives the marker's course id, an EDT scheduler and a callback that passes the
            // chosen course to switchCourse.
            CourseComboChoice.attach(
                this,
                { session.marker?.courseId },
                { block -> ApplicationManager.getApplication().invokeLater(block) },
            ) { chosen -> switchCourse(chosen) }
        }

        val segments = JPanel(FlowLayout(FlowLayout.LEFT, 2, 0))
        val group = ButtonGroup()
        // The ButtonGroup makes the segments mutually exclusive; each one starts selected only if
        // it matches the current filter.
        Filter.entries.forEach { f ->
            val b = JToggleButton(BrinerixBundle.message(f.key)).apply {
                isSelected = f == filter
                putClientProperty("JButton.buttonType", "segmented-only")
                // The filter is set before the rebuild because matches reads the field.
                addActionListener { filter = f; rebuildTree() }
            }
            group.add(b)
            filterButtons[f] = b
            segments.add(b)
        }

        val header = JPanel(BorderLayout(0, JBUI.scale(6))).apply {
            border = JBUI.Borders.empty(8, 8, 4, 8)
            add(combo, BorderLayout.NORTH)
            add(search, BorderLayout.CENTER)
            add(segments, BorderLayout.SOUTH)
        }

        // Range 0..1 is only a placeholder; refreshHeader sets the real maximum and value.
        val progress = JProgressBar(0, 1).apply { preferredSize = JBUI.size(100, 4) }
        val progressLabel = JBLabel()

        // Course progress: caption and count over a thin bar.
        val footer = JPanel(BorderLayout(0, JBUI.scale(4))).apply {
            border = JBUI.Borders.compound(
                JBUI.Borders.customLineTop(JBUI.CurrentTheme.ToolWindow.borderColor()),
                JBUI.Borders.empty(8),
            )
            val top = JPanel(BorderLayout()).apply {
                isOpaque = false
                add(JBLabel(BrinerixBundle.message("tree.course")).apply {
                    foreground = UIUtil.getContextHelpForeground()
                }, BorderLayout.WEST)
                progressLabel.also { it.foreground = UIUtil.getContextHelpForeground(); add(it, BorderLayout.EAST) }
            }
            add(top, BorderLayout.NORTH)
            add(progress, BorderLayout.SOUTH)
        }

        // Top to bottom: warning strip, daily card, then combo, search and segments; the tree
        // scrolls in the middle, with progress at the bottom.
        val view = JPanel(BorderLayout()).apply {
            add(JPanel(BorderLayout()).apply {
                add(loadBanner, BorderLayout.NORTH)
                add(JPanel(BorderLayout()).apply {
                    add(dailyCard, BorderLayout.NORTH)
                    add(header, BorderLayout.CENTER)
                }, BorderLayout.CENTER)
            }, BorderLayout.NORTH)
            add(JBScrollPane(tree).apply { border = JBUI.Borders.empty() }, BorderLayout.CENTER)
            add(footer, BorderLayout.SOUTH)
            // Client properties let refreshHeader reach these local widgets without extra fields.
            putClientProperty(COMBO, combo)
            putClientProperty(PROGRESS, progress)
            putClientProperty(PROGRESS_LABEL, progressLabel)
        }
        courseView = view
        return view
    }

    /**
     * Only a course with no project asks for confirmation; an existing project is opened directly.
     * Answering Cancel, or closing the dialog, returns without doing anything.
     */
    private fun switchCourse(chosen: CourseDto) {
        val projects = CourseProjects.get()
        // A course without a project is created only after confirmation.
        if (projects.find(chosen.courseId) == null) {
            val yes = Messages.showYesNoDialog(
                project,
                BrinerixBundle.message("course.switch.create.text", chosen.title),
                BrinerixBundle.message("plugin.name"),
                BrinerixBundle.message("welcome.course.create"),
                Messages.getCancelButton(), null,
            )
            if (yes != Messages.YES) return
        }
        projects.openOrCreate(chosen, project)
    }

    /**
     * Does nothing until the course view exists. It syncs the combo, warning strip, daily card,
     * progress footer and segment counts from the session.
     */
    private fun refreshHeader() {
        val view = courseView ?: return
        @Suppress("UNCHECKED_CAST")
        val combo = view.getClientProperty(COMBO) as ComboBox<CourseDto>
        // List equality avoids clearing and refilling the combo on every render, which would also
        // reset its selection.
        if (session.courses != comboCourses) {
            comboCourses = session.courses
            combo.removeAllItems()
            session.courses.forEach(combo::addItem)
        }
        // Assigning only when the item differs avoids firing a selection change on every render.
        if (combo.selectedItem != session.course) combo.selectedItem = session.course

        // A failed refresh leaves the tree in place but must not read like the freshest state.
        val stale = when (session.load) {
            CourseSession.Load.OFFLINE -> BrinerixBundle.message("state.offline")
            CourseSession.Load.ERROR -> BrinerixBundle.message("state.error")
            else -> null
        }
        // Only OFFLINE and ERROR mark the view as stale; any other load state hides the strip.
        loadBanner.isVisible = stale != null
        if (stale != null) loadProblem.text = stale

        dailyCard.update(session.daily)

        val tree = session.tree
        val tasks = tree?.tasks.orEmpty()
        val passed = tasks.count { it.status.done }
        val bar = view.getClientProperty(PROGRESS) as JProgressBar
        // The maximum is at least 1, so a course with no tasks shows an empty 0-of-1 bar instead
        // of a zero range. Example: 3 of 8 tasks done gives maximum 8, value 3, and a label built
        // from 3 and 8.
        bar.maximum = maxOf(tasks.size, 1)
        bar.value = passed
        (view.getClientProperty(PROGRESS_LABEL) as JBLabel).text = BrinerixBundle.message("tree.progress", passed, tasks.size)

        // PASSED counts status.done, the same test the progress bar uses, so the two always agree.
        val counts = mapOf(
            Filter.ALL to tasks.size,
            Filter.TODO to tasks.count { it.status.toDo },
            Filter.FIX to tasks.count { it.status == TaskStatus.NEEDS_FIX },
            Filter.PASSED to tasks.count { it.status.done },
        )
        filterButtons.forEach { (f, b) ->
            val n = counts[f] ?: 0
            // ALL never shows a number, and zero counts are left off. Example: FIX with 2 tasks
            // gets its label plus " 2", while FIX with 0 shows the bare label.
            b.text = BrinerixBundle.message(f.key) + if (f != Filter.ALL && n > 0) " $n" else ""
        }
    }

    /**
     * Called on a double-click. Starting is checked before resuming, and when
     * neither applies nothing happens.
     */
    internal fun examAction(exam: ExamDto) {
        when {
            canStart(exam) -> TaskActions.confirmStartExam(project, exam)
            // A running exam reopens on its first task.
            isRunning(exam) -> TimedSessions.get().active?.assignmentIds?.firstOrNull()?.let(session::selectTaskById)
        }
    }

    internal fun canStart(exam: ExamDto): Boolean = TaskActions.canStartExam(exam)

    /**
     * Needs both the exam's status and the locally active timed session to agree, so an
     * IN_PROGRESS exam running elsewhere is not treated as running here.
     */
    internal fun isRunning(exam: ExamDto): Boolean =
        exam.status == ExamStatus.IN_PROGRESS && TimedSessions.get().active?.examKey == exam.examKey

    /**
     * Null unless the selected row is an exam, which keeps the popup actions hidden on lessons and
     * tasks.
     */
    internal fun selectedExam(): ExamDto? =
        (tree.lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject.let { it as? ExamRow }?.exam

    /** Rebuilds the lesson tree from the session, keeping expansion and the selected task. */
    internal fun rebuildTree() {
        // Until the session has tree data, the current model is left as it is.
        val data = session.tree ?: return
        val query = search.text.trim().lowercase()
        // While an exam is selected, its row is selected again instead of the task's.
        val examKey = session.selectedExam?.examKey
        val selectedId = if (examKey == null) session.view?.task?.assignmentId else null

        // Lessons are remembered by lessonId because the node objects are replaced on each
        // rebuild. On the first build this is null, so the default rule decides.
        val priorExpanded: Set<String>? =
            if (shownTree != null) TreeUtil.collectExpandedUserObjects(tree).filterIsInstance<LessonRow>()
                .map { it.lesson.lessonId }.toSet() else null
        val root = DefaultMutableTreeNode()
        var selectNode: DefaultMutableTreeNode? = null
        // Lessons are ordered by their order field, and each lesson's tasks by theirs.
        for (lesson in data.lessons.sortedWith(LessonOrderComparator())) {
            val all = data.tasks.filter { it.lessonId == lesson.lessonId }.sortedWith(TaskOrderComparator())
            val tasks = all.filter { matches(it, query) }
            // Once a filter or search is active, empty lessons disappear — otherwise the
            // tree degenerates into a list of expandable headers with nothing under them.
            if (tasks.isEmpty() && (query.isNotEmpty() || filter != Filter.ALL)) continue
            // Counts use all of the lesson's tasks, not the filtered ones, so a lesson shows e.g.
            // 2/5 even when a search shows only one of its tasks.
            val lessonNode = DefaultMutableTreeNode(
                LessonRow(lesson, all.count { it.status.done }, all.size, all),
            )
            for (t in tasks) {
                val leaf = DefaultMutableTreeNode(
                    TaskRow(
                        t,
                        unlocked = lesson.unlocked || session.sessionOf(t.assignmentId) != null,
                        fromLesson = t.assignmentId in session.pushedFromLesson,
                        updated = TaskUpdates.isOutdated(t.updatedAt, session.downloadedAt(t.taskKey)),
                    ),
                )
                lessonNode.add(leaf)
                // Remembers the node of the task being viewed; if a filter hides that task, no
                // selection is restored.
                if (t.assignmentId == selectedId) selectNode = leaf
            }
            // Exams are leaves, hidden while a filter or search is active.
            if (query.isEmpty() && filter == Filter.ALL) {
                data.exams.filter { it.lessonId == lesson.lessonId }.forEach {
                    val leaf = DefaultMutableTreeNode(ExamRow(it))
                    lessonNode.add(leaf)
                    if (it.examKey == examKey) selectNode = leaf
                }
            }
            root.add(lessonNode)
        }
        // setRoot collapses every node and clears the selection, which is why expansion and
        // selection are restored below.
        treeModel.setRoot(root)
        // Expand what is in progress or current. After the first build without a search,
        // keep the lessons that were expanded before.
        for (i in 0 until root.childCount) {
            val node = root.getChildAt(i) as DefaultMutableTreeNode
            val row = node.userObject as LessonRow
            // Prior expansion is reused only with an empty query and the ALL filter; a search
            // always uses the default rule so that matches are visible. Example: an unlocked
            // lesson whose tasks are all done and whose exams are all GRADED stays collapsed under
            // ALL with no query, but expands once a filter is chosen.
            val expand = if (priorExpanded != null && query.isEmpty() && filter == Filter.ALL) {
                row.lesson.lessonId in priorExpanded
            } else {
                row.tasks.any { session.sessionOf(it.assignmentId) != null } ||
                    (row.lesson.unlocked && (query.isNotEmpty() || filter != Filter.ALL ||
                        row.tasks.any { !it.status.done } ||
                        data.exams.any { it.lessonId == row.lesson.lessonId && it.status != ExamStatus.GRADED }))
            }
            if (expand) tree.expandPath(TreePath(node.path))
        }
        // Setting the selection fires the selection listener, which returns early because this
        // task or exam is already shown.
        selectNode?.let { tree.selectionPath = TreePath(it.path) }
        // Stored after a build with no query and the ALL filter, so that later rebuilds know to
        // restore its expansion; a filtered or searched build leaves the default rule to the next.
        shownTree = data.takeIf { query.isEmpty() && filter == Filter.ALL }
    }

    /**
     * The filter is checked first, then a substring test on the lower-cased title. The query
     * arrives already lower-cased, so a query of "loop" matches the title "Loops".
     */
    private fun matches(task: TaskDto, query: String): Boolean {
        val byFilter = when (filter) {
            Filter.ALL -> true
            Filter.TODO -> task.status.toDo
            Filter.FIX -> task.status == TaskStatus.NEEDS_FIX
            Filter.PASSED -> task.status.done
        }
        if (!byFilter) return false
        return query.isEmpty() || task.title.lowercase().contains(query)
    }

    /**
     * These rows are the tree nodes' userObjects. The renderer, the selection listener and the
     * expansion logic tell them apart by type.
     */
    data class LessonRow(val lesson: LessonDto, val passed: Int, val total: Int, val tasks: List<TaskDto>)
    data class TaskRow(val task: TaskDto, val unlocked: Boolean, val fromLesson: Boolean = false, val updated: Boolean = false)
    /** Carries the whole exam for the renderer and the popup actions. */
    data class ExamRow(val exam: ExamDto)

    /**
     * The renderer is reused for every row, so toolTipText is cleared first. Each branch ends by
     * copying the text it appended into the tooltip, so truncated rows can be read on hover.
     */
    private class Renderer : ColoredTreeCellRenderer() {
        override fun customizeCellRenderer(
            tree: JTree, value: Any?, selected: Boolean, expanded: Boolean,
            leaf: Boolean, row: Int, hasFocus: Boolean,
        ) {
            toolTipText = null
            val node = value as? DefaultMutableTreeNode ?: return
            when (val o = node.userObject) {
                is LessonRow -> {
                    val l = o.lesson
                    icon = when {
                        !l.unlocked -> BrinerixIcons.Lock
                        o.total > 0 && o.passed == o.total -> BrinerixIcons.Done
                        o.tasks.any { it.status != TaskStatus.TODO } -> BrinerixIcons.Progress
                        else -> BrinerixIcons.Todo
                    }
                    append("${l.order}. ${l.title}", if (l.unlocked) SimpleTextAttributes.REGULAR_ATTRIBUTES else SimpleTextAttributes.GRAYED_ATTRIBUTES)
                    // An unlocked lesson, or a locked one without a date, shows passed/total, e.g.
                    // 3/7; a locked lesson with unlockAt shows when it opens.
                    val progress = if (l.unlocked || l.unlockAt == null) "${o.passed}/${o.total}"
                        else BrinerixBundle.message("tree.unlocks", shortDate(l.unlockAt))
                    append("  $progress", SimpleTextAttributes.GRAYED_SMALL_ATTRIBUTES)
                    toolTipText = getCharSequence(false).toString()
                }
                is TaskRow -> {
                    val t = o.task
                    icon = if (!o.unlocked) BrinerixIcons.Lock else BrinerixIcons.forStatus(t.status)
                    append(t.title, if (o.unlocked) SimpleTextAttributes.REGULAR_ATTRIBUTES else SimpleTextAttributes.GRAYED_ATTRIBUTES)
                    // A TODO task shows its attempt count once it has been tried.
                    val attr = StatusTone.of(t.status).color?.let {
                        SimpleTextAttributes(SimpleTextAttributes.STYLE_SMALLER, it)
                    } ?: SimpleTextAttributes.GRAYED_SMALL_ATTRIBUTES
                    when (t.status) {
                        TaskStatus.TODO -> if (t.attempts > 0) append("  " + BrinerixBundle.message("tree.attempt", t.attempts), attr)
                        TaskStatus.PASSED -> append("  " + BrinerixBundle.message("status.passed"), attr)
                        TaskStatus.IN_REVIEW -> append("  " + BrinerixBundle.message("status.review"), attr)
                        TaskStatus.NEEDS_FIX -> append("  " + BrinerixBundle.message("status.fix"), attr)
                        TaskStatus.EXCUSED -> append("  " + BrinerixBundle.message("status.excused"), attr)
                        TaskStatus.FAILED -> append("  " + BrinerixBundle.message("status.failed"), attr)
                        TaskStatus.IN_PROGRESS -> append("  " + BrinerixBundle.message("status.progress"), attr)
                        TaskStatus.UNKNOWN -> append("  " + BrinerixBundle.message("status.unknown"), attr)
                    }
                    // Both tags use the accent-coloured small style defined in the companion
                    // object.
                    if (o.fromLesson) append("  " + BrinerixBundle.message("tree.from.lesson"), FROM_LESSON)
                    if (o.updated) append("  " + BrinerixBundle.message("task.updated"), FROM_LESSON)
                    toolTipText = getCharSequence(false).toString()
                }
                is ExamRow -> {
                    val e = o.exam
                    // The result's passed flag counts only once the exam is SUBMITTED or GRADED;
                    // before that it is ignored.
                    val passed = e.result?.passed?.takeIf {
                        e.status == ExamStatus.SUBMITTED || e.status == ExamStatus.GRADED
                    }
                    // Example: GRADED with a failed result shows the fix icon, while GRADED with
                    // no result falls back to the done icon.
                    icon = when {
                        passed == true -> BrinerixIcons.Done
                        passed == false -> BrinerixIcons.Fix
                        else -> when (e.status) {
                            ExamStatus.NOT_STARTED, ExamStatus.UNKNOWN -> BrinerixIcons.Todo
                            ExamStatus.IN_PROGRESS -> BrinerixIcons.Progress
                            ExamStatus.SUBMITTED -> BrinerixIcons.forStatus(TaskStatus.IN_REVIEW)
                            ExamStatus.GRADED -> BrinerixIcons.Done
                            ExamStatus.NOT_SUBMITTED -> BrinerixIcons.Fix
                        }
                    }
                    append(e.title, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
                    // The label and its tone come from TaskHtml.examState, so the tree reads the
                    // same exam state as the task view.
                    val (tone, label) = TaskHtml.examState(e)
                    append("  $label", toned(tone))
                    toolTipText = getCharSequence(false).toString()
                }
                else -> {}
            }
        }
    }

    companion object {
        /**
         * Keys for the client properties courseView sets and refreshHeader reads back.
         */
        private const val COMBO = "brinerix.combo"
        private const val PROGRESS = "brinerix.progress"
        private const val PROGRESS_LABEL = "brinerix.progress.label"

        /**
         * Shared style for the from-lesson and updated tags on task rows.
         */
        private val FROM_LESSON = SimpleTextAttributes(SimpleTextAttributes.STYLE_SMALLER, BrinerixPalette.ACCENT_LINE.color)

        /** Short label for an exam that has not been started yet. */
        fun notStartedLabel(e: ExamDto): String {
            // The order of the checks decides the label: no attempts left, then a closed window,
            // then a not-yet window with a start, then unavailable, then an open window with an
            // end, otherwise just the minutes. Example: an open exam with attemptsLeft 0 reads
            // no-attempts, and a missing window counts as NONE, falling through to minutes unless
            // the exam is unavailable.
            val window = e.window ?: ExamWindow.NONE
            val from = e.availableFrom
            val until = e.availableUntil
            return when {
                e.attemptsLeft <= 0 -> BrinerixBundle.message("exam.no.attempts")
                window == ExamWindow.CLOSED -> BrinerixBundle.message("exam.closed")
                window == ExamWindow.NOT_YET && from != null ->
                    BrinerixBundle.message("exam.window", shortDate(from), e.timeLimitMinutes)
                // Checked before the open window, so an unavailable exam never reads as open.
                !e.available -> BrinerixBundle.message("exam.unavailable")
                window == ExamWindow.OPEN && until != null ->
                    BrinerixBundle.message("exam.until", shortDate(until), e.timeLimitMinutes)
                else -> BrinerixBundle.message("exam.minutes", e.timeLimitMinutes)
            }
        }

        /**
         * Parses an ISO zoned timestamp, converts it to the system zone and formats day, short
         * month and 24-hour time in the "pl" locale. Any parse failure returns the input
         * unchanged. Used for lesson unlock dates and exam windows.
         */
        fun shortDate(iso: String): String = runCatching {
            ZonedDateTime.parse(iso)
                .withZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.forLanguageTag("pl")))
        }.getOrDefault(iso)

        /** Small text in the tone's colour; without a colour, grayed small text. */
        fun toned(tone: StatusTone): SimpleTextAttributes =
            tone.color?.let { SimpleTextAttributes(SimpleTextAttributes.STYLE_SMALLER, it) }
                ?: SimpleTextAttributes.GRAYED_SMALL_ATTRIBUTES
    }
}
