package app.update

import ge.devtool.app.storage.HostOs
import java.awt.Desktop
import java.io.File
import java.io.IOException

/** The messages shown when a downloaded update is refused or couldn't be installed. */
val updateFailureMessages: Set<String> = setOf(
    "The downloaded update isn't a valid Example App release, so it was deleted and not installed. Get it from https://downloads.example/.",
    "This download doesn't match its Example App signature, so it wasn't opened. Try again or get it from https://downloads.example/.",
    "This update isn't signed, so Example App won't open it. Download it from https://downloads.example/ instead.",
    "The update couldn't replace the app, so this is still the old version. Download it and try again.",
)

/**
 * Checks a downloaded [file] and its detached `.sig` before it is opened. Returns the message to
 * show when it must not be opened, or null when [isSigned] accepts it.
 */
fun checkSignature(file: File, isSigned: (File) -> Boolean): String? {
    // A missing file or missing `.sig` is reported as unsigned, and [isSigned] is never called.
    if (!file.isFile || !File(file.path + ".sig").isFile) {
        return "This update isn't signed, so Example App won't open it. Download it from https://downloads.example/ instead."
    }
    if (!isSigned(file)) {
        return "This download doesn't match its Example App signature, so it wasn't opened. Try again or get it from https://downloads.example/."
    }
    return null
}

/** Opens [file] with the desktop's default handler, falling back to the platform's open command. */
private fun openWithSystem(file: File) {
    // The desktop handler is preferred. Otherwise the OS-specific launcher is used.
    if (Desktop.isDesktopSupported()) {
        Desktop.getDesktop().open(file)
    } else if (HostOs.isMac) {
        ProcessBuilder("open", file.absolutePath).start()
    } else if (HostOs.isWindows) {
        // start takes its first quoted argument as the window title, so an empty title comes first.
        ProcessBuilder("cmd", "/c", "start", "", file.absolutePath).start()
    } else {
        ProcessBuilder("xdg-open", file.absolutePath).start()
    }
}

fun openDownloadedFile(file: File) {
    // The message becomes the exception text, so callers can show it. The file is never opened
    // when the check fails.
    checkSignature(file) { FileVerifier.verifyFile(it) }?.let { throw IOException(it) }
    openWithSystem(file)
}
