/*
 * Simulates the code-task backend in memory by answering every API call from JSON fixtures, the
 * bundled sample course and a set of concurrent maps holding course trees, submissions, issued
 * checks, sessions, hint progress and restarts. A graded submission needs two calls in order.
 * First startCheck issues a check id and the encrypted hidden tests, then submit consumes that
 * check once through acceptCheck, scores the result locally, records the attempt and rewrites the
 * task status in the cached trees. Quiz and exam sessions let bundle serve a locked task and keep
 * hints locked until they end. Ending an exam session moves the exam to SUBMITTED with a result
 * from examResult. Most public calls start with maybeOffline, so a system property can make them
 * all fail as if the backend were offline.
 */
package app.brinerix.intellij.dev

import app.brinerix.intellij.api.ApiException
import app.brinerix.intellij.api.CheckDto
import app.brinerix.intellij.api.CodeFileDto
import app.brinerix.intellij.api.CodeTasksApi
import app.brinerix.intellij.api.CourseDto
import app.brinerix.intellij.api.CourseTreeDto
import app.brinerix.intellij.api.DailyDto
import app.brinerix.intellij.api.DailyItemDto
import app.brinerix.intellij.api.DailyReason
import app.brinerix.intellij.api.DailyState
import app.brinerix.intellij.api.ExamResultDto
import app.brinerix.intellij.api.ExamStartDto
import app.brinerix.intellij.api.ExamStatus
import app.brinerix.intellij.api.HintDto
import app.brinerix.intellij.api.HintsDto
import app.brinerix.intellij.api.LessonNotesDto
import app.brinerix.intellij.api.OfflineException
import app.brinerix.intellij.api.OpenSessionDto
import app.brinerix.intellij.api.PerfResultDto
import app.brinerix.intellij.api.PerfSpecDto
import app.brinerix.intellij.api.RestartFileDto
import app.brinerix.intellij.api.ResultTestDto
import app.brinerix.intellij.api.StyleFindingDto
import app.brinerix.intellij.api.StyleResultDto
import app.brinerix.intellij.api.SubmissionAcceptedDto
import app.brinerix.intellij.api.SubmissionDto
import app.brinerix.intellij.api.SubmissionResultDto
import app.brinerix.intellij.api.TaskStatus
import app.brinerix.intellij.api.Verdict
import app.brinerix.intellij.check.CheckResult
import app.brinerix.intellij.check.HiddenTestsCrypto
import app.brinerix.intellij.check.ResultBuilder
import app.brinerix.intellij.telemetry.TelemetryBody
import app.brinerix.intellij.telemetry.TelemetryType
import app.brinerix.intellij.util.Zips
import app.brinerix.intellij.util.brinerixJson

import com.intellij.openapi.diagnostic.Logger

import java.io.IOException
import java.net.URI
import java.nio.file.FileSystemNotFoundException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.roundToInt

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * In-memory implementation of [CodeTasksApi] for development: it serves the bundled sample course and
 * fixtures instead of a real backend.
 *
 * It builds the check envelope by encrypting the task's hidden tests with the real [HiddenTestsCrypto],
 * and on [submit] it scores the result locally (using [ResultBuilder] for test descriptions) to assign
 * a verdict and update the task status in the course tree.
 */
class FakeCodeTasksApi : CodeTasksApi {
    /**
     * Course trees keyed by course id, parsed once by tree and then rewritten in place by
     * setExamStatus and updateStatus. A status change lives only in this cache, and courses never
     * loaded are not touched.
     */
    private val trees = ConcurrentHashMap<String, CourseTreeDto>()
    /**
     * Submission history per assignment in arrival order. The last element is the latest attempt,
     * and a new attempt number is the list size plus one.
     */
    private val submissions = ConcurrentHashMap<String, MutableList<SubmissionDto>>()
    /**
     * Checks issued by startCheck, keyed by check id and read by acceptCheck. Entries are never
     * removed, so reuse is caught through usedChecks instead.
     */
    private val checks = ConcurrentHashMap<String, IssuedCheck>()
    /**
     * Check ids already consumed by a submit. A second submit with the same id is refused.
     */
    private val usedChecks = ConcurrentHashMap.newKeySet<String>()
    /**
     * Quiz and exam sessions by id. Ending or finishing a session only sets a flag on its entry,
     * so the entry stays in the map.
     */
    private val sessions = ConcurrentHashMap<String, FakeSession>()
    /**
     * Count of hints revealed per assignment. An absent entry means none.
     */
    private val revealed = ConcurrentHashMap<String, Int>()
    /**
     * Assignments whose telemetry reported a compile error or a failing local run. This marks them
     * as stuck, so hints unlock without waiting, and the mark is never cleared.
     */
    private val failedLocal = ConcurrentHashMap.newKeySet<String>()
    /**
     * Instant of the first hints call made outside a session for each assignment, which starts the
     * hint waiting period.
     */
    private val firstSeen = ConcurrentHashMap<String, Instant>()
    /**
     * Raw zip bytes of each submission keyed by submission id, later unpacked by submissionFiles.
     */
    private val submittedFiles = ConcurrentHashMap<String, ByteArray>()
    private val restarted: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // `-Dbrinerix.dev.offline=true` simulates an unreachable backend
    private fun maybeOffline() {
        // Kotlin's toBoolean only accepts "true" ignoring case, so an absent or any other value
        // lets the call proceed.
        if (System.getProperty("brinerix.dev.offline")?.toBoolean() == true) {
            // The failure carries an IOException as its cause, so callers see an offline error
            // rather than an HTTP status.
            throw OfflineException(IOException("dev offline"))
        }
    }

