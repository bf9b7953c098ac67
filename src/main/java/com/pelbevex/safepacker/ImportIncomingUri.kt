/*
 * Imports an archive URI handed to the app. The file is copied into the cache import folder on the
 * IO dispatcher, added to the library, and the copy is deleted. A toast appears when the result is
 * non-empty.
 */
package com.pelbevex.safepacker

import android.content.Context
import android.net.Uri
import com.pelbevex.safepacker.core.Spk
import com.pelbevex.safepacker.ui.Str
import com.pelbevex.safepacker.util.FileUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importIncomingUri(incomingUri: Uri?, state: AppState, onIncomingConsumed: () -> Unit, context: Context) {
    // A null URI returns here, before onIncomingConsumed is called.
    val uri = incomingUri ?: return
    val res = withContext(Dispatchers.IO) {
        FileUtils.copyUriToDir(context, uri, File(context.cacheDir, "import"))
            ?.let { path ->
                // Only supported archives that open without a password are imported directly.
                val importDirect = Spk.archiveSupported(path) && !Spk.needsPassword(path)
                // The temporary copy is removed once importArchive returns.
                state.library.importArchive(path, importDirect).also { File(path).delete() }
            } ?: ""
    }
    // A failed copy gives "", so no toast is shown.
    if (res.isNotEmpty()) state.toast(Str.imported)
    // Runs after any non-null URI, even when the copy failed.
    onIncomingConsumed()
}
