/*
 * Builds the app's single composable shell. It draws the screen at the top of the AppState back
 * stack, at most one modal Sheet over it, and local action sheets, dialogs and a dimming progress
 * overlay above that. User actions go from screen and sheet callbacks into local functions. These
 * launch coroutines on the main dispatcher, run the native Spk calls on the IO dispatcher through
 * a wrapper that raises the overlay, and write results back into the library, the sheet and
 * toasts. Native progress reaches the UI by posting each callback back to the main dispatcher, and
 * files leave the app as FileProvider content URIs handed to a system chooser.
 */
package com.pelbevex.safepacker

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.pelbevex.safepacker.core.Spk
import com.pelbevex.safepacker.data.LibraryItem
import com.pelbevex.safepacker.ui.FolderBrowserScreen
import com.pelbevex.safepacker.ui.LicensesScreen
import com.pelbevex.safepacker.ui.PasswordsScreen
import com.pelbevex.safepacker.ui.SettingsScreen
import com.pelbevex.safepacker.ui.Str
import com.pelbevex.safepacker.ui.VaultScreen
import com.pelbevex.safepacker.ui.components.FileRow
import com.pelbevex.safepacker.ui.sheets.AddPasswordSheet
import com.pelbevex.safepacker.ui.sheets.PackSheet
import com.pelbevex.safepacker.ui.sheets.UnlockSheet
import com.pelbevex.safepacker.ui.theme.SafePackerTheme
import com.pelbevex.safepacker.ui.theme.SpkTheme
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Pack while routing progress to the UI state on the main dispatcher. */
internal suspend fun packWithProgress(
    paths: List<String>,
    dest: String,
    kind: Int,
    password: String,
    scope: CoroutineScope,
    state: AppState,
): Int = Spk.packAs(paths, dest, kind, password, object : Spk.Progress {
    // Runs on whatever thread the native worker reports from, which is an IO thread inside
    // working. Each update is therefore posted to the main dispatcher as its own coroutine rather
    // than written to state directly.
    override fun onProgress(fraction: Double) {
        scope.launch(Dispatchers.Main) { setPackProgress(state, fraction) }
    }
})

/**
 * The whole app: the screen on top of the back stack, the open sheet, and the jobs that join
 * them to the library, the passwords and the native core.
 */
