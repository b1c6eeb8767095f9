package app.update

/** A notification for the user; a [persistent] one stays until dismissed. */
data class AppNotification(
    val title: String,
    val importance: Importance,
    val text: String,
    val persistent: Boolean,
)

/** How urgently a notification asks for attention. */
enum class Importance { HIGH }
