package app.update

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.ui.chrome.PrimaryActionButton
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.delay

/**
 * Shown when the installed version is no longer supported; its only action is to quit.
 */
@Composable
fun UpdateRequiredScreen(required: UpdateGate.UpdateRequired, onQuit: () -> Unit) {
    val notes = required.info.message ?: "This version of Dev Scenario is no longer supported."
    UpdateCard(
        title = "Update required",
        subtitle = notes,
        status = "Ask your IT team to install the new version.",
    ) { PrimaryActionButton(label = "Quit", onClick = onQuit) }
}

/**
 * Posts a notification, after a short delay, when [gate] carries a deadline; each deadline is
 * posted only once.
 */
@Composable
internal fun updateDeadlineEffect(gate: UpdateGate) {
    // Other gates post nothing.
    val deadline = gate as? UpdateGate.UpdateDeadline ?: return
    // Keyed on the date, so recomposing with the same deadline does not restart it.
    LaunchedEffect(deadline.date) {
        // A gate change or leaving composition during this wait cancels it, so nothing is posted
        // or recorded.
        delay(2000)
        if (!LastShownTracker.updateLastShown(deadline.date)) return@LaunchedEffect
        // A present message is followed by a space before the fixed text.
        AppNotifications.post(
            AppNotification(
                title = "Update required by ${formatDate(deadline.date)}",
                importance = Importance.HIGH,
                text = "${deadline.info.message?.plus(" ") ?: ""}Ask your IT team to install the new " +
                    "version; this one stops working on that date.",
                persistent = true,
            ),
        )
    }
}

// A localized medium date in the system's time zone.
private fun formatDate(instant: Instant): String =
    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withZone(ZoneId.systemDefault())
        .format(instant)
