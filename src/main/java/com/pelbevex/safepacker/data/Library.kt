package com.pelbevex.safepacker.data

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Library — the app's record of archives and their extractions. Each [LibraryItem] is
 * either:
 *  - an ARCHIVE  : one archive file, usually kept in the app-private filesDir, or
 *  - an EXTRACTION: an unpacked folder, optionally linked to a source archive via [LibraryItem.archiveId].
 *
 * Persisted as library.json in filesDir.
 */
class Library(context: Context) {

    /** Observable list in insertion order, newest last. */
    val items: SnapshotStateList<LibraryItem> = mutableStateListOf<LibraryItem>()

    private val filesDir: File = context.filesDir
    private val storeFile = File(filesDir, "library.json")
    private val extractionsRoot = File(filesDir, "Extractions")

    val count: Int get() = items.size
    val archiveCount: Int get() = items.count { it.type == TYPE_ARCHIVE }
    /**
     * This counts items with a linked extraction folder that still exists on disk, not items of
     * the extraction type.
     */
    val extractionCount: Int get() = items.count { it.extractionPath.isNotEmpty() && File(it.extractionPath).exists() }

    private fun indexOfId(id: String): Int = items.indexOfFirst { it.id == id }

    // --- archive management ---

    /** Registers an existing file as an archive item, returns its id. */
    fun addArchive(path: String, imported: Boolean = false, password: String = "", decrypted: Boolean = false): String {
        val item = LibraryItem(
            id = UUID.randomUUID().toString(), type = TYPE_ARCHIVE, name = File(path).name,
            path = path, sizeBytes = computeSize(path, TYPE_ARCHIVE), added = System.currentTimeMillis(),
            imported = imported, password = password, decrypted = decrypted,
        )
        items.add(item)
        save()
        return item.id
    }

    /** Stores the password for an archive. No-op for empty passwords. */
    fun setPassword(archiveItemId: String, password: String) {
        if (password.isEmpty()) return
        val i = indexOfId(archiveItemId)
        if (i < 0) return
        items[i] = items[i].copy(password = password)
        save()
    }

    /** Marks whether an archive has been decrypted. */
    fun setDecrypted(archiveItemId: String, decrypted: Boolean) {
        val i = indexOfId(archiveItemId)
        // When the flag already has the requested value, the method returns without rewriting the
        // store.
        if (i < 0 || items[i].decrypted == decrypted) return
        items[i] = items[i].copy(decrypted = decrypted)
        save()
    }

    /** Records that [folderPath] holds a cleartext extraction linked to [archiveItemId]. */
    fun setExtraction(archiveItemId: String, folderPath: String) {
        val i = indexOfId(archiveItemId)
        if (i < 0) return
        items[i] = items[i].copy(extractionPath = folderPath)
        save()
    }

    /** Existing extraction folder linked to an archive, or "" if none. */
    fun extractionForArchive(archiveItemId: String): String {
        val i = indexOfId(archiveItemId)
        if (i < 0) return ""
        val ext = items[i].extractionPath
        return if (ext.isNotEmpty() && File(ext).exists()) ext else ""
    }

    fun rename(id: String, newName: String) {
        val name = newName.trim()
        if (name.isEmpty()) return
        val i = indexOfId(id)
        if (i < 0) return
        items[i] = items[i].copy(name = name)
        save()
    }

    /** Removes an item. If deleting from disk, also removes any linked extraction folder. */
    fun remove(id: String, deleteFromDisk: Boolean = false) {
        val i = indexOfId(id)
        if (i < 0) return
        val item = items[i]
        if (deleteFromDisk) {
            // An archive is a single file, so a plain delete suffices; other types are folders and
            // are removed recursively.
            if (item.type == TYPE_ARCHIVE) File(item.path).delete() else File(item.path).deleteRecursively()
            if (item.extractionPath.isNotEmpty()) File(item.extractionPath).deleteRecursively()
        }
        // The item is removed from the list even if deleting from disk fails.
        items.removeAt(i)
        save()
    }

    /** Unlinks every extraction folder, deleting the folders too if [deleteFromDisk]. */
    fun clearExtractions(deleteFromDisk: Boolean = true) {
        var changed = false
        for (i in items.indices) {
            val item = items[i]
            if (item.extractionPath.isEmpty()) continue
            if (deleteFromDisk) File(item.extractionPath).deleteRecursively()
            // The link is cleared even when deleteFromDisk is false, which leaves the folder on
            // disk but no longer referenced.
            items[i] = item.copy(extractionPath = "")
            changed = true
        }
        if (changed) save()
    }

    // --- path allocation ---

    /** A free, collision-safe path for a new archive in filesDir. */
    fun newArchivePath(baseName: String, ext: String): String {
        val base = baseName.ifEmpty { "archive" }
        var file = File(filesDir, "$base$ext")
        var i = 1
        // Suffixes start at " (1)" and increase until a name is free; for example, "a.zip" and "a
        // (1).zip" existing yields "a (2).zip".
        while (file.exists()) { file = File(filesDir, "$base ($i)$ext"); i++ }
        return file.absolutePath
    }

    /** A fresh, collision-safe folder for a new extraction (not registered as an item yet). */
    fun newExtractionDir(baseName: String): String {
        extractionsRoot.mkdirs()
        val base = baseName.ifEmpty { "extracted" }
        var dir = File(extractionsRoot, base)
        var i = 1
        while (dir.exists()) { dir = File(extractionsRoot, "$base ($i)"); i++ }
        // The folder is created here, so a second call with the same base gets the next suffix.
        dir.mkdirs()
        return dir.absolutePath
    }

