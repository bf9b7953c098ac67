/*
 * Downloads an update while showing its progress on AppState, then either installs the file or
 * shows a failure toast.
 */
package com.pelbevex.safepacker

import android.content.Context
import com.pelbevex.safepacker.ui.Str
import com.pelbevex.safepacker.update.UpdateChecker
import com.pelbevex.safepacker.update.UpdateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun downloadUpdate(state: AppState, context: Context, info: UpdateInfo, scope: CoroutineScope) {
    // Starts at -1 until the first progress fraction arrives.
    state.updateDownload = -1f
    val file = UpdateChecker.download(context, info) { frac ->
        scope.launch(Dispatchers.Main) { state.updateDownload = frac }
    }
    // Reset to null after the download, whether it succeeded or failed.
    state.updateDownload = null
    if (file != null) {
        // pendingUpdate is cleared only on success and stays set after a failure.
        state.pendingUpdate = null
        UpdateChecker.install(context, file)
    } else {
        state.toast(Str.downloadFailed)
    }
}
