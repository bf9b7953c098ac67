/*
 * Copies the picked URIs into the cache pack_inputs folder on the IO dispatcher, then opens the
 * pack sheet with the copied paths and their names.
 */
package com.pelbevex.safepacker

import android.content.Context
import android.net.Uri
import com.pelbevex.safepacker.util.FileUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickFilesTask(context: Context, state: AppState, uris: List<Uri>) {
    val dir = File(context.cacheDir, "pack_inputs")
    val copied = mutableListOf<String>()
    val names = mutableListOf<String>()
    withContext(Dispatchers.IO) {
        // Clears earlier inputs so the sheet lists only this pick.
        dir.deleteRecursively()
        for (uri in uris) {
            FileUtils.copyUriToDir(context, uri, dir)?.let {
                copied.add(it); names.add(File(it).name)
            }
        }
    }
    // With nothing copied, the current sheet stays as it was.
    if (copied.isNotEmpty()) state.sheet = Sheet.Pack(copied, names)
}