@Composable
fun SafePackerApp(incomingUri: Uri?, onIncomingConsumed: () -> Unit) {
    val context = LocalContext.current
    val state = rememberAppState(context)
    val scope = rememberCoroutineScope()
    // These three flags belong to this composable alone. chooseSource shows the new-package source
    // picker, actionsFor the long-press actions of one archive, and exportFor its export choices;
    // a non-null item opens the matching sheet.
    var chooseSource by remember { mutableStateOf(false) }
    var actionsFor by remember { mutableStateOf<LibraryItem?>(null) }
    var exportFor by remember { mutableStateOf<LibraryItem?>(null) }

    // Each picker's result is handled in a coroutine on the main dispatcher, with the task
    // function receiving the list the picker returned.
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        scope.launch(Dispatchers.Main) { pickFilesTask(context, state, uris) }
    }
    val pickPhotos = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        scope.launch(Dispatchers.Main) { pickPhotosTask(context, state, uris) }
    }
    // OpenDocument yields null when the user backs out, and nothing is imported then.
    val pickArchive = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch(Dispatchers.Main) { importPickedArchive(state, context, uri) }
    }

    // Runs the core off the main thread with the progress overlay shown.
    suspend fun <T> working(block: suspend () -> T): T {
        // The overlay is raised before switching to IO so it shows while the block runs; the
        // block's result is returned on the caller's dispatcher.
        state.progress = ProgressState(running = true)
        return withContext(Dispatchers.IO) { block() }.also { state.progress = ProgressState() }
    }

    fun pack(sheet: Sheet.Pack, password: String, kind: Int, ext: String) = scope.launch(Dispatchers.Main) {
        // Example: packing "photo.jpg" and "notes.txt" asks the library for a new path built from
        // "photo", the first selected name without its extension, plus the ext chosen in the
        // sheet.
        val dest = state.library.newArchivePath(File(sheet.names.first()).nameWithoutExtension, ext)
        // The whole selection goes to the native core with the chosen format kind and password,
        // and the returned code decides between keeping the archive and cleaning up.
        val res = working { packWithProgress(sheet.paths, dest, kind, password, scope, state) }
        if (res.isOk()) {
            // The password is handed to the library with the new entry; the unlock sheet later
            // prefills item.password and the long-press action copies it.
            state.library.addArchive(dest, password = password)
            state.toast(Str.packageCreated)
            state.closeSheet()
            // Pack inputs are cleaned only after success or on dismissing the sheet, so a failed
            // attempt can be retried on the same selection.
            cleanPackInputs(sheet.paths, context)
        } else {
            // The sheet stays open for another try.
            File(dest).delete()
            // Only ERR_UNSUPPORTED gets a toast here; other failure codes just delete the partial
            // file and leave the sheet open.
            if (res == Spk.ERR_UNSUPPORTED) state.toast(Str.unsupported)
        }
    }

    fun extract(item: LibraryItem, password: String?) = scope.launch(Dispatchers.Main) {
        // The extraction folder is named from the archive's base name. The core then fills it
        // using the given password, which is null when openArchive found no password was needed.
        val dir = state.library.newExtractionDir(baseNameForArchive(item.path))
        val res = working { extractTask(item.path, dir, password, scope, state) }
        if (res.isOk()) {
            // Recording the folder makes later opens of this archive go straight to the browser
            // through extractionForArchive instead of extracting again.
            state.library.setExtraction(item.id, dir)
            state.library.setDecrypted(item.id, true)
            // A null password is stored as an empty string.
            state.library.setPassword(item.id, password.orEmpty())
            state.closeSheet()
            state.toast(Str.extracted)
            state.push(Screen.FolderBrowser(dir))
        } else {
            // A failed run removes the folder together with anything partly written into it.
            File(dir).deleteRecursively()
            // A wrong password keeps (or opens) the unlock sheet with its error.
            if (res.isBadPassword() || state.sheet is Sheet.Unlock) {
                state.sheet = Sheet.Unlock(item.id, item.path, item.name)
                state.unlockError = Str.wrongPassword
            } else state.toast(Str.wrongPassword)
        }
    }

    // Reopening comes first: an archive with a recorded extraction is browsed without calling the
    // core. After that, unsupported archives get a toast, password-protected ones open the unlock
    // sheet with a cleared error, and the rest are extracted at once with no password.
    fun openArchive(item: LibraryItem) {
        val extraction = state.library.extractionForArchive(item.id)
        when {
            extraction.isNotEmpty() -> state.push(Screen.FolderBrowser(extraction))
            !Spk.archiveSupported(item.path) -> state.toast(Str.unsupported)
            Spk.needsPassword(item.path) -> {
                state.unlockError = ""
                state.sheet = Sheet.Unlock(item.id, item.path, item.name)
            }
            else -> extract(item, null)
        }
    }

    // Jobs come back to the main thread after their work, for their toasts and state.
    LaunchedEffect(incomingUri) { withContext(Dispatchers.Main) { importIncomingUri(incomingUri, state, onIncomingConsumed, context) } }
    // Keyed on Unit, so the update check runs once when this composable enters composition.
    LaunchedEffect(Unit) { autoCheckUpdate(state, context) }
    // Keyed on the top screen, so the vault library is refreshed each time it changes, and again
    // on every resume below.
    LaunchedEffect(state.current) { refreshVaultLibrary(state) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { scope.launch(Dispatchers.Main) { refreshVaultLibrary(state) } }
    // Enabled only with more than one entry, so at the bottom of the stack back falls through to
    // the system.
    BackHandler(enabled = state.backStack.size > 1) { state.pop() }

    SafePackerTheme {
        // Exactly one screen is drawn, chosen by the top of the back stack; a FolderBrowser entry
        // carries the folder it is rooted at.
        when (val screen = state.current) {
            // Import lets the user pick any file type, and a long press opens the action sheet for
            // that archive.
            Screen.Vault -> VaultScreen(
                state,
                onImport = { pickArchive.launch(arrayOf("*/*")) },
                onNewPackage = { chooseSource = true },
                onOpenArchive = ::openArchive,
                onShareArchive = { shareFiles(context, listOf(File(it.path))) },
                onLongPressArchive = { actionsFor = it },
            )
            Screen.Passwords -> PasswordsScreen(state)
            Screen.Settings -> SettingsScreen(state)
            Screen.Licenses -> LicensesScreen(state)
            is Screen.FolderBrowser -> FolderBrowserScreen(
                state, screen.rootPath,
                onShareFile = { shareFiles(context, listOf(File(it))) },
                onOpenFile = { openFile(context, File(it)) },
            )
        }

        // The AppState sheet is drawn over the screen, and Sheet.None draws nothing. Dismissing
        // the pack sheet also cleans the picked inputs.
        when (val sheet = state.sheet) {
            is Sheet.Pack -> PackSheet(
                selectedCount = sheet.paths.size,
                savedPasswords = state.passwords.entries,
                onConfirm = { password, kind, ext -> pack(sheet, password, kind, ext) },
                onDismiss = { state.closeSheet(); cleanPackInputs(sheet.paths, context) },
                onCopyToClipboard = { state.copyToClipboard(it); state.toast(Str.randomCopied) },
            )
            is Sheet.Unlock -> {
                // The archive is looked up by id on each recomposition. If it is gone from the
                // library, the sheet shows with no prefill and confirming does nothing.
                val item = state.library.items.firstOrNull { it.id == sheet.archiveId }
                UnlockSheet(
                    archiveName = sheet.archiveName,
                    prefillPassword = item?.password.orEmpty(),
                    savedPasswords = state.passwords.entries,
                    errorText = state.unlockError,
                    onConfirm = { password -> item?.let { extract(it, password) } },
                    onDismiss = { state.closeSheet() },
                    onClearError = { state.unlockError = "" },
                )
            }
            Sheet.AddPassword -> AddPasswordSheet(
                onSave = { name, password -> state.passwords.addPassword(name, password); state.closeSheet() },
                onDismiss = { state.closeSheet() },
            )
            Sheet.None -> Unit
        }

        // Each row clears chooseSource before launching its picker, so this sheet is gone when the
        // picker returns.
        if (chooseSource) ActionSheet(Str.newPackage, { chooseSource = false }) {
            ActionRow(Str.addFromFiles, Icons.Default.Description) {
                chooseSource = false; pickFiles.launch(arrayOf("*/*"))
            }
            ActionRow(Str.addFromPhotos, Icons.Default.Photo) {
                chooseSource = false
                // ImageAndVideo limits the photo picker to images and videos.
                pickPhotos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            }
        }
        actionsFor?.let { item ->
            ActionSheet(item.name, { actionsFor = null }) {
                // Export closes this sheet and opens the export sheet for the same item in one
                // step.
                ActionRow(Str.exportItem, Icons.Default.IosShare) { actionsFor = null; exportFor = item }
                ActionRow(Str.password, Icons.Default.ContentCopy) {
                    actionsFor = null
                    // An empty stored password counts as none saved, so nothing is copied.
                    if (item.password.isEmpty()) state.toast(Str.noPasswordSaved)
                    else { state.copyToClipboard(item.password); state.toast(Str.passwordCopied) }
                }
            }
        }
        exportFor?.let { item ->
            ActionSheet(Str.exportTitle, { exportFor = null }) {
                ActionRow(Str.encSpk, Icons.Default.Lock, Str.safeCloud) {
                    // The encrypted option shares the archive file itself.
                    exportFor = null; shareFiles(context, listOf(File(item.path)))
                }
                val extraction = state.library.extractionForArchive(item.id)
                // This option appears only when an extraction is recorded. It walks the folder
                // top-down and shares every regular file under it as one flat list, so subfolder
                // structure is not carried along.
                if (extraction.isNotEmpty()) ActionRow(Str.decFolder, Icons.Default.Folder, Str.plaintextCloud) {
                    exportFor = null
                    shareFiles(context, File(extraction).walkTopDown().filter { it.isFile }.toList())
                }
                ActionRow(Str.cancel, Icons.Default.Close) { exportFor = null }
            }
        }

        // deleteConfirm holds an id and a display name; confirming removes the archive from the
        // library and from disk.
        state.deleteConfirm?.let { (id, name) ->
            ConfirmDelete(name, { state.deleteConfirm = null }) { state.library.remove(id, deleteFromDisk = true) }
        }
        // deletePasswordConfirm holds a list index and a display name.
        state.deletePasswordConfirm?.let { (index, name) ->
            ConfirmDelete(name, { state.deletePasswordConfirm = null }) { state.passwords.removePassword(index) }
        }
        val update = state.pendingUpdate
        // The update prompt is hidden while a download is running, so accepting it swaps the
        // dialog for the download overlay.
        if (update != null && state.updateDownload == null) AlertDialog(
            onDismissRequest = { state.pendingUpdate = null },
            title = { Text(Str.updateFound(update.version)) },
            confirmButton = { TextButton({ scope.launch(Dispatchers.Main) { downloadUpdate(state, context, update, scope) } }) { Text(Str.updateNow) } },
            dismissButton = { TextButton({ state.pendingUpdate = null }) { Text(Str.later) } },
        )

        val download = state.updateDownload
        // A running core job's overlay takes precedence over the download's, so at most one
        // overlay is shown.
        if (state.progress.running) Working(Str.working, state.progress.fraction)
        else if (download != null) Working(Str.downloadingUpdate, download)
    }
}

