package ge.devtool.app.storage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** A scope for background work in which one failed job doesn't cancel the others. */
fun supervisedScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
