/*
 * Starts an external command with its error stream merged into standard output, drains that output
 * on a daemon thread and waits up to a deadline for the command to exit. On timeout the process is
 * killed forcibly and ProcessTimeoutException is thrown before the reader is joined. Otherwise the
 * reader is joined so the output is complete, the output is logged if asked, and the exit code is
 * returned in Result.
 */
package ge.devtool.app.util

import app.update.ProcessTimeoutException
import ge.devtool.app.storage.AppLogger
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration

/** Runs external commands and waits for them. */
object ProcessRunner {
    /** How a finished command ended. */
    data class Result(val exitCode: Int)

    /**
     * Runs [command] and waits up to [timeout] for it; its merged output is logged when [logOutput]
     * is set. A command still running after [timeout] is ended and [ProcessTimeoutException] thrown.
     */
    fun runBlocking(command: List<String>, timeout: Duration, logOutput: Boolean): Result {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        // Read on its own thread, so a command that writes a lot can't stall on a full pipe.
        var output = ""
        val reader = thread(isDaemon = true) { output = process.inputStream.bufferedReader().readText() }
        /**
         * inWholeMilliseconds truncates, so a timeout of 1.9 ms waits only 1 ms.
         */
        if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            throw ProcessTimeoutException("${command.first()} didn't finish within $timeout.")
        }
        /**
         * Joining also makes the reader thread's write to output visible here before it is logged.
         */
        reader.join()
        if (logOutput) AppLogger.i("ProcessRunner", "${command.first()} exited with ${process.exitValue()}: $output")
        return Result(process.exitValue())
    }
}