    /**
     * Copies [srcPath] into filesDir (collision-safe) and registers it as an imported archive.
     * Returns the new path, or "" on failure.
     */
    fun importArchive(srcPath: String, decrypted: Boolean = false): String {
        val src = File(srcPath)
        if (!src.exists()) return ""
        // A source without an extension gets no trailing dot in the destination name.
        val dest = newArchivePath(src.nameWithoutExtension, if (src.extension.isNotEmpty()) ".${src.extension}" else "")
        return try {
            // copyTo does not overwrite; if the destination already exists it throws, and the
            // catch returns "" without registering anything.
            src.copyTo(File(dest))
            addArchive(dest, imported = true, decrypted = decrypted)
            dest
        } catch (e: Exception) {
            ""
        }
    }

    // --- persistence ---

    fun load() {
        if (!storeFile.exists()) return
        // An unreadable or malformed store returns before items.clear(), so the in-memory list is
        // left as it was.
        val arr = try { JSONArray(storeFile.readText()) } catch (e: Exception) { return }
        items.clear()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id", ""); val type = o.optInt("type", TYPE_ARCHIVE)
            // Only entries with a non-empty id and the archive type are loaded; any other entry is
            // dropped and disappears from library.json on the next save.
            if (id.isEmpty() || type != TYPE_ARCHIVE) continue
            items.add(LibraryItem(
                id = id, type = type, name = o.optString("name", ""),
                path = toAbsolute(o.optString("path", "")), sizeBytes = o.optLong("sizeBytes", 0L),
                added = o.optLong("added", System.currentTimeMillis()),
                archiveId = o.optString("archiveId", ""),
                extractionPath = toAbsolute(o.optString("extractionPath", "")),
                imported = o.optBoolean("imported", false),
                password = o.optString("password", ""),
                decrypted = o.optBoolean("decrypted", false),
            ))
        }
        // Self-heal: a listed archive whose extraction folder exists is marked decrypted.
        var healed = false
        for (i in items.indices) {
            val item = items[i]
            if (!item.decrypted && item.extractionPath.isNotEmpty() && File(item.extractionPath).exists()) {
                items[i] = item.copy(decrypted = true); healed = true
            }
        }
        if (healed) save()
        // refresh runs after healing, so entries whose file is gone are removed and sizes are
        // recomputed against the current disk state.
        refresh()
    }

    fun save() {
        val arr = JSONArray()
        for (item in items) {
            arr.put(JSONObject().apply {
                put("id", item.id); put("type", item.type); put("name", item.name)
                put("path", toRelative(item.path)); put("sizeBytes", item.sizeBytes); put("added", item.added)
                put("archiveId", item.archiveId)
                // An empty extraction path is written as "" so that toAbsolute maps it back to ""
                // rather than to filesDir itself.
                put("extractionPath", if (item.extractionPath.isEmpty()) "" else toRelative(item.extractionPath))
                put("imported", item.imported)
                put("password", item.password)
                put("decrypted", item.decrypted)
            })
        }
        // A failed write is ignored, so the in-memory list can differ from library.json until the
        // next successful save.
        try { storeFile.writeText(arr.toString()) } catch (e: Exception) { /* best-effort */ }
    }

    /** Drops entries whose files no longer exist; recomputes stale sizes. */
    fun refresh() {
        var changed = false
        // The loop runs in reverse so that removeAt does not shift the indices still to be
        // visited.
        for (i in items.indices.reversed()) {
            val item = items[i]
            // The existence check applies only to the item's own path; a missing extraction folder
            // does not remove the item.
            if (!File(item.path).exists()) { items.removeAt(i); changed = true; continue }
            val size = computeSize(item.path, item.type)
            if (size != item.sizeBytes) { items[i] = item.copy(sizeBytes = size); changed = true }
        }
        if (changed) save()
    }

    /**
     * Normalizes a stored path to be relative to this app's private data dir. Paths outside the
     * data dir are kept absolute.
     */
    private fun toRelative(absolute: String): String {
        val base = filesDir.absolutePath
        // The trailing slash in the prefix keeps a sibling directory such as "files2" from
        // matching; filesDir itself is kept absolute. For example, with base "/data/x/files",
        // "/data/x/files/a.zip" is stored as "a.zip".
        return if (absolute.startsWith("$base/")) absolute.substring(base.length + 1) else absolute
    }

    /** Inverse of [toRelative] for this build's data dir. Absolute paths pass through unchanged. */
    private fun toAbsolute(stored: String): String {
        if (stored.isEmpty()) return stored
        // A relative path is resolved against the current filesDir, so entries under the data dir
        // still resolve if that directory's absolute location changes.
        return if (stored.startsWith("/")) stored else "${filesDir.absolutePath}/$stored"
    }

    private fun computeSize(path: String, type: Int): Long {
        val f = File(path)
        // An archive whose path is not a regular file has size 0; other types sum every file
        // beneath the path.
        if (type == TYPE_ARCHIVE) return if (f.isFile) f.length() else 0L
        var total = 0L
        for (file in f.walkTopDown()) if (file.isFile) total += file.length()
        return total
    }

    companion object {
        const val TYPE_ARCHIVE = 0
        const val TYPE_EXTRACTION = 1

        fun formatSize(bytes: Long): String {
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            var v = bytes.toDouble(); var u = 0
            // The loop stops at TB, so larger values are still shown in TB. For example, 1536
            // bytes shows as "1.5 KB" and 1023 bytes as "1023 B".
            while (v >= 1024 && u < units.size - 1) { v /= 1024; u++ }
            // Locale.US makes the decimal separator always a period.
            return if (u == 0) "${v.toLong()} ${units[u]}" else "%.1f %s".format(Locale.US, v, units[u])
        }

        fun formatDate(epochMillis: Long): String =
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(epochMillis))
    }
}
