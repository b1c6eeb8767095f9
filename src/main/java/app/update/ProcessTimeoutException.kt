package app.update

/** Thrown when a command didn't finish within its time limit; the command has been ended. */
class ProcessTimeoutException(message: String) : Exception(message)