    /**
     * Counts come from the trees, so this loads each listed course's tree into the cache and
     * reflects statuses changed by earlier submissions.
     */
    override fun courses(): List<CourseDto> {
        maybeOffline()
        val listed: List<CourseDto> = brinerixJson.decodeFromString(
            ListSerializer(CourseDto.serializer()),
            fixture("courses.json"),
        )
        // Derive tasksTotal/tasksPassed from the fixture tree; tasksPassed = tasks whose status counts
        // toward "done".
        return listed.map { c ->
            val tasks = tree(c.courseId).tasks
            // For example, a tree with 5 tasks where 2 have a status flagged as done yields
            // tasksTotal 5 and tasksPassed 2.
            c.copy(tasksTotal = tasks.size, tasksPassed = tasks.count { it.status.done })
        }
    }

    override fun tree(courseId: String): CourseTreeDto {
        maybeOffline()

        // The fixture is parsed only on the first request for a course, and later calls return the
        // cached, possibly modified tree. If the fixture is missing, fixture throws a 404 and
        // nothing is cached.
        return trees.computeIfAbsent(courseId) {
            brinerixJson.decodeFromString(
                CourseTreeDto.serializer(),
                fixture("tree-$courseId.json"),
            )
        }
    }

    /**
     * Opens a quiz over one assignment, running from now until now plus the given seconds, under
     * the default course. While it is open, that assignment's hints are locked and bundle serves
     * it even if its lesson is locked.
     */
    fun startQuiz(assignmentId: String, seconds: Long): FakeSession {
        val now = Instant.now()
        // The session id is the prefix plus the first 8 characters of a random UUID.
        val session = FakeSession("dev-quiz-${UUID.randomUUID().toString().take(8)}", "QUIZ", listOf(assignmentId), now, now.plusSeconds(seconds))
        sessions[session.id] = session
        return session
    }

    /**
     * Pushes the deadline later by the given seconds. An unknown id returns null and changes
     * nothing.
     */
    fun extendSession(id: String, seconds: Long): FakeSession? = sessions.computeIfPresent(id) { _, s -> s.copy(deadline = s.deadline.plusSeconds(seconds)) }

    fun endSession(id: String): FakeSession? {
        // A deadline still in the future is clamped to now, and one already past is kept. For
        // example, a deadline ten minutes ahead becomes the current instant. An unknown id returns
        // null.
        val session = sessions.computeIfPresent(id) { _, s -> s.copy(deadline = minOf(s.deadline, Instant.now()), ended = true) }
        // Only exam sessions carry an examKey, so ending a quiz leaves every exam untouched. For
        // an exam, the result is computed from the session's assignments.
        session?.examKey?.let { setExamStatus(it, ExamStatus.SUBMITTED, session = null, result = examResult(session)) }
        return session
    }

    /**
     * With several open quizzes, the one returned depends on map iteration order.
     */
    fun activeQuiz(): FakeSession? = sessions.values.firstOrNull { it.kind == "QUIZ" && !it.ended }

    override fun hints(assignmentId: String): HintsDto {
        maybeOffline()
        // An assignment without hints gets total 0, so canReveal is always false for it.
        val all = HINTS[assignmentId].orEmpty()
        // Hints are locked while an open session covers the assignment
        if (sessions.values.any { !it.ended && assignmentId in it.assignmentIds }) {
            return HintsDto(emptyList(), nextUnlockAfterFailures = null, total = all.size, canReveal = false)
        }
        // The locked branch returns before this line, so the clock starts at the first call made
        // while no open session covers the assignment.
        val start = firstSeen.computeIfAbsent(assignmentId) { Instant.now() }
        val revealedCount = revealed[assignmentId] ?: 0
        // Hints are numbered from 1, and only the first revealedCount of them are included.
        val shown = all.take(revealedCount).mapIndexed { i, text -> HintDto(i + 1, text) }
        // A student counts as stuck after a failing local run or compile error, or after any
        // earlier submission came back NEEDS_FIX.
        val stuck = assignmentId in failedLocal ||
            submissions[assignmentId].orEmpty().any { it.verdict == Verdict.NEEDS_FIX }
        // With the default 5 minutes, a first call at 10:00 allows a reveal only after 10:05,
        // unless the student is stuck.
        val longEnough = Instant.now().isAfter(start.plusSeconds(HINT_AFTER_MINUTES * 60))
        // Once every hint is revealed, canReveal stays false, which stops revealHint.
        val canReveal = revealedCount < all.size && (stuck || longEnough)
        return HintsDto(shown, nextUnlockAfterFailures = null, total = all.size, canReveal = canReveal)
    }

