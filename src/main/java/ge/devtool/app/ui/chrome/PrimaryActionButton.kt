/*
 * Composable that draws a screen's main action as a filled Material button showing the label,
 * passing clicks and the enabled flag straight through to Button.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

/** The main action of a screen, as a filled button with [label] on it. */
@Composable
fun PrimaryActionButton(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    Button(onClick = onClick, enabled = enabled) { Text(label) }
}
