/*
 * Collects a name and a password typed twice in a modal bottom sheet, and passes them to onSave
 * only after the checks run on the Save click succeed. The three field values and an error message
 * live in state remembered inside the sheet. Each edit clears the error, and the Save click checks
 * the fields in order and shows the first failing message. Dismissing the sheet calls onDismiss
 * without saving.
 */
package com.pelbevex.safepacker.ui.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetDefaults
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.safepacker.ui.Str
import com.pelbevex.safepacker.ui.components.PrimaryButton
import com.pelbevex.safepacker.ui.components.SpkTextField
import com.pelbevex.safepacker.ui.theme.SpkTheme

// Modal sheet: register a new entry = name + password (+ confirmation). Required fields gated.
@Composable fun AddPasswordSheet(onSave:(name:String,password:String)->Unit, onDismiss:()->Unit) {
    val c = SpkTheme.colors; val m = SpkTheme.metrics
    // skipPartiallyExpanded = true makes the sheet open to full height instead of first stopping
    // at a half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // An empty string means there is no error, and the message Text below is drawn only when this
    // is non-empty.
    var error by remember { mutableStateOf("") }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = c.card, dragHandle = { BottomSheetDefaults.DragHandle() }) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = m.gap), verticalArrangement = Arrangement.spacedBy(m.gap), horizontalAlignment = Alignment.Start) {
            Text(Str.addPassword, color = c.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = m.margin))
            // Clearing error on each keystroke hides a stale message as soon as the user changes
            // any field.
            SpkTextField(value = name, onValueChange = { name = it; error = "" }, label = Str.pwdName,
                modifier = Modifier.fillMaxWidth().padding(horizontal = m.margin), height = 50.dp)
            SpkTextField(value = password, onValueChange = { password = it; error = "" }, label = Str.password,
                secure = true, modifier = Modifier.fillMaxWidth().padding(horizontal = m.margin), height = 50.dp)
            SpkTextField(value = confirm, onValueChange = { confirm = it; error = "" }, label = Str.confirmPwd,
                secure = true, modifier = Modifier.fillMaxWidth().padding(horizontal = m.margin), height = 50.dp)
            if (error.isNotEmpty()) Text(error, color = c.danger, fontSize = SpkTheme.type.sub, modifier = Modifier.padding(horizontal = m.margin))
            PrimaryButton(Str.save, modifier = Modifier.padding(horizontal = m.margin), onClick = {
                when {
                    // The branches run top to bottom, so only the first failure is reported. A
                    // name made only of spaces, such as "  ", trims to empty and fails here.
                    name.trim().isEmpty() -> error = Str.nameRequired
                    // The password is not trimmed, so a password made only of spaces passes this
                    // check.
                    password.isEmpty() -> error = Str.pwdRequired
                    // The confirmation must match exactly, so "abc" against "abc " is a mismatch.
                    // On success the name is passed trimmed and the password unchanged.
                    password != confirm -> error = Str.pwdMismatch
                    else -> onSave(name.trim(), password)
                }
            })
        }
    }
}