    override fun revealHint(assignmentId: String): HintsDto {
        // Going through hints applies the offline check, the session lock and the timing rules.
        // The reveal and the refreshed view are then built from the same logic.
        if (!hints(assignmentId).canReveal) {
            throw ApiException(409, "code_task_hint_locked", "code_task_hint_locked")
        }
        // merge stores 1 when the key is absent and otherwise adds 1 to the stored count.
        revealed.merge(assignmentId, 1, RevealHintPlus)
        return hints(assignmentId)
    }

    override fun latestCode(assignmentId: String): List<CodeFileDto> {
        maybeOffline()
        // The dev fake "restores" the student's most recent submitted source so a revisited task reopens
        // where they left off. No submission yet → an empty list.
        return submissions[assignmentId]?.lastOrNull()?.let { submissionFiles(it.submissionId) }.orEmpty()
    }

    override fun submissionFiles(submissionId: String): List<CodeFileDto> {
        maybeOffline()
        // An unknown submission id returns an empty list rather than failing.
        val zip = submittedFiles[submissionId] ?: return emptyList()
        // Each zip entry becomes a file with its path and its bytes decoded as UTF-8.
        return Zips.readEntries(zip).map { (path, bytes) -> CodeFileDto(path, String(bytes, Charsets.UTF_8)) }
    }

    /**
     * Only the companion's teacher id resolves to a display name. Every other id returns null.
     */
    override fun userName(userId: String): String? =
        if (userId == DEV_TEACHER_ID) "Jane Example" else null

    override fun lessonNotes(lessonId: String): LessonNotesDto {
        maybeOffline()
        // A lesson with no note yields a DTO holding null.
        return LessonNotesDto(NOTES[lessonId])
    }

    override fun openSessions(): List<OpenSessionDto> {
        maybeOffline()
        val now = Instant.now()
        // An ended session stays listed until finishSession marks it finished or its deadline plus
        // grace has passed. For example, a 12:00:00 deadline keeps it listed through 12:00:30.
        return sessions.values
            .filter { !it.finished && !now.isAfter(it.deadline.plusSeconds(SESSION_GRACE_SECONDS)) }
            .sortedWith(SessionsByStartedAtDesc()) // newest = most recently opened (started)
            .map {
                // Echo the section a session belongs to — a quiz was started on its calendar lesson, an
                // exam on a sandbox section.
                val sectionKey = if (it.kind == "QUIZ") "dev-calendar-lesson" else "dev-lesson-5"
                // Instants go out as ISO-8601 strings through Instant.toString.
                OpenSessionDto(it.id, it.kind, it.courseId, sectionKey, it.examKey, it.assignmentIds, it.startedAt.toString(), it.deadline.toString())
            }
    }

    override fun startExam(courseId: String, examKey: String): ExamStartDto {
        maybeOffline()
        val tree = tree(courseId)
        // An exam key absent from the course's cached tree gives a 404.
        val exam = tree.exams.firstOrNull { it.examKey == examKey } ?: throw ApiException(404, "not_found", "not_found")
        // Guard: the tree flags must allow starting before opening anything; an explicit `startable`
        // flag wins over `canStart`.
        // For example, startable false with canStart true is refused. A null startable falls back
        // to canStart.
        val allowed = exam.startable ?: exam.canStart
        if (!allowed) {
            throw ApiException(409, "code_task_exam_unavailable", "code_task_exam_unavailable")
        }
        val now = Instant.now()
        // `-Dbrinerix.dev.exam.minutes` overrides the exam's time limit
        val minutes = System.getProperty("brinerix.dev.exam.minutes")?.toLongOrNull() ?: exam.timeLimitMinutes.toLong()
        // Every exam session covers the fixed EXAM_TASKS list and records its course so
        // openSessions can report it.
        val session = FakeSession("dev-exam-${UUID.randomUUID().toString().take(8)}", "EXAM", EXAM_TASKS, now, now.plusSeconds(minutes * 60), examKey, courseId = courseId)
        sessions[session.id] = session
        // After this, the cached exam has startable and canStart false, so a second startExam for
        // the same key gets a 409.
        setExamStatus(examKey, ExamStatus.IN_PROGRESS, session)
        return ExamStartDto(session.id, session.deadline.toString(), session.assignmentIds, now.toString())
    }

    override fun finishSession(sessionId: String) {
        maybeOffline()
        // Only sessions that exist and have not ended can be finished.
        val session = sessions[sessionId]
        if (session == null || session.ended) {
            // A finish for an unknown/already-ended session is a hard error
            throw ApiException(404, "not_found", "not_found")
        }
        // Ending an exam session moves the exam to SUBMITTED; the session is then marked finished
        endSession(sessionId)
        // The finished flag is set after endSession has marked the session ended. From then on
        // openSessions drops it, and another finish call fails the ended check with a 404.
        sessions.computeIfPresent(sessionId) { _, s -> s.copy(finished = true) }
    }

    override fun channelUserId(): String = "dev-student"