/**
 * Confirm runs onDelete before onClose, so the delete happens before the pending confirmation is
 * cleared.
 */
@Composable
private fun ConfirmDelete(name: String, onClose: () -> Unit, onDelete: () -> Unit) = AlertDialog(
    onDismissRequest = onClose,
    title = { Text(Str.deleteQ) },
    text = { Text(Str.confirmDelete(name)) },
    confirmButton = { TextButton({ onDelete(); onClose() }) { Text(Str.del, color = SpkTheme.colors.danger) } },
    dismissButton = { TextButton(onClose) { Text(Str.cancel) } },
)

/** A titled bottom sheet of action rows. */
@Composable
private fun ActionSheet(title: String, onDismiss: () -> Unit, rows: @Composable () -> Unit) {
    // skipPartiallyExpanded opens the sheet fully expanded in one step.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = SpkTheme.colors.card,
    ) {
        Text(
            title, color = SpkTheme.colors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, modifier = Modifier.padding(horizontal = SpkTheme.metrics.margin),
        )
        Column(Modifier.padding(bottom = SpkTheme.metrics.gap)) { rows() }
    }
}

/**
 * Action rows reuse the file row layout with the chevron hidden, and the subtitle defaults to
 * empty.
 */
@Composable
private fun ActionRow(title: String, icon: ImageVector, subtitle: String = "", onClick: () -> Unit) =
    FileRow(title = title, subtitle = subtitle, icon = icon, showChevron = false, onClick = onClick)

