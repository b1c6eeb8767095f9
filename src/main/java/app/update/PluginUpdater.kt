/*
 * Records the pending plugin version in a single file, creating the data folder first so a first
 * run doesn't find it missing.
 */
package app.update

import ge.devtool.app.storage.AppPaths
import java.io.File

/** Remembers the version the plugins are to be updated to once the app has restarted. */
object PluginUpdater {
    /** Records [version] in plugin-updates.txt in the data folder, replacing any earlier one. */
    fun queueUpdates(version: String) {
        File(AppPaths.rootDir().also { it.mkdirs() }, "plugin-updates.txt").writeText(version)
    }
}