    override fun daily(courseId: String): DailyDto {
        maybeOffline()
        val tree = tree(courseId)
        // Pick up a small due list from the course's already-passed tasks (never the exam pool). A card
        // the student has restarted reads TODO, the others DONE.
        val due = tree.tasks.filter { it.status == TaskStatus.PASSED && it.pool != "exam" }.take(2)
        // Only the first two passed, non-exam tasks in tree order are used, which matches
        // goal 2.
        val items = due.map { task ->
            DailyItemDto(
                task.assignmentId,
                task.taskKey,
                task.lessonId,
                tree.lessons.firstOrNull { it.lessonId == task.lessonId }?.title,
                task.title,
                task.level,
                task.points,
                if (task.assignmentId in restarted) DailyState.TODO else DailyState.DONE,
            )
        }
        // For example, two due tasks with one restarted give done 1. With no passed tasks,
        // the item list is empty and the reason is NOTHING_DUE. The streak is a fixed 3.
        return DailyDto(
            date = LocalDate.now().toString(),
            enabled = true,
            goal = 2,
            done = items.count { it.state == DailyState.DONE },
            streak = JsonPrimitive(3),
            items = items,
            reason = if (items.isEmpty()) DailyReason.NOTHING_DUE else DailyReason.NONE,
        )
    }

    override fun restartDaily(
        assignmentId: String,
        files: List<RestartFileDto>,
    ) {
        // No check is made that the assignment exists, so any id is recorded.
        maybeOffline()
        // The fake ignores the files and only records that the assignment was restarted.
        restarted += assignmentId
    }

    /**
     * Rewrites the exam with this key in every cached tree. Passing a null session clears
     * sessionId, startedAt and deadline.
     */
    private fun setExamStatus(
        examKey: String,
        status: ExamStatus,
        session: FakeSession?,
        result: ExamResultDto? = null,
    ) {
        trees.replaceAll { _, tree ->
            tree.copy(
                exams =
                    tree.exams.map { e ->
                        if (e.examKey != examKey) {
                            e
                        } else {
                            // startable and canStart are forced false for every status, so neither
                            // a running nor a submitted exam can be started again in this
                            // instance.
                            e.copy(
                                status = status,
                                // Opening a session counts as an attempt; opening the only one leaves 0
                                attemptsLeft = if (status == ExamStatus.IN_PROGRESS) {
                                    (e.attemptsLeft - 1).coerceAtLeast(0)
                                } else {
                                    // Only the IN_PROGRESS transition spends an attempt. For
                                    // example, attemptsLeft 1 becomes 0, and 0 stays 0 because of
                                    // the floor. SUBMITTED keeps the count.
                                    e.attemptsLeft
                                },
                                sessionId = session?.id,
                                startedAt = session?.startedAt?.toString(),
                                deadline = session?.deadline?.toString(),
                                startable = false,
                                canStart = false,
                                result = result,
                            )
                        }
                    },
            )
        }
    }

    override fun project(courseId: String): ByteArray {
        maybeOffline()
        // A LinkedHashMap keeps insertion order, so the zip holds the parent files in sorted path
        // order and then course.yaml.
        val entries = LinkedHashMap<String, ByteArray>()
        withSample { root ->
            val parent = root.resolve("parent")
            // Paths are taken relative to parent, so the contents of parent become the root of the
            // zip.
            walkFiles(parent).forEach { entries[rel(parent, it)] = Files.readAllBytes(it) }
            // Rewrite the declared `courseKey:` in course.yaml to the course being imported, keyed on
            // the two bundled courses.
            val key = if (courseId == DEV_COURSE) "java-basics" else "algorithms"
            val course =
                Files
                    .readString(root.resolve("course.yaml"))
                    .replace("courseKey: java-basics", "courseKey: $key")
            entries["course.yaml"] = course.toByteArray(Charsets.UTF_8)
        }
        return Zips.zipEntries(entries)
    }

    // The fake serves a zip of description.md, pom.xml, the starter source, and the *visible* tests
    // only — plus task.json, which it reconstructs from the fixture's task.full.json by dropping
    // `hiddenTests` + `perf`.
    override fun bundle(assignmentId: String): ByteArray {
        maybeOffline()
        // locate loads both dev trees and throws a 404 for an assignment found in neither.
        val (unlocked, taskKey) = locate(assignmentId)
        // Any unended session, quiz or exam, that lists the assignment counts here.
        val inOpenSession = sessions.values.any { !it.ended && assignmentId in it.assignmentIds }
        // A locked lesson is forbidden outside an open session that covers the assignment
        if (!unlocked && !inOpenSession) {
            throw ApiException(403, "lesson_locked", "lesson_locked")
        }
        val entries = LinkedHashMap<String, ByteArray>()
        withSample { root ->
            val td = taskDir(root, taskKey)
            entries["pom.xml"] = Files.readAllBytes(td.resolve("pom.xml"))
            entries["description.md"] = Files.readAllBytes(td.resolve("description.md"))
            // Files keep their subfolder prefix, for example starter/ or tests/visible/ followed
            // by the relative path. A missing folder contributes nothing because walkFiles returns
            // an empty list.
            for (sub in listOf("starter", "tests/visible")) {
                val base = td.resolve(sub)
                walkFiles(base).forEach { entries["$sub/${rel(base, it)}"] = Files.readAllBytes(it) }
            }
            // Serve task.json as the student-safe shape: drop the `hiddenTests` list and `perf` spec
            // from task.full.json, keeping everything else (incl. `weights` and `testDescriptions`).
            val full = brinerixJson.parseToJsonElement(Files.readString(td.resolve("task.full.json"))).jsonObject
            // filterKeys keeps the remaining keys in their original order.
            val studentSafe = full.filterKeys { it != "hiddenTests" && it != "perf" }
            entries["task.json"] = JsonObject(studentSafe).toString().toByteArray(Charsets.UTF_8)
        }
        return Zips.zipEntries(entries)
    }

