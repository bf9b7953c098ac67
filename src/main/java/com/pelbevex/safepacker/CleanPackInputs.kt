/*
 * Deletes each picked file and the cached pack_inputs folder; the result reflects only the folder
 * deletion.
 */
package com.pelbevex.safepacker

import android.content.Context
import java.io.File

fun cleanPackInputs(pickedFiles: List<String>, context: Context): Boolean {
    pickedFiles.forEach { File(it).delete() }
    return File(context.cacheDir, "pack_inputs").deleteRecursively()
}
