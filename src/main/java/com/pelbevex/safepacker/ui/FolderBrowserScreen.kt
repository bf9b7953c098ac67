/*
 * Shows one folder's contents at a time, starting at a root path, and lets the user open
 * subfolders or pass files to the host's callbacks. The current folder is kept in remembered
 * state. Changing it makes the directory listing be read again. The system back gesture and the
 * nav bar's back button both call the same up-navigation routine, which pops the app state once
 * the root is reached. A fixed warning banner sits between the nav bar and the list.
 */
package com.pelbevex.safepacker.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelbevex.safepacker.AppState
import com.pelbevex.safepacker.ui.components.CircleButton
import com.pelbevex.safepacker.ui.components.FileRow
import com.pelbevex.safepacker.ui.components.NavBar
import com.pelbevex.safepacker.ui.components.folderRowIcon
import com.pelbevex.safepacker.ui.theme.SpkTheme

import java.io.File

/**
 * Browses the folder tree under [rootPath]. Back moves up one folder until the
 * root is reached, then pops the screen; the host supplies the share/open callbacks.
 */
@Composable
fun FolderBrowserScreen(
    state: AppState,
    rootPath: String,
    onShareFile: (String) -> Unit,
    onOpenFile: (String) -> Unit,
) {
    val c = SpkTheme.colors
    // Set only to a child's absolutePath or trimmed at its last '/', so it stays a slash-separated
    // path under the root.
    var folderPath by remember { mutableStateOf(rootPath) }

    fun goUp() {
        // The stop test compares strings, so rootPath must be written the same way absolutePath
        // writes it. For example, with root "/a/b", back at "/a/b/c" moves to "/a/b" and the next
        // back pops the screen.
        if (folderPath == rootPath || rootPath.isEmpty()) state.pop()
        else folderPath = folderPath.substringBeforeLast('/')
    }
    // Handles system back on this screen, so each back press moves up one folder before the screen
    // is popped.
    BackHandler { goUp() }

    // Folders first, then case-insensitive by name
    val files = remember(folderPath) {
        // listFiles returns null for a path that is missing or can't be read, and orEmpty turns
        // that into an empty list. Keying on folderPath means the disk is read again only when the
        // folder changes.
        File(folderPath).listFiles()
            ?.sortedWith(compareByDescending<File> { it.isDirectory }.thenBy { it.name.lowercase() })
            .orEmpty()
    }
    val folderName = if (folderPath.isEmpty()) "" else File(folderPath).name

    Box(Modifier.fillMaxSize().background(c.bg)) {
        Column(Modifier.fillMaxSize()) {
            NavBar(
                title = folderName,
                leading = { CircleButton(Icons.Default.ChevronLeft, "Back", ::goUp) },
            )
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(38.dp)
                    .background(c.danger.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Security, null, tint = c.danger, modifier = Modifier.size(16.dp))
                    Text(Str.notProtected, color = c.danger, fontSize = SpkTheme.type.sub)
                }
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // Absolute paths are unique within one folder, so each row keeps its identity
                // across recompositions.
                items(files, key = { it.absolutePath }) { f ->
                    val isDir = f.isDirectory
                    FileRow(
                        title = f.name,
                        icon = folderRowIcon(isDir),
                        badge = if (isDir) null else f.extension.lowercase(),
                        iconColor = c.folderTint,
                        showChevron = isDir,
                        shareable = !isDir,
                        onClick = { if (isDir) folderPath = f.absolutePath else onOpenFile(f.absolutePath) },
                        onShare = { onShareFile(f.absolutePath) },
                    )
                }
            }
        }
    }
}