/** Dims the screen with the running job's label and progress; -1 or less is indeterminate. */
@Composable
private fun Working(label: String, fraction: Float) {
    // The dimming box fills the screen and has its own empty pointer handler, which makes it the
    // touch target over the content below.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).pointerInput(Unit) {},
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.background(SpkTheme.colors.card, RoundedCornerShape(SpkTheme.metrics.radiusCard)).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(SpkTheme.metrics.gap),
        ) {
            Text(label, color = SpkTheme.colors.text, fontSize = SpkTheme.type.body)
            // Any negative fraction shows an indeterminate bar; otherwise the determinate bar
            // reads fraction through a lambda.
            if (fraction < 0f) LinearProgressIndicator(Modifier.width(200.dp))
            else LinearProgressIndicator({ fraction }, Modifier.width(200.dp))
        }
    }
}

/**
 * The authority is the package name plus ".fileprovider", which must match a FileProvider the app
 * declares. getUriForFile throws IllegalArgumentException for a file outside that provider's
 * configured paths.
 */
private fun uriFor(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)

/**
 * The extension is lowercased before the lookup, so "IMG.JPG" resolves like "img.jpg". A file with
 * no extension or an unknown one falls back to application/octet-stream.
 */
private fun mimeOf(file: File): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"

/** Shares files with another app: ACTION_SEND for one, ACTION_SEND_MULTIPLE for several. */
private fun shareFiles(context: Context, files: List<File>) {
    // An empty list starts nothing.
    if (files.isEmpty()) return
    val intent = if (files.size == 1) {
        Intent(Intent.ACTION_SEND).setType(mimeOf(files[0])).putExtra(Intent.EXTRA_STREAM, uriFor(context, files[0]))
    } else {
        // Several files may differ in type, so a multi-file share uses the wildcard type.
        Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.map { uriFor(context, it) }))
    }
    // Without the read-grant flag the receiving app could not open the content URIs.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(intent, Str.share))
}

/** Opens a file in another app, chosen by the user. */
private fun openFile(context: Context, file: File) {
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uriFor(context, file), mimeOf(file))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The chooser lets the user pick the viewing app each time.
    context.startActivity(Intent.createChooser(intent, Str.openIn))
}
