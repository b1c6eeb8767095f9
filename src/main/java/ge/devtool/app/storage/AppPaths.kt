package ge.devtool.app.storage

import java.io.File

/** Where the program keeps its files. */
object AppPaths {
    /** The data folder: the `app.data.dir` setting, else `.devtool` in the user's home folder. */
    fun rootDir(): File =
        System.getProperty("app.data.dir")?.let(::File) ?: File(System.getProperty("user.home"), ".devtool")
}
