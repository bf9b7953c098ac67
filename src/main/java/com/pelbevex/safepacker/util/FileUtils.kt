package com.pelbevex.safepacker.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

object FileUtils {
    /**
     * Copies the content at [uri] into [dir] under its display name. Returns the new file's path,
     * or null when the uri can't be read or the copy fails.
     */
    fun copyUriToDir(context: Context, uri: Uri, dir: File): String? = try {
        dir.mkdirs()
        val dest = File(dir, displayName(context, uri))
        val input = context.contentResolver.openInputStream(uri)
        input?.use { i -> dest.outputStream().use { o -> i.copyTo(o) } }
        if (input != null) dest.absolutePath else null
    } catch (e: Exception) {
        null
    }

    /** The name the provider gives, else the uri's last segment; never a path. */
    private fun displayName(context: Context, uri: Uri): String {
        val name = if (uri.scheme == "content") {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } else null
        return (name ?: uri.lastPathSegment ?: "file").substringAfterLast('/').ifEmpty { "file" }
    }
}
