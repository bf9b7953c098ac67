/*
 * Imports an archive the user picked. It follows the same copy, import and delete steps as an
 * incoming URI, but has no consumed callback.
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

suspend fun importPickedArchive(state: AppState, context: Context, uri: Uri) {
    val res = withContext(Dispatchers.IO) {
        // Returns null when the copy fails, and the elvis operator then turns that into an empty
        // result.
        FileUtils.copyUriToDir(context, uri, File(context.cacheDir, "import"))
            ?.let { path ->
                // Only supported archives that open without a password are imported directly.
                val importDirect = Spk.archiveSupported(path) && !Spk.needsPassword(path)
                // The copy is deleted after importArchive returns.
                state.library.importArchive(path, importDirect).also { File(path).delete() }
            } ?: ""
    }
    // The toast appears only for a non-empty import result.
    if (res.isNotEmpty()) state.toast(Str.imported)
}
