/*
 * Fills a freshly cleared pack_inputs cache folder on the IO dispatcher from the chosen URIs, then
 * hands the copied paths and matching names to the pack sheet.
 */
package com.pelbevex.safepacker

import android.content.Context
import android.net.Uri
import com.pelbevex.safepacker.util.FileUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Como PickFiles: copia los elementos elegidos a la caché y abre la hoja de empaquetado.
suspend fun pickPhotosTask(context: Context, state: AppState, uris: List<Uri>) {
    val dir = File(context.cacheDir, "pack_inputs")
    val copied = mutableListOf<String>()
    val names = mutableListOf<String>()
    withContext(Dispatchers.IO) {
        // Both pick tasks share this folder, so this also discards inputs left by pickFilesTask.
        dir.deleteRecursively()
        for (uri in uris) {
            // A null copy result drops that URI from both lists, keeping paths and names
            // index-aligned.
            FileUtils.copyUriToDir(context, uri, dir)?.let {
                copied.add(it); names.add(File(it).name)
            }
        }
    }
    // If nothing was copied, no sheet opens.
    if (copied.isNotEmpty()) state.sheet = Sheet.Pack(copied, names)
}
