package com.pelbevex.safepacker

import com.pelbevex.safepacker.core.Spk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Pack while routing progress to the UI state on the main dispatcher. */
internal suspend fun packWithProgress(
    paths: List<String>,
    dest: String,
    kind: Int,
    password: String,
    scope: CoroutineScope,
    state: AppState,
): Int = Spk.packAs(paths, dest, kind, password, object : Spk.Progress {
    override fun onProgress(fraction: Double) {
        // The native worker calls this off the main thread, so each update is posted to Main
        // rather than touching UI state directly.
        scope.launch(Dispatchers.Main) { updateProgress(state, fraction) }
    }
})
