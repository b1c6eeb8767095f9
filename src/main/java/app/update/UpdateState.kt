/*
 * Turns the view model's flows into what the prompt needs. rememberUpdateState collects the
 * release, check state, download phase, progress and error. On first composition it starts one
 * check if no release is known. It keeps a click flag that carries the user from download to
 * install, and statusText then ranks all of this into one line. The click flag also keeps the
 * button disabled until installing finishes or the download fails.
 */
package app.update

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.first

/**
 * State for the update prompt: its status line, whether its action button is enabled, and
 * the click that starts the download (or, once downloaded, the install).
 */
@Composable
internal fun rememberUpdateState(vm: UpdateViewModel): PromptStrings {
    val info by vm.release.collectAsState()
    val check by vm.state.collectAsState()
    val dl by vm.phase.collectAsState()
    val progress by vm.progress.collectAsState()
    val error by vm.error.collectAsState()
    // False until the first check has been started; a release that is already known counts as started.
    var checkStarted by remember { mutableStateOf(vm.release.value != null) }
    // Set once the user clicks the action, so a completed download goes on to install.
    var clicked by remember { mutableStateOf(false) }
    // Starts a check when no release is known yet.
    LaunchedEffect(Unit) {
        // checkStarted becomes true after this line whether or not a check was started.
        if (vm.release.value == null) vm.checkForUpdates()
        checkStarted = true
    }
    // After a click, installs as soon as the download is done; a download error resets the click.
    LaunchedEffect(clicked, dl) {
        // This reruns whenever clicked or dl changes. If the download was already DONE when the
        // user clicked, onClick starts no download and this fires at once, installing straight
        // away.
        if (clicked && dl == DownloadState.DONE) {
            // Suspends until installing ends; only then is the click cleared and the button
            // enabled again.
            installDownloadedAndWait(vm)
            clicked = false
        }
        if (dl == DownloadState.ERROR) clicked = false
    }
    // The third argument is the click flag, so "Installing…" shows only after a click. The
    // checking text shows until the first check starts, or while a check runs.
    val status = statusText(dl, progress, clicked, error, !checkStarted || check == CheckState.CHECKING, info != null)
    return PromptStrings(
        status = status,
        // Only while a release is available and nothing is in flight.
        enabled = info != null && dl != DownloadState.DOWNLOADING && !clicked,
        onClick = {
            clicked = true
            if (vm.phase.value != DownloadState.DONE) vm.startDownload()
        },
    )
}

/** Starts installing the downloaded release and suspends until installing has finished. */
suspend fun installDownloadedAndWait(vm: UpdateViewModel) {
    // installing is read only after installDownloaded returns; if it is already false by then,
    // first returns immediately.
    vm.installDownloaded()
    // The wait ends at the first false value of installing.
    vm.installing.first { !it }
}

/** The status line shown with the update prompt's action, or null when there is nothing to say. */
fun statusText(
    phase: DownloadState,
    progress: Float,
    clicked: Boolean,
    error: String?,
    checking: Boolean,
    hasRelease: Boolean,
): String? {
    // The order sets the priority: download progress, then installing, then any error, then the
    // check text.
    return when {
        // The percentage is truncated, so progress 0.999 shows 99%.
        phase == DownloadState.DOWNLOADING -> "Downloading… ${progressPercent(progress)}%"
        // Installing shows only while the click flag holds, and rememberUpdateState clears that
        // flag once installing ends.
        clicked && phase == DownloadState.DONE -> "Installing…"
        else -> error ?: run {
            when {
                // An error outranks this text, so a failed check keeps its message even while a
                // new check runs.
                checking -> "Checking for the new version…"
                !hasRelease -> "No newer release is available yet."
                else -> null
            }
        }
    }
}
