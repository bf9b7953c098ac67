/*
 * Shows a modal bottom sheet that asks for the password of the named archive and hands the entered
 * text to onConfirm. The sheet keeps three pieces of local state: the typed password, whether it
 * is shown in plain text, and whether the saved-password picker is open. Typing updates the
 * password and calls onClearError, so the caller can drop its errorText. Choosing a saved entry
 * writes it into the same field. The caller owns the error message and decides what happens after
 * onConfirm or onDismiss.
 */
package com.pelbevex.safepacker.ui.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.safepacker.data.PasswordEntry
import com.pelbevex.safepacker.ui.Str
import com.pelbevex.safepacker.ui.components.PillButton
import com.pelbevex.safepacker.ui.components.PrimaryButton
import com.pelbevex.safepacker.ui.components.SheetIconButton
import com.pelbevex.safepacker.ui.components.SpkTextField
import com.pelbevex.safepacker.ui.theme.SpkTheme

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UnlockSheet(
    archiveName: String,
    prefillPassword: String,
    savedPasswords: List<PasswordEntry>,
    errorText: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    onClearError: () -> Unit,
) {
    val c = SpkTheme.colors; val m = SpkTheme.metrics
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping half-open.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // prefillPassword is read only on first composition because remember has no key, so later
    // changes to the parameter do not overwrite what the user has typed.
    var password by remember { mutableStateOf(prefillPassword) }
    // Starts false, so the password is masked until the eye button is pressed.
    var reveal by remember { mutableStateOf(false) }
    var showPicker by remember { mutableStateOf(false) }

    ModalBottomSheet(
        onDismissRequest = onDismiss, sheetState = sheet, containerColor = c.card,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(m.gap),
            modifier = Modifier.fillMaxWidth().padding(bottom = m.gap),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(m.gapS),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(horizontal = m.margin),
            ) {
                Icon(Icons.Default.Lock, null, Modifier.size(26.dp), tint = c.accent)
                // weight(1f) gives the name all the width left after the 26 dp icon, and a long
                // name is cut to one line with an ellipsis.
                Text(
                    archiveName, color = c.text, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(m.gapS),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(horizontal = m.margin),
            ) {
                SpkTextField(
                    value = password,
                    onValueChange = { password = it; onClearError() },
                    label = Str.password,
                    modifier = Modifier.weight(1f),
                    secure = !reveal,
                )
                SheetIconButton(
                    icon = if (reveal) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    onClick = { reveal = !reveal },
                )
            }

            // The button appears only when saved entries exist, so the picker cannot be opened on
            // an empty list.
            if (savedPasswords.isNotEmpty()) {
                PillButton(
                    text = Str.useSaved, icon = Icons.Default.Lock,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = m.margin),
                    onClick = { showPicker = true },
                )
            }

            // An empty errorText means no error, so the red line takes no space in the column.
            if (errorText.isNotEmpty()) {
                Text(errorText, color = c.danger, fontSize = SpkTheme.type.sub, modifier = Modifier.padding(horizontal = m.margin))
            }

            PrimaryButton(
                text = Str.unlockExtract, icon = Icons.Default.Lock,
                enabled = password.isNotEmpty(),
                modifier = Modifier.padding(horizontal = m.margin),
                onClick = { onConfirm(password) },
            )
        }
    }

    // The picker is composed after the sheet rather than inside it. Picking an entry replaces the
    // whole field text and closes the picker, but unlike typing it does not call onClearError.
    if (showPicker) {
        PasswordPicker(
            entries = savedPasswords,
            onPicked = { password = it; showPicker = false },
            onDismiss = { showPicker = false },
        )
    }
}
