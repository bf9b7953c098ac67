/*
 * Keeps the app-wide UI state as Compose snapshot state, so changes trigger recomposition: the
 * screen back stack, the open sheet, unlock errors, progress, update status and pending delete
 * confirmations. It also gives toast and clipboard helpers. rememberAppState builds one AppState
 * per composition after loading Library and Passwords. Screens call push and pop, and the last
 * stack entry is the current screen. Small helpers strip archive extensions and test native result
 * codes against Spk constants.
 */
package com.pelbevex.safepacker

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelbevex.safepacker.core.Spk
import com.pelbevex.safepacker.data.Library
import com.pelbevex.safepacker.data.Passwords
import com.pelbevex.safepacker.update.UpdateInfo
import java.io.File

/**
 * UI and navigation state for the whole app, backed by Compose snapshot state
 * so the Compose tree recomposes when it changes.
 */
class AppState(
    val context: Context,
    val library: Library,
    val passwords: Passwords,
) {
    // ---- navigation ----
    val backStack = mutableStateListOf<Screen>(Screen.Vault)
    /**
     * last() throws on an empty list, but pop always leaves at least one entry.
     */
    val current: Screen get() = backStack.last()
    fun push(screen: Screen) { backStack.add(screen) }
    fun pop(): Boolean {
        // With one screen left, nothing is removed and false is returned. For example, [Vault]
        // stays as it is, while [Vault, X] becomes [Vault] and returns true.
        if (backStack.size <= 1) return false
        backStack.removeAt(backStack.size - 1); return true
    }

    // ---- sheets ----
    var sheet by mutableStateOf<Sheet>(Sheet.None)
    fun closeSheet() { sheet = Sheet.None }

    // ---- transient UI ----
    var unlockError by mutableStateOf("")
    var progress by mutableStateOf(ProgressState())
    var pendingUpdate by mutableStateOf<UpdateInfo?>(null)
    var updateDownload by mutableStateOf<Float?>(null)
    /**
     * This is a plain field, not snapshot state, so setting it never causes recomposition.
     */
    var didAutoCheckUpdate = false

    // ---- delete confirms ----
    var deleteConfirm by mutableStateOf<Pair<String, String>?>(null)
    var deletePasswordConfirm by mutableStateOf<Pair<Int, String>?>(null)

    // ---- helpers ----
    fun toast(msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    fun copyToClipboard(text: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is "password". Only the text argument becomes the clip content.
        cm.setPrimaryClip(ClipData.newPlainText("password", text))
    }
}

@Composable
fun rememberAppState(context: Context): AppState {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Library and passwords are loaded once and kept for the lifetime of the composition.
    return remember {
        // Both loads run at once on the first composition and are not repeated on recomposition.
        val library = Library(context).also { it.load() }
        val passwords = Passwords(context).also { it.load() }
        // Holding the application context means the state keeps no Activity reference.
        AppState(context.applicationContext, library, passwords)
    }
}

/** "MyArchive.spk" -> "MyArchive". */
fun baseNameForArchive(path: String): String =
    File(path).name.replace(Regex("\\.(spk|zip|rar)$", RegexOption.IGNORE_CASE), "")

/**
 * These compare an Int result code with Spk constants. Any value other than OK or ERR_BAD_PASSWORD
 * makes both functions return false.
 */
fun Int.isOk() = this == Spk.OK
fun Int.isBadPassword() = this == Spk.ERR_BAD_PASSWORD
