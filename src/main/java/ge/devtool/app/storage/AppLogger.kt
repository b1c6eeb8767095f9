/*
 * Routes the three levels to java.util.logging. The tag serves both as the logger name and as the
 * source class of each record, and a null throwable logs the message alone.
 */
package ge.devtool.app.storage

import java.util.logging.Level
import java.util.logging.Logger

/** The program's log: one java.util.logging logger per tag. */
object AppLogger {
    fun i(tag: String, message: String, throwable: Throwable? = null) = log(Level.INFO, tag, message, throwable)

    fun w(tag: String, message: String, throwable: Throwable? = null) = log(Level.WARNING, tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) = log(Level.SEVERE, tag, message, throwable)

    private fun log(level: Level, tag: String, message: String, throwable: Throwable?) =
        Logger.getLogger(tag).logp(level, tag, null, message, throwable)
}
