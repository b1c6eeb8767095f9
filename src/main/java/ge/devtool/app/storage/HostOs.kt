/*
 * Reads os.name once, when the object loads, and answers platform questions by prefix, ignoring
 * case. An absent property becomes an empty name, which matches none of the three tests.
 */
package ge.devtool.app.storage

/** The operating system this copy runs on, and tests of an `os.name` value. */
object HostOs {
    val name: String = System.getProperty("os.name").orEmpty()

    val isMac: Boolean get() = isMac(name)

    val isWindows: Boolean get() = isWindows(name)

    fun isMac(os: String = name): Boolean = os.startsWith("Mac", ignoreCase = true)

    fun isWindows(os: String = name): Boolean = os.startsWith("Windows", ignoreCase = true)

    fun isLinux(os: String = name): Boolean = os.startsWith("Linux", ignoreCase = true)
}
