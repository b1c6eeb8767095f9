package app.update

/** Turns exceptions into sentences for the user. */
object ErrorMessages {
    /** The exception's own message, or a sentence naming its kind when it has none. */
    fun format(e: Throwable): String =
        e.message?.takeIf { it.isNotBlank() } ?: "Something went wrong (${e::class.simpleName})."
}
