/*
 * The three outcomes Settings can produce from the policy. None means no restriction; the other
 * two carry the policy's optional message in Info.
 */
package app.update

import java.time.Instant

/** What the IT policy asks of this version: nothing, an update now, or an update by a date. */
sealed interface UpdateGate {
    /** The policy's own words to the user, if it gives any. */
    data class Info(val message: String?)

    data class UpdateRequired(val info: Info) : UpdateGate

    data class UpdateDeadline(val date: Instant, val info: Info) : UpdateGate

    data object None : UpdateGate
}
