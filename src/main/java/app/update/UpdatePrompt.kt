/*
 * Holds the plain values the update prompt is built from and the card that shows them.
 * rememberUpdateState fills a PromptStrings, whose status and action end up in UpdateCard's status
 * line and action row. progressPercent clamps first and then truncates, so 0.456 gives 45 and 1.3
 * gives 100.
 */
package app.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** What the update prompt shows: its status line, whether its action is enabled, and the action. */
data class PromptStrings(val status: String?, val enabled: Boolean, val onClick: () -> Unit)

/** Download [progress] from 0 to 1 as a whole percentage. */
fun progressPercent(progress: Float): Int = (progress.coerceIn(0f, 1f) * 100).toInt()

/** A card with a title, a subtitle, an optional status line and a row of [actions]. */
@Composable
fun UpdateCard(title: String, subtitle: String, status: String?, actions: @Composable RowScope.() -> Unit) {
    Card(Modifier.padding(16.dp).fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.h6)
            Text(subtitle)
            // A null status leaves the line out entirely instead of showing it empty.
            status?.let { Text(it, style = MaterialTheme.typography.caption) }
            // The caller's actions fill this row, spaced 8 dp apart.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), content = actions)
        }
    }
}