    override fun startCheck(assignmentId: String): CheckDto {
        maybeOffline()
        // Only the task key from locate is used here.
        val taskKey = locate(assignmentId).second
        // lateinit is needed because the value is assigned inside the withSample lambda, which
        // returns Unit.
        lateinit var dto: CheckDto
        withSample { root ->
            val td = taskDir(root, taskKey)
            val full = readFull(td)
            // The hidden-tests folder is zipped and then encrypted. The client receives the
            // cipher, sha and iv returned by HiddenTestsCrypto.encrypt.
            val hidden = Zips.zipDir(td.resolve("tests/hidden"))
            val (cipher, sha, iv) = HiddenTestsCrypto.encrypt(hidden)
            val checkId = UUID.randomUUID().toString()
            // For example, a check issued at 10:00 expires at 11:00 under the one-hour TTL.
            val expires = Instant.now().plusSeconds(CHECK_TTL_SECONDS)
            checks[checkId] = IssuedCheck(assignmentId, expires)
            // The perf spec and the hidden test list from task.full.json travel with the envelope,
            // unlike bundle, which strips both.
            dto = CheckDto(checkId, cipher, sha, iv, expires.toString(), full.perf, full.hiddenTests)
        }
        return dto
    }

    override fun submit(
        assignmentId: String,
        files: ByteArray,
        resultJson: String,
    ): SubmissionAcceptedDto {
        maybeOffline()
        // Malformed JSON fails here, before any state changes.
        val result = brinerixJson.decodeFromString(CheckResult.serializer(), resultJson)
        val taskKey = locate(assignmentId).second
        // This runs before anything is recorded and consumes the check id, so the same check
        // cannot be reused even if a later step throws.
        acceptCheck(assignmentId, result) // anti-cheat: checkId must be live + issued here

        lateinit var full: FullTask
        withSample { root -> full = readFull(taskDir(root, taskKey)) }

        val session = result.sessionId?.let { sessions[it] }
        // For example, with a 12:00:00 deadline and 30 s of grace, a submission at 12:00:31 counts
        // as late.
        val lateAfterDeadline = session != null && Instant.now().isAfter(session.deadline.plusSeconds(SESSION_GRACE_SECONDS))
        // A session id that names no known session also makes the submission snapshot-only.
        val snapshotOnly = result.snapshotOnly == true || lateAfterDeadline || (result.sessionId != null && session == null)

        // Snapshot-only submissions score 0, which also makes their points 0.
        val score = if (snapshotOnly) 0 else score(full, result)
        // An empty test list never counts as all passed.
        val allPassed = result.tests.isNotEmpty() && result.tests.all { it.passed }
        // For example, a practice submission with every test passing and a score of 82 under
        // default thresholds gets IN_REVIEW. One failing test gives NEEDS_FIX whatever the score.
        val verdict = when {
            result.sessionId != null && snapshotOnly -> Verdict.IN_REVIEW // exam/quiz: no grade
            // Inside a session there is no review band, so any failing test or a score below pass
            // gives FAILED.
            result.sessionId != null ->
                if (allPassed && score >= (full.thresholds["pass"] ?: 90)) Verdict.PASSED else Verdict.FAILED
            !allPassed -> Verdict.NEEDS_FIX
            score >= (full.thresholds["pass"] ?: 90) -> Verdict.PASSED
            score >= (full.thresholds["review"] ?: 75) -> Verdict.IN_REVIEW
            else -> Verdict.NEEDS_FIX
        }

        // The list is created on first submit, so attempt numbering starts at 1.
        val attempts = submissions.computeIfAbsent(assignmentId) { mutableListOf() }
        // points = score% × the task's points, rounded to one decimal
        val points = Math.round(score / 100.0 * full.points * 10) / 10.0
        val studentView = SubmissionResultDto(
            tests = result.tests.map { t ->
                val desc = ResultBuilder.description(full.testDescriptions, t.name)
                // Hidden tests drop their message, so the student sees only pass or fail and the
                // description.
                if (t.hidden) {
                    ResultTestDto(name = t.name, hidden = true, passed = t.passed, message = null, description = desc)
                } else {
                    ResultTestDto(name = t.name, hidden = false, passed = t.passed, message = t.message, description = desc)
                }
            },
            perf =
                result.perf?.let {
                    // The pass flag compares the measured ratio against the task's maxRatio, or
                    // 3.0 when the task has no perf spec.
                    val maxRatio = full.perf?.maxRatio ?: 3.0
                    PerfResultDto(it.studentMillis, it.studentCalibrationMillis, it.ratio, maxRatio, it.ratio <= maxRatio)
                },
            style =
                StyleResultDto(
                    result.style.tool,
                    result.style.parsed,
                    result.style.findings.map { f -> StyleFindingDto(f.file, f.line, f.rule, f.message, f.severity) },
                ),
        )
        // Fields in order: a new random id, the attempt number, the submit time, the verdict, the
        // score, the points, null, and the student view.
        val submission =
            SubmissionDto(
                UUID.randomUUID().toString(),
                attempts.size + 1,
                Instant.now().toString(),
                verdict,
                score,
                points,
                null,
                studentView,
            )
        attempts += submission
        // The raw zip bytes are kept under the new id for latestCode and submissionFiles.
        submittedFiles[submission.submissionId] = files
        // The stored attempt count after appending becomes the task's attempts in the tree.
        updateStatus(assignmentId, verdict, attempts.size)
        // A submission for an exam session that has already ended or passed its deadline records the
        // exam as SUBMITTED together with its result
        if (session != null && (session.ended || Instant.now().isAfter(session.deadline))) {
            // Quiz sessions carry no examKey and are skipped here.
            session.examKey?.let { setExamStatus(it, ExamStatus.SUBMITTED, session = null, result = examResult(session)) }
        }
        return SubmissionAcceptedDto(submission.submissionId, verdict, score, points)
    }

