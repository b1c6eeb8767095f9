package app.update

import java.time.Instant

/** Remembers the last deadline a notification was posted for, so each deadline is posted once. */
internal object LastShownTracker {
    private var lastShown: Instant? = null

    /** True when [instant] differs from the last deadline shown; it is then recorded as shown. */
    @Synchronized
    fun updateLastShown(instant: Instant): Boolean {
        // Starts as null, so the first deadline is always shown; this is held in memory only.
        if (instant == lastShown) return false
        lastShown = instant
        return true
    }
}
