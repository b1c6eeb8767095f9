/*
 * Builds the single window. It creates one UpdateViewModel and reads the update gate from the
 * settings once, and remember keeps both for the application's lifetime, so a settings change is
 * seen only after a restart. A required update replaces the whole window content with
 * UpdateRequiredScreen. Otherwise updateDeadlineEffect receives the gate, and UpdatePrompt shows
 * the newest release, its notes and the posted notifications.
 */
package ge.devtool.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import app.update.AppContainer
import app.update.UpdateCard
import app.update.UpdateGate
import app.update.UpdateRequiredScreen
import app.update.UpdateViewModel
import app.update.WhatsNew
import app.update.rememberUpdateState
import app.update.updateDeadlineEffect
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.ui.chrome.PrimaryActionButton

/** Starts the program: one window with the update prompt, or the "update required" screen when the IT policy says so. */
fun main() = application {
    val vm = remember { UpdateViewModel() }
    val gate = remember { AppContainer.settings().updateGate }
    Window(onCloseRequest = ::exitApplication, title = "Updates") {
        // Polls for as long as the window is open.
        LaunchedEffect(vm) { vm.startPolling(this) }
        MaterialTheme {
            if (gate is UpdateGate.UpdateRequired) {
                // Quitting from here ends the whole application.
                UpdateRequiredScreen(gate, onQuit = ::exitApplication)
            } else {
                updateDeadlineEffect(gate)
                UpdatePrompt(vm)
            }
        }
    }
}

/** The newest release with its notes, the prompt's status line and action, then the notifications posted. */
@Composable
internal fun UpdatePrompt(vm: UpdateViewModel) {
    val prompt = rememberUpdateState(vm)
    val info by vm.release.collectAsState()
    Column(Modifier.verticalScroll(rememberScrollState())) {
        UpdateCard(
            title = info?.tagName ?: "Version ${vm.appVersion}",
            subtitle = info?.releaseNotes.orEmpty().joinToString("\n\n") { "${it.version}\n${describe(WhatsNew.parse(it.notes))}" },
            status = prompt.status,
        ) { PrimaryActionButton(label = "Update", onClick = prompt.onClick, enabled = prompt.enabled) }
        // posted is a snapshot state list, so each new notification recomposes this column.
        AppNotifications.posted.forEach { Text("${it.title}: ${it.text}", Modifier.padding(16.dp)) }
    }
}

// The notes as lines: new features, then fixes, or the raw text when they had no structure.
private fun describe(notes: WhatsNew): String =
    notes.text ?: (notes.new.map { "New: $it" } + notes.fixes.map { "Fixed: $it" }).joinToString("\n")