    /**
     * Builds the result of an exam attempt from the latest submission per linked assignment. Score sums
     * the points actually earned; `passed` is null while any linked task is IN_REVIEW, otherwise whether
     * the score reaches [EXAM_PASS_THRESHOLD]% of the max. Pure read — never mutates state.
     */
    private fun examResult(session: FakeSession): ExamResultDto {
        // A null entry stands for an assignment with no submission yet and contributes 0 points.
        val attempts = session.assignmentIds.map { submissions[it]?.lastOrNull() }
        // The max is the exam tasks' declared point totals, summed from the course-tree fixture — so a
        // partial score reads "18 / 20", not "18 / 18".
        val max = session.assignmentIds.sumOf { id -> trees.values.flatMap { it.tasks }.firstOrNull { it.assignmentId == id }?.points ?: 0 }
        // For example, 8.7 + 9.6 = 18.3 earned points rounds to a score of 18.
        val score = Math.round(attempts.sumOf { st -> st?.points ?: 0.0 }).toInt()
        val pending = attempts.any { it?.verdict == Verdict.IN_REVIEW }
        // Integer cross-multiplication avoids division. With max 20, a score of 10 passes because
        // 1000 ≥ 1000, and 9 fails. A max of 0 always fails.
        val passed: Boolean? = if (pending) null else max > 0 && score * 100 >= EXAM_PASS_THRESHOLD * max
        return ExamResultDto(score, max, EXAM_PASS_THRESHOLD, passed)
    }

    override fun submissions(assignmentId: String): List<SubmissionDto> {
        maybeOffline()
        // Listings leave out the per-test detail and return the newest submission first.
        return submissions[assignmentId].orEmpty().map { it.copy(result = null) }.reversed()
    }

    override fun submission(submissionId: String): SubmissionDto {
        maybeOffline()
        // Every assignment's history is searched, and an id found nowhere gives a 404.
        return submissions.values.flatten().firstOrNull { it.submissionId == submissionId }
            ?: throw ApiException(404, "not_found", "not_found")
    }

    override fun telemetry(bodyJson: String) {
        maybeOffline()
        // Only the body length is logged, not its content.
        Logger.getInstance(FakeCodeTasksApi::class.java).info("Brinerix telemetry: ${bodyJson.length} chars")
        // Parse just enough to detect a *local* failure (a run_local with passed < total, or a
        // compile_error) — the signal that lets a stuck student reveal a hint. A malformed body is
        // ignored: telemetry is best-effort and never a crash surface.
        val body = runCatching { brinerixJson.decodeFromString(TelemetryBody.serializer(), bodyJson) }.getOrNull() ?: return
        for (ev in body.events.orEmpty()) {
            // Counts must be JSON primitives that parse as integers. A missing or non-numeric
            // count keeps a run_local event from counting as a failure.
            val passed = (ev.data?.get("passed") as? JsonPrimitive)?.content?.toIntOrNull()
            val total = (ev.data?.get("total") as? JsonPrimitive)?.content?.toIntOrNull()
            val localFail = ev.type == TelemetryType.COMPILE_ERROR ||
                (ev.type == TelemetryType.RUN_LOCAL && passed != null && total != null && passed < total)
            if (localFail) failedLocal += ev.assignmentId
        }
    }

    // ---------- internals ----------

    @Synchronized
    private fun acceptCheck(
        assignmentId: String,
        result: CheckResult,
    ) {
        // An unknown check id and a check issued for another assignment both give the same 400.
        val issued = checks[result.checkId]
        if (issued == null || issued.assignmentId != assignmentId) {
            throw ApiException(400, "code_task_check_invalid", "code_task_check_invalid")
        }
        val now = Instant.now()
        // A snapshot time that cannot be parsed is taken as the current instant.
        val snapshotAt = runCatching { Instant.parse(result.snapshotAt) }.getOrDefault(now)
        // A check is expired only when it is both past its TTL and more than 24 h after its
        // snapshot. For example, one issued at 10:00 with a 14:00 snapshot is still accepted at
        // 15:00.
        val expired = now.isAfter(issued.expiresAt) && now.isAfter(snapshotAt.plusSeconds(OFFLINE_TOLERANCE_SECONDS))
        if (expired) {
            throw ApiException(409, "code_task_check_expired", "code_task_check_expired")
        }
        // Set.add returns false for an id already present. Because this test comes last, an
        // invalid or expired check is never consumed.
        if (!usedChecks.add(result.checkId)) {
            throw ApiException(409, "code_task_check_used", "code_task_check_used")
        }
    }

