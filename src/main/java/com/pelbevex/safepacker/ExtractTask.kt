/*
 * Extracts an archive with Spk.extract and forwards each reported progress fraction into shared
 * app state.
 */
package com.pelbevex.safepacker

import com.pelbevex.safepacker.core.Spk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun extractTask(
    archivePath: String, dir: String, password: String?,
    scope: CoroutineScope, state: AppState
): Int {
    // A null password is passed as an empty string, and Spk's Int result is returned unchanged.
    return Spk.extract(archivePath, dir, password ?: "") { f ->
        scope.launch(Dispatchers.Main) {
            // Posted to Main so state is written on the main thread; only fraction changes.
            state.progress = state.progress.copy(fraction = f.toFloat())
        }
    }
}
