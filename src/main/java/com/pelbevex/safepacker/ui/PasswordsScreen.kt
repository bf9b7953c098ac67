/*
 * Shows the saved passwords from the shared app state as a screen. A nav bar's back button pops
 * navigation and its add button sets the add-password sheet. Below it sits either an empty-state
 * message or a scrolling list of entries. Each row hides its password behind eight bullets until
 * tapped. The reveal flags live in a remembered state map, so a tap only changes that map. A long
 * press deletes nothing itself; it only sets a pending confirmation on the state.
 */
package com.pelbevex.safepacker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelbevex.safepacker.AppState
import com.pelbevex.safepacker.Sheet
import com.pelbevex.safepacker.data.PasswordEntry
import com.pelbevex.safepacker.ui.components.CircleButton
import com.pelbevex.safepacker.ui.components.FileRow
import com.pelbevex.safepacker.ui.components.NavBar
import com.pelbevex.safepacker.ui.theme.SpkTheme

// ═════════════════════════════════════════════════════════════════════════════
//  Passwords
// ═════════════════════════════════════════════════════════════════════════════
@Composable
fun PasswordsScreen(state: AppState) {
    val c = SpkTheme.colors
    val pm = state.passwords
    // Per-row "revealed" flags, keyed by the entry, so they stay with it when rows above are deleted.
    val revealed = remember { mutableStateMapOf<PasswordEntry, Boolean>() }
    Box(Modifier.fillMaxSize().background(c.bg), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            NavBar(
                title = Str.passwords,
                leading = {
                    CircleButton(
                        icon = Icons.Default.ChevronLeft,
                        contentDescription = "Back",
                        onClick = { state.pop() },
                    )
                },
                trailing = {
                    CircleButton(
                        icon = Icons.Default.Add,
                        contentDescription = "Add",
                        onClick = { state.sheet = Sheet.AddPassword },
                    )
                },
            )
            // The empty-state message shows only when the count is zero, and otherwise the list
            // shows; both take the height left under the nav bar via weight(1f).
            if (pm.count == 0) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(Str.noPasswords, color = c.subtext, fontSize = SpkTheme.type.body)
                }
            } else {
                LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // The row index is kept only so a long press can pass it on with the name.
                    itemsIndexed(pm.entries) { idx, p ->
                        val isShown = revealed[p] == true
                        // A missing key reads as null, so an entry that was never tapped counts as
                        // hidden.
                        FileRow(
                            title = p.name,
                            subtitle = if (isShown) p.password else "•".repeat(8),
                            icon = Icons.Default.Lock,
                            iconColor = c.accent,
                            badgeSelected = false,
                            showChevron = true,
                            onClick = { revealed[p] = !isShown },
                            onLongClick = { state.deletePasswordConfirm = idx to p.name },
                        )
                    }
                }
            }
        }
    }
}
