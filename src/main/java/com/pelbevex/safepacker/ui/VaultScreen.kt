/*
 * Shows the stored archives from state.library as a filterable lazy list, between a nav bar with
 * import and settings buttons and a bottom button for a new package. VaultScreen keeps the search
 * text as remembered local state and hands it to SearchPill, which reports each edit back through
 * a callback. The list is filtered again from that text on every recomposition. When the library
 * is empty, no search field is drawn and EmptyState fills the list area instead. Most row actions
 * go to the caller's callbacks, but delete only writes an (id, name) pair into
 * state.deleteConfirm.
 */
package com.pelbevex.safepacker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.KeyboardHide
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.safepacker.AppState
import com.pelbevex.safepacker.Screen
import com.pelbevex.safepacker.data.Library
import com.pelbevex.safepacker.data.LibraryItem
import com.pelbevex.safepacker.ui.components.CircleButton
import com.pelbevex.safepacker.ui.components.FileRow
import com.pelbevex.safepacker.ui.components.NavBar
import com.pelbevex.safepacker.ui.components.PrimaryButton
import com.pelbevex.safepacker.ui.theme.SpkTheme

/** Vault screen: searchable list of stored archives. */
@Composable
fun VaultScreen(
    state: AppState,
    onImport: () -> Unit,
    onNewPackage: () -> Unit,
    onOpenArchive: (LibraryItem) -> Unit,
    onShareArchive: (LibraryItem) -> Unit,
    onLongPressArchive: (LibraryItem) -> Unit,
) {
    val cc = SpkTheme.colors
    val m = SpkTheme.metrics
    // The query survives recomposition through remember but starts empty again whenever this
    // screen leaves and re-enters composition.
    var query by remember { mutableStateOf("") }
    val library = state.library
    Box(Modifier.fillMaxSize().background(cc.bg)) {
        Column(Modifier.fillMaxSize()) {
            NavBar(
                title = Str.vault,
                trailing = {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        CircleButton(Icons.Default.FileDownload, "Import", onImport)
                        // Settings is opened by pushing onto the app state's screen stack
                        // directly, not through one of this function's callback parameters.
                        CircleButton(Icons.Default.Settings, "Settings", { state.push(Screen.Settings) })
                    }
                },
            )
            // The search field appears only when there are items. Hiding it does not reset the
            // query, so if the library empties and fills again, the old text still filters the
            // list.
            if (library.count > 0) {
                SearchPill(query, { query = it }, Modifier.padding(horizontal = m.margin, vertical = 0.dp))
                Box(Modifier.height(m.gapS))
            }
            // weight(1f) gives this box all the height left after the nav bar, search field and
            // bottom button, so the button stays at the bottom whether the list is short or long.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                if (library.count == 0) {
                    EmptyState()
                } else {
                    // Matching is a case-insensitive substring test on the name. An empty query
                    // keeps every item, and "ZIP" matches "notes.zip". Because this runs on each
                    // recomposition, the result always reflects the current library and query.
                    val shown = library.items.filter {
                        query.isEmpty() || it.name.contains(query, ignoreCase = true)
                    }
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Rows are keyed by item id so they keep their identity when filtering
                        // shifts positions; duplicate ids among the shown items would make
                        // LazyColumn fail.
                        items(shown.size, key = { shown[it].id }) { i ->
                            val item = shown[i]
                            // The subtitle joins date, size and origin with dots, for example
                            // "<date>  ·  <size>  ·  " followed by either the imported tag or the
                            // local tag, depending on item.imported.
                            val sub = Library.formatDate(item.added) + "  ·  " + Library.formatSize(item.sizeBytes) +
                                "  ·  " + (if (item.imported) Str.tagImported else Str.tagLocal)
                            // The badge is the text after the last dot, lowercased. A name with no
                            // dot falls back to "spk", so "Report.PDF" gives "pdf" and "notes"
                            // gives "spk", while a name ending in a dot gives an empty badge.
                            val type = item.name.substringAfterLast('.', "spk").lowercase()
                            // Delete does not remove anything here. It stores the item's id and
                            // name in state.deleteConfirm, leaving confirmation and removal to
                            // whatever reads that field. The badge is highlighted only when
                            // item.decrypted is true.
                            FileRow(
                                title = item.name,
                                subtitle = sub,
                                badge = type,
                                badgeSelected = item.decrypted,
                                shareable = true,
                                deletable = true,
                                onClick = { onOpenArchive(item) },
                                onLongClick = { onLongPressArchive(item) },
                                onDelete = { state.deleteConfirm = item.id to item.name },
                                onShare = { onShareArchive(item) },
                            )
                        }
                    }
                }
            }
            // The button sits outside the weighted box, so it keeps its natural height below the
            // list, padded by m.gap on every side.
            PrimaryButton(
                text = Str.newPackage, icon = Icons.Default.Add,
                modifier = Modifier.padding(horizontal = m.gap, vertical = m.gap),
                onClick = onNewPackage,
            )
        }
    }
}

