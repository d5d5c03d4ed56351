package app.brinerix.intellij.timed

import java.time.Duration

/** Grace window, in seconds, past `expiresAt` before an attempt counts as timed out. */
private const val GRACE_SECONDS = 30L

/** Age past which an ownerless attempt record is dropped rather than kept forever. */
internal val OWNERLESS_TTL: Duration = Duration.ofHours(24)