    /** The weighted live-mode score: tests always; perf only with a result; style only when parsed. */
    private fun score(
        task: FullTask,
        result: CheckResult,
    ): Int {
        val wTests = task.weights["tests"] ?: 70
        val wPerf = task.weights["perf"] ?: 15
        val wStyle = task.weights["style"] ?: 15
        // The percentage of passing tests. For example, 3 of 4 gives 75.0, and an empty list gives
        // 0.
        val testFrac = if (result.tests.isEmpty()) 0.0 else result.tests.count { it.passed } * 100.0 / result.tests.size
        val maxRatio = task.perf?.maxRatio ?: 3.0
        // Full marks at a ratio of 1.25 or below, zero at maxRatio or above, and linear in
        // between. For example, with maxRatio 3.0, a ratio of 2.0 gives 100 × 1.0 / 1.75 ≈ 57.1.
        val perfFrac =
            result.perf?.let {
                when {
                    it.ratio <= 1.25 -> 100.0
                    it.ratio >= maxRatio -> 0.0
                    else ->
                        100.0 * (maxRatio - it.ratio) / (maxRatio - 1.25)
                }
            }
        // Each style finding costs 10 points, with a floor of 0. For example, 3 findings give 70.
        val styleFrac = if (result.style.parsed) (100.0 - 10.0 * result.style.findings.size).coerceAtLeast(0.0) else null

        // A component without data is left out of both the sum and the weight, so the score
        // re-normalises. For example, tests at 100 with weight 70 and style at 70 with weight 15,
        // with no perf, give (7000 + 1050) / 85 ≈ 94.7, which rounds to 95.
        var sum = testFrac * wTests
        var weight = wTests.toDouble()
        if (wPerf > 0 && perfFrac != null) {
            sum += perfFrac * wPerf
            weight += wPerf
        }
        if (wStyle > 0 && styleFrac != null) {
            sum += styleFrac * wStyle
            weight += wStyle
        }
        return (sum / weight).roundToInt()
    }

    private fun updateStatus(
        assignmentId: String,
        verdict: Verdict,
        attempts: Int,
    ) {
        // The when is exhaustive over Verdict, so each verdict maps to the task status of the same
        // name.
        val status = when (verdict) {
            Verdict.PASSED -> TaskStatus.PASSED
            Verdict.IN_REVIEW -> TaskStatus.IN_REVIEW
            Verdict.NEEDS_FIX -> TaskStatus.NEEDS_FIX
            Verdict.FAILED -> TaskStatus.FAILED
        }
        // Status and attempt count change in every cached tree that contains the assignment.
        trees.replaceAll { _, tree ->
            tree.copy(tasks = tree.tasks.map { if (it.assignmentId == assignmentId) it.copy(status = status, attempts = attempts) else it })
        }
    }

    /**
     * Searches the two dev courses in order, loading their trees. It returns whether the task's
     * lesson is unlocked, paired with the task key.
     */
    private fun locate(assignmentId: String): Pair<Boolean, String> {
        for (courseId in listOf(DEV_COURSE, "dev-course-algo")) {
            val tree = tree(courseId)
            val task = tree.tasks.firstOrNull { it.assignmentId == assignmentId } ?: continue
            // A task whose lesson is missing from the tree counts as locked.
            val unlocked = tree.lessons.firstOrNull { it.lessonId == task.lessonId }?.unlocked ?: false
            return unlocked to task.taskKey
        }
        throw ApiException(404, "not_found", "not_found")
    }

    private fun readFull(taskDir: Path): FullTask = brinerixJson.decodeFromString(FullTask.serializer(), Files.readString(taskDir.resolve("task.full.json")))

    /**
     * Tasks sit one level below a group folder inside tasks/. Each group is probed for a subfolder
     * named taskKey, the first match in listing order wins, and no match gives a 404. The listing
     * stream is closed by use.
     */
    private fun taskDir(
        root: Path,
        taskKey: String,
    ): Path =
        Files.list(root.resolve("tasks")).use { s ->
            s
                .map { it.resolve(taskKey) }
                .filter { Files.isDirectory(it) }
                .findFirst()
                .orElseThrow { ApiException(404, "not_found", "no task $taskKey") }
        }

    private fun walkFiles(dir: Path): List<Path> {
        // A missing folder yields an empty list instead of an exception.
        if (!Files.isDirectory(dir)) return emptyList()
        // Paths are sorted so that zip entry order is stable between calls.
        Files.walk(dir).use { s -> return s.filter { Files.isRegularFile(it) }.sorted().toList() }
    }

    /**
     * Backslashes become forward slashes, so zip entry names match on every platform.
     */
    private fun rel(
        base: Path,
        file: Path,
    ): String = base.relativize(file).toString().replace('\\', '/')