/** Rounded fill search pill. */
@Composable
private fun SearchPill(value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    val cc = SpkTheme.colors
    val m = SpkTheme.metrics
    // The keyboard controller can be null, which is why every hide call below uses a safe call.
    val imeCtrl = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Set only by the field's onFocusChanged, and decides whether the hide-keyboard icon is shown.
    var searchFocused by remember { mutableStateOf(false) }
    Box(
        modifier.fillMaxWidth().height(46.dp)
            .background(cc.fillSearch, RoundedCornerShape(m.radiusField)),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(Icons.Default.Search, null, Modifier.size(17.dp), tint = cc.subtext)
            Box(Modifier.weight(1f)) {
                // The placeholder is drawn in the same Box beneath the text field and only while
                // the value is empty, so it disappears as soon as the first character arrives.
                if (value.isEmpty()) {
                    Text(Str.search, color = cc.subtext, fontSize = SpkTheme.type.body)
                }
                // The Search IME action hides the keyboard and clears focus, which sets
                // searchFocused to false and removes the hide-keyboard icon. The typed query stays
                // and keeps filtering the list.
                BasicTextField(
                    value = value,
                    onValueChange = onChange,
                    modifier = Modifier.fillMaxWidth().onFocusChanged { searchFocused = it.isFocused },
                    textStyle = TextStyle(color = cc.text, fontSize = SpkTheme.type.body),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        imeCtrl?.hide()
                        focusManager.clearFocus()
                    }),
                    singleLine = true,
                    cursorBrush = SolidColor(cc.accent),
                )
            }
            // The clear icon appears only when there is text. Tapping it sends "" through
            // onChange, so the parent's query resets and every item shows again. Passing null as
            // the indication means the tap draws no ripple.
            if (value.length > 0) {
                Icon(
                    Icons.Default.Close, null,
                    Modifier.size(16.dp).clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { onChange("") }),
                    tint = cc.subtext,
                )
            }
            // Shown only while the field has focus. It does the same as the IME search action, so
            // the user can dismiss the keyboard without pressing a key.
            if (searchFocused) {
                Icon(
                    Icons.Default.KeyboardHide, "收起键盘",
                    Modifier.size(20.dp).clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { imeCtrl?.hide(); focusManager.clearFocus() }),
                    tint = cc.accent,
                )
            }
        }
    }
}

/**
 * Centered placeholder with an icon, a title and body text, filling the list area when the library
 * has no items.
 */
@Composable
private fun EmptyState() {
    val cc = SpkTheme.colors
    val m = SpkTheme.metrics
    Column(
        Modifier.fillMaxSize().padding(horizontal = m.margin),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Default.Security, null, Modifier.size(72.dp), tint = cc.faint)
        Box(Modifier.height(m.gap))
        // Unlike the body text, the title uses a fixed 22.sp size and does not follow the theme's
        // type scale.
        Text(Str.emptyTitle, color = cc.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Box(Modifier.height(m.gap))
        Text(Str.emptyBody, color = cc.subtext, fontSize = SpkTheme.type.body, textAlign = TextAlign.Center)
    }
}
