/*
 * Shows a modal bottom sheet where the user picks an archive format and an optional password, then
 * packs the selected items. The format list is filtered through Spk.canCompress. The chosen chip's
 * kind decides whether the password controls or a plain-compression notice appear. The password
 * lives in local Compose state and can be typed, generated or taken from PasswordPicker. It is
 * passed to onConfirm together with the format kind and extension.
 */
package com.pelbevex.safepacker.ui.sheets

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelbevex.safepacker.core.Spk
import com.pelbevex.safepacker.data.PasswordEntry
import com.pelbevex.safepacker.ui.Str
import com.pelbevex.safepacker.ui.components.PillButton
import com.pelbevex.safepacker.ui.components.PrimaryButton
import com.pelbevex.safepacker.ui.components.SheetIconButton
import com.pelbevex.safepacker.ui.components.SpkTextField
import com.pelbevex.safepacker.ui.theme.SpkTheme

/**
 * Each entry pairs a chip label with an Spk kind constant and the extension handed to onConfirm.
 * List order sets chip order, and the first entry is the fallback when filtering leaves nothing.
 */
private val PACK_FORMATS = listOf(
    PackFormat("SafePacker .spk", Spk.KIND_SPK, ".spk"),
    PackFormat("Zip", Spk.KIND_ZIP, ".zip"),
    PackFormat("7z", Spk.KIND_7Z, ".7z"),
    PackFormat("Tar", Spk.KIND_TAR, ".tar"),
    PackFormat("Tar.gz", Spk.KIND_TARGZ, ".tar.gz"),
    PackFormat("Tar.bz2", Spk.KIND_TARBZ2, ".tar.bz2"),
    PackFormat("Tar.xz", Spk.KIND_TARXZ, ".tar.xz"),
    PackFormat("Gz", Spk.KIND_GZ, ".gz"),
)

@Composable
fun PackSheet(
    selectedCount: Int,
    savedPasswords: List<PasswordEntry>,
    onConfirm: (password: String, packFormat: Int, extension: String) -> Unit,
    onDismiss: () -> Unit,
    onCopyToClipboard: (String) -> Unit
) {
    val colors = SpkTheme.colors
    val m = SpkTheme.metrics
    val type = SpkTheme.type
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping half-way.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The text field, both generator buttons and the saved-password picker all write this same
    // value, which onConfirm reads.
    var password by remember { mutableStateOf("") }
    var show by remember { mutableStateOf(false) }
    // Controls the PasswordPicker shown after the sheet, outside the ModalBottomSheet content.
    var showPicker by remember { mutableStateOf(false) }
    // remember has no key, so the filter runs only once while the sheet stays composed. If
    // canCompress rejects every kind, the .spk entry is kept so formats is never empty and
    // formats[formatIndex] stays valid.
    val formats = remember { PACK_FORMATS.filter { Spk.canCompress(it.kind) }.let { if (it.isEmpty()) listOf(PACK_FORMATS.first()) else it } }
    // Indexes the filtered formats, not PACK_FORMATS, so index 0 is whichever format passed the
    // filter first.
    var formatIndex by remember { mutableStateOf(0) }
    val fmt = formats[formatIndex]
    val canEncrypt = Spk.canEncrypt(fmt.kind)

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = colors.card, dragHandle = { BottomSheetDefaults.DragHandle() }) {
        Column(Modifier.fillMaxWidth().padding(bottom = m.gap), verticalArrangement = Arrangement.spacedBy(m.gap)) {
            Text(Str.newPackageTitle, color = colors.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = m.margin))
            Text(Str.itemsSelected(selectedCount), color = colors.subtext, fontSize = type.sub, modifier = Modifier.padding(horizontal = m.margin))

            // Format selector
            Text(Str.t("格式", "Format"), color = colors.subtext, fontSize = type.sub, modifier = Modifier.padding(horizontal = m.margin))
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = m.margin), horizontalArrangement = Arrangement.spacedBy(m.gapS), verticalAlignment = Alignment.Top) {
                // Picking a format that cannot encrypt clears the password, so a value typed for
                // an earlier format is not sent to onConfirm with a plain format.
                formats.forEachIndexed { i, f -> FilterChip(selected = i == formatIndex, onClick = { formatIndex = i; if (!Spk.canEncrypt(f.kind)) password = "" }, label = { Text(f.label) }, colors = FilterChipDefaults.filterChipColors()) }
            }

            if (canEncrypt) {
                // For .spk the field is labelled as a required password; other encryptable formats
                // mark it optional.
                val label = if (fmt.kind == Spk.KIND_SPK) Str.password else Str.t("密码（可选）", "Password (optional)")
                Row(Modifier.fillMaxWidth().padding(horizontal = m.margin), horizontalArrangement = Arrangement.spacedBy(m.gapS), verticalAlignment = Alignment.CenterVertically) {
                    SpkTextField(password, { password = it }, label, Modifier.weight(1f), secure = !show)
                    SheetIconButton(if (show) Icons.Default.VisibilityOff else Icons.Default.Visibility) { show = !show }
                    // Generates a password, unmasks it so the user can see it, and passes it to
                    // the copy callback. The pill button below performs the same steps.
                    SheetIconButton(Icons.Default.Shuffle) { password = Spk.generatePassword(); show = true; onCopyToClipboard(password) }
                }
                Row(Modifier.fillMaxWidth().padding(horizontal = m.margin), horizontalArrangement = Arrangement.spacedBy(m.gapS), verticalAlignment = Alignment.Top) {
                    PillButton(Str.randomPassword, Icons.Default.Shuffle, Modifier.weight(1f)) { password = Spk.generatePassword(); show = true; onCopyToClipboard(password) }
                    // The saved-password pill appears only when there is something to pick.
                    if (savedPasswords.isNotEmpty()) PillButton(Str.useSaved, Icons.Default.Lock, Modifier.weight(1f)) { showPicker = true }
                }
            } else {
                Text(Str.t("该格式不支持加密（明文压缩）", "This format has no encryption (plain compression)"), color = colors.subtext, fontSize = type.sub, modifier = Modifier.padding(horizontal = m.margin))
            }

            // For example, .spk always reads Encrypt, while Zip with an empty password reads
            // Compress, because no password means plain compression.
            val btnLabel = when {
                canEncrypt && (fmt.kind == Spk.KIND_SPK || password.isNotEmpty()) -> Str.encrypt
                else -> Str.t("压缩", "Compress")
            }
            // The button is disabled only for .spk with an empty password. Every other format may
            // confirm with an empty string, meaning no encryption.
            PrimaryButton(btnLabel, Icons.Default.Lock, enabled = fmt.kind != Spk.KIND_SPK || password.isNotEmpty(), modifier = Modifier.padding(horizontal = m.margin)) { onConfirm(password, fmt.kind, fmt.ext) }
        }
    }
    // Choosing a saved entry fills the password, masks it again and closes the picker. The
    // trailing lambda closes the picker without changing the password.
    if (showPicker) PasswordPicker(savedPasswords, { password = it; show = false; showPicker = false }) { showPicker = false }
}
