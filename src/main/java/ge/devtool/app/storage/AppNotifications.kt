/*
 * Keeps one list of notifications for the whole process and logs each one as it is posted. Because
 * the list is Compose snapshot state, any composable reading it recomposes when one is added.
 */
package ge.devtool.app.storage

import androidx.compose.runtime.mutableStateListOf
import app.update.AppNotification

/** The notifications posted while the program runs, kept for the window to show. */
object AppNotifications {
    /** Everything posted so far, oldest first. */
    val posted = mutableStateListOf<AppNotification>()

    fun post(notification: AppNotification) {
        AppLogger.i("AppNotifications", "${notification.title}: ${notification.text}")
        posted += notification
    }
}
