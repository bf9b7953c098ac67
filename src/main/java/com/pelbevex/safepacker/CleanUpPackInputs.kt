/*
 * Deletes a Pack sheet's input files, then the whole pack_inputs cache folder; any other sheet
 * makes the cast throw.
 */
package com.pelbevex.safepacker

import android.content.Context
import java.io.File

suspend fun cleanUpPackInputs(sheet: Sheet, context: Context) {
    (sheet as Sheet.Pack).paths.forEach { File(it).delete() }
    File(context.cacheDir, "pack_inputs").deleteRecursively()
}
