/*
 * Renders the settings screen from the shared AppState: a NavBar whose back button pops the
 * screen, over a scrolling column of rounded cards. Rows read counts from AppState for their
 * subtitles and push other screens or call AppState actions when tapped. The update row runs an
 * asynchronous check in a coroutine scope tied to this composition, using a local flag to block
 * overlapping checks. Card, SectionLabel and LangRow are private helpers that keep the card
 * styling, section label styling and language-row drawing in one place.
 */
package com.pelbevex.safepacker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pelbevex.safepacker.AppState
import com.pelbevex.safepacker.BuildConfig
import com.pelbevex.safepacker.Screen
import com.pelbevex.safepacker.ui.components.CircleButton
import com.pelbevex.safepacker.ui.components.FileRow
import com.pelbevex.safepacker.ui.components.NavBar
import com.pelbevex.safepacker.ui.theme.SpkTheme
import com.pelbevex.safepacker.update.UpdateChecker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Build-time version name, shown in both the update row's idle subtitle and the About row.
 */
private const val APP_VERSION = BuildConfig.VERSION_NAME

/** Settings screen: Passwords entry, language switch, cleanup, update check, About. */
@Composable
fun SettingsScreen(state: AppState) {
    val colors = SpkTheme.colors
    val m = SpkTheme.metrics
    val scope = rememberCoroutineScope()
    // Local flag that makes the update row ignore taps while a check runs and swaps its subtitle
    // to the checking text; it lives only as long as this screen stays composed.
    var checking by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().background(colors.grouped)) {
        Column(Modifier.fillMaxSize()) {
            NavBar(
                title = Str.settings,
                leading = {
                    CircleButton(Icons.Default.ChevronLeft, "Back") { state.pop() }
                },
            )
            // Padding is applied after verticalScroll, so it sits inside the scrolled content and
            // scrolls with the cards rather than staying fixed at the viewport edges.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(m.gap),
                verticalArrangement = Arrangement.spacedBy(m.gap),
            ) {
                // Each Card groups rows on one rounded background; rows inside draw their own
                // dividers, so the last row of a card passes showDivider = false.
                Card {
                    // The subtitle is the current password count turned into a string, recomputed
                    // on each recomposition.
                    FileRow(
                        title = Str.passwords, subtitle = state.passwords.count.toString(),
                        icon = Icons.Default.Lock, iconColor = colors.accent,
                        showDivider = false,
                        onClick = { state.push(Screen.Passwords) },
                    )
                }
                SectionLabel(Str.language)
                Card {
                    LangRow(state, "", Str.langAuto, true)
                    LangRow(state, "zh", Str.langZh, true)
                    LangRow(state, "en", Str.langEn, false)
                }
                Card {
                    FileRow(
                        title = Str.clearExtracted,
                        subtitle = Str.foldersCount(state.library.extractionCount),
                        icon = Icons.Default.CleaningServices, iconColor = colors.accent,
                        showChevron = false,
                        onClick = { state.library.clearExtractions(true) },
                    )
                    FileRow(
                        title = Str.checkUpdate,
                        subtitle = if (checking) Str.checkingUpdate else "${Str.version} $APP_VERSION",
                        icon = Icons.Default.Refresh, iconColor = colors.accent,
                        showChevron = false,
                        onClick = {
                            if (!checking) {
                                // Set before launching, so a second tap during the same check
                                // fails the guard above and starts nothing.
                                checking = true
                                // The scope comes from rememberCoroutineScope, so leaving this
                                // screen cancels the check and its result is never applied;
                                // running on Main lets the flag and AppState be written directly.
                                scope.launch(Dispatchers.Main) {
                                    val info = UpdateChecker.check(state.context)
                                    // Cleared before branching, so the row becomes tappable again
                                    // whether an update was found or not.
                                    checking = false
                                    // A non-null result is stored on AppState for other code to
                                    // act on, while null shows the up-to-date toast.
                                    if (info != null) state.pendingUpdate = info
                                    else state.toast(Str.upToDate)
                                }
                            }
                        },
                    )
                    FileRow(
                        title = Str.about, subtitle = "${Str.version} $APP_VERSION",
                        icon = Icons.Default.Info, iconColor = colors.subtext,
                        showChevron = false,
                    )
                    FileRow(
                        title = Str.acknowledgements,
                        icon = Icons.AutoMirrored.Filled.Article, iconColor = colors.subtext,
                        showDivider = false,
                        onClick = { state.push(Screen.Licenses) },
                    )
                }
            }
        }
    }
}

/**
 * Stacks its content in a full-width column drawn on the card colour with the theme's card corner
 * radius, adding no padding or dividers of its own.
 */
@Composable
private fun Card(content: @Composable () -> Unit) {
    val colors = SpkTheme.colors; val m = SpkTheme.metrics
    Column(Modifier.fillMaxWidth().background(colors.card, RoundedCornerShape(m.radiusCard))) { content() }
}

@Composable
private fun SectionLabel(text: String) {
    val colors = SpkTheme.colors; val m = SpkTheme.metrics
    Text(
        text, modifier = Modifier.padding(start = m.gapS), color = colors.subtext, fontSize = SpkTheme.type.sub,
    )
}

/**
 * Draws one language choice as a fixed-height row; tapping calls Str.setLanguage with this row's
 * code, and a check mark appears when Str.langPref equals that code.
 */
@Composable
private fun LangRow(state: AppState, code: String, label: String, separator: Boolean) {
    val colors = SpkTheme.colors
    val m = SpkTheme.metrics
    // Remembered so the same source survives recomposition; a new source on each pass would drop
    // the pressed state while the finger is still down.
    val pressed = remember { MutableInteractionSource() }
    val isPressed by pressed.collectIsPressedAsState()
    // Passing indication = null turns off the default ripple, so the only press feedback is the
    // background switching to colors.fill while isPressed is true.
    Box(
        Modifier.fillMaxWidth().height(m.rowH)
            .background(if (isPressed) colors.fill else Color.Transparent)
            .clickable(interactionSource = pressed, indication = null) { Str.setLanguage(code) },
    ) {
        Text(label, modifier = Modifier.align(Alignment.CenterStart).padding(start = m.margin), color = colors.text, fontSize = SpkTheme.type.row)
        if (Str.langPref == code) {
            Icon(Icons.Default.Check, null, modifier = Modifier.align(Alignment.CenterEnd).padding(end = m.margin).size(20.dp), tint = colors.accent)
        }
        // The start padding comes before fillMaxWidth, so the 1dp line begins at the text margin
        // and runs to the right edge, matching the inset dividers the rows draw.
        if (separator) Box(Modifier.align(Alignment.BottomStart).padding(start = m.margin).fillMaxWidth().height(1.dp).background(colors.separator))
    }
}
