/*
 * Reads the settings file afresh on every call and turns its raw properties into the update
 * policy: whether updating is allowed, and which gate applies. Nothing is cached here, so a caller
 * that needs one consistent view keeps the returned Settings. A missing file gives empty
 * Properties, and so every default.
 */
package app.update

import ge.devtool.app.storage.AppPaths
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Properties

/** Gives the program's settings. */
object AppContainer {
    /** The settings in settings.properties in the data folder, read afresh; all defaults when it is absent. */
    fun settings(): Settings = Settings(
        Properties().apply {
            // A missing file or a directory gives null, so loading is skipped. The reader is UTF-8
            // and is closed by use.
            File(AppPaths.rootDir(), "settings.properties").takeIf { it.isFile }?.reader()?.use { load(it) }
        },
    )
}

/**
 * The settings file, with the IT policy on updates:
 *  - `updates.allowed=false` turns updating off;
 *  - `update.gate=required`, or `update.gate=deadline` with `update.deadline=YYYY-MM-DD`, and an
 *    optional `update.message`.
 */
class Settings(private val properties: Properties) {
    /**
     * Only the exact text false turns updating off. FALSE, no, or an absent key all leave it on.
     */
    val isUpdateAllowed: Boolean get() = properties.getProperty("updates.allowed") != "false"

    val updateGate: UpdateGate
        get() {
            val info = UpdateGate.Info(properties.getProperty("update.message"))
            return when (properties.getProperty("update.gate")) {
                "required" -> UpdateGate.UpdateRequired(info)
                "deadline" -> UpdateGate.UpdateDeadline(deadline(), info)
                else -> UpdateGate.None
            }
        }

    // The deadline is the start of its day where the app runs.
    private fun deadline(): Instant =
        LocalDate.parse(properties.getProperty("update.deadline")).atStartOfDay(ZoneId.systemDefault()).toInstant()
}
