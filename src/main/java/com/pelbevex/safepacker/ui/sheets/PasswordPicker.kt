/*
 * Shows a modal bottom sheet listing saved password entries and hands the chosen entry's password
 * string back to the caller. PasswordPicker builds the sheet, a title and a lazily scrolled list
 * with one PickerRow per entry, and passes every row the same onPicked callback. Picking a row
 * does not call onDismiss, so the caller decides whether to close the sheet; onDismiss runs only
 * when the sheet itself asks to be dismissed.
 */
package com.pelbevex.safepacker.ui.sheets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.safepacker.data.PasswordEntry
import com.pelbevex.safepacker.ui.Str
import com.pelbevex.safepacker.ui.theme.SpkTheme

/** Compact bottom sheet listing saved passwords. Tapping a row passes that
 * password to [onPicked]. Rows are 60dp high with a lock icon and a separator. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PasswordPicker(entries: List<PasswordEntry>, onPicked: (String) -> Unit, onDismiss: () -> Unit) {
    val colors = SpkTheme.colors
    val metrics = SpkTheme.metrics

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.card,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        Text(
            Str.useSaved,
            color = colors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = metrics.margin, bottom = 8.dp),
        )
        // Padding comes after the 420dp cap, so the rows get at most 392dp and a longer list
        // scrolls inside the sheet.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp).padding(bottom = 28.dp)) {
            // No key is given, so rows are tracked by position; an empty list shows only the
            // title.
            items(entries) { entry -> PickerRow(entry = entry, onPicked = onPicked) }
        }
    }
}

@Composable
private fun PickerRow(entry: PasswordEntry, onPicked: (String) -> Unit) {
    val colors = SpkTheme.colors
    val metrics = SpkTheme.metrics
    // The remembered source is shared by clickable and the pressed state. With indication set to
    // null there is no ripple, so the fill colour is the only press feedback.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()

    // The Box stacks the row content and the separator, which is pinned to the bottom of the fixed
    // 60dp height.
    Box(
        Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(if (pressed) colors.fill else Color.Transparent)
            .clickable(source, indication = null) { onPicked(entry.password) }
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = metrics.margin), verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative, so it has no content description and the name text carries
            // the meaning.
            Icon(Icons.Default.Lock, contentDescription = null, tint = colors.accent, modifier = Modifier.size(24.dp))
            // The 24dp icon plus this 14dp padding makes the 38dp the separator adds to the
            // margin. The single-line ellipsis keeps long names inside the row.
            Text(
                entry.name,
                color = colors.text, fontSize = SpkTheme.type.row, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 14.dp),
            )
        }
        // Separator inset to the text column.
        Box(
            Modifier.align(Alignment.BottomStart)
                .padding(start = metrics.margin + 38.dp)
                .fillMaxWidth()
                .height(1.dp)
                .background(colors.separator)
        )
    }
}