    /** Runs [block] with the sample-course directory, whether it is on disk or inside the plugin jar. */
    private fun withSample(block: (Path) -> Unit) {
        val url =
            javaClass.getResource("/dev/sample-course/course.yaml")
                ?: throw ApiException(500, "no_fixture", "sample course missing")
        val uri = url.toURI()
        // Inside a jar, an already open zip filesystem is reused. Otherwise one is created and
        // left open for later calls.
        if (uri.scheme == "jar") {
            val fs = try {
                FileSystems.getFileSystem(uri)
            } catch (e: FileSystemNotFoundException) {
                FileSystems.newFileSystem(uri, emptyMap<String, Any>())
            }
            block(fs.getPath("/dev/sample-course"))
        } else {
            // On disk, the trailing file name is stripped from the URI to get the sample-course
            // folder.
            block(Path.of(URI(uri.toString().removeSuffix("/course.yaml"))))
        }
    }

    /**
     * A missing fixture gives a 404, and the whole resource is read as UTF-8.
     */
    private fun fixture(name: String): String =
        (
            javaClass.getResourceAsStream("/dev/fixtures/$name")
                ?: throw ApiException(404, "not_found", "fixture $name")
        ).use {
            String(it.readAllBytes(), Charsets.UTF_8)
        }

    /** Maintainer-side task.full.json (the Bundle's manifest keys plus the hidden-test fields). */
    @Serializable
    private data class FullTask(
        val key: String,
        val title: String,
        val lesson: Int,
        val order: Int,
        val level: Int,
        val points: Int,
        val weights: Map<String, Int> = mapOf("tests" to 70, "perf" to 15, "style" to 15),
        val thresholds: Map<String, Int> = mapOf("pass" to 90, "review" to 75),
        val hiddenTests: List<String> = emptyList(),
        val testDescriptions: Map<String, String> = emptyMap(),
        val perf: PerfSpecDto? = null,
    )

    /**
     * The assignment a check was issued for, and the instant its TTL ends.
     */
    private data class IssuedCheck(
        val assignmentId: String,
        val expiresAt: Instant,
    )

    /**
     * kind is "QUIZ" or "EXAM" as set by startQuiz and startExam. An ended session no longer locks
     * hints or opens locked bundles. A finished one is also hidden from openSessions.
     */
    data class FakeSession(
        val id: String,
        val kind: String,
        val assignmentIds: List<String>,
        val startedAt: Instant,
        val deadline: Instant,
        val examKey: String? = null,
        val ended: Boolean = false,
        val courseId: String = DEV_COURSE,
        /** Finished sessions are no longer reported by [openSessions]. */
        val finished: Boolean = false,
    )

    companion object {
        /**
         * The default course for sessions. It is also the only course whose project keeps the
         * java-basics course key.
         */
        const val DEV_COURSE = "dev-course-java"

        /**
         * The assignments that every exam session covers.
         */
        private val EXAM_TASKS = listOf("dev-asg-sum-positive")

        /** Percent of the exam's max points required to pass a manual exam in the fake. */
        private const val EXAM_PASS_THRESHOLD = 50

        // Test-fixture data (hints/notes) lives in a resource, not inline Kotlin
        private val HINTS_AND_NOTES: HintsAndNotes by lazy {
            // The `!!` means a missing resource throws a NullPointerException on the first access
            // to HINTS or NOTES, because the load is lazy.
            val text =
                FakeCodeTasksApi::class.java
                    .getResourceAsStream("/dev/fixtures/hints-and-notes.json")!!
                    .use { String(it.readAllBytes(), Charsets.UTF_8) }
            // Keys absent from the JSON default to empty maps.
            brinerixJson.decodeFromString(HintsAndNotes.serializer(), text)
        }

        // Progressive hints per assignment, served in order as each hint is revealed.
        private val HINTS: Map<String, List<String>> get() = HINTS_AND_NOTES.hints

        // Concept note per lesson, keyed by lesson id.
        private val NOTES: Map<String, String> get() = HINTS_AND_NOTES.notes

        /** Minutes a task must be open before a hint unlocks; `-Dbrinerix.dev.hint.minutes` overrides it. */
        private val HINT_AFTER_MINUTES: Long get() = System.getProperty("brinerix.dev.hint.minutes")?.toLongOrNull() ?: 5L

        /**
         * The shape of the hints and notes fixture.
         */
        @Serializable
        private data class HintsAndNotes(
            val hints: Map<String, List<String>> = emptyMap(),
            val notes: Map<String, String> = emptyMap(),
        )

        /** User id of the dev teacher, resolved to a display name by [userName]. */
        const val DEV_TEACHER_ID = "00000000-0000-4000-8000-0000000000aa"

        /** Lifetime of an issued check envelope. */
        private const val CHECK_TTL_SECONDS = 60L * 60

        /** Offline tolerance: a check past its TTL is still accepted within 24 h of its snapshot. */
        private const val OFFLINE_TOLERANCE_SECONDS = 24L * 60 * 60

        /** Seconds past the deadline still accepted as valid. */
        private const val SESSION_GRACE_SECONDS = 30L

        /**
         * The lazy delegate is synchronized by default, so every caller shares one instance and
         * therefore one set of in-memory state.
         */
        val instance: FakeCodeTasksApi by lazy { FakeCodeTasksApi() }
    }
}
