/*
 * Builds light and dark SpkColors palettes and provides one through LocalSpkColors, picked by the
 * system dark setting in SafePackerTheme. Composables read it via SpkTheme.colors, and content
 * outside SafePackerTheme gets the light palette as the default.
 */
package com.pelbevex.safepacker.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

private val LightColors = SpkColors(
    dark = false,
    bg = Color(0xFFFFFFFF), card = Color(0xFFFFFFFF), grouped = Color(0xFFF2F2F7),
    field = Color(0xFFFFFFFF),
    fill = Color(0.47f, 0.47f, 0.5f, 0.12f), fillSearch = Color(0.47f, 0.47f, 0.5f, 0.12f),
    text = Color(0xFF000000), subtext = Color(0.24f, 0.24f, 0.26f, 0.55f), faint = Color(0.24f, 0.24f, 0.26f, 0.3f),
    accent = Color(0xFF007AFF), accentDown = Color(0xFF0051D5), folderTint = Color(0xFF007AFF),
    danger = Color(0xFFFF3B30), accentFg = Color(0xFFFFFFFF),
    separator = Color(0.24f, 0.24f, 0.26f, 0.2f),
)

/**
 * The dark palette gives fill (alpha 0.3) and fillSearch (alpha 0.24) different alphas, while the
 * light palette uses 0.12 for both.
 */
private val DarkColors = SpkColors(
    dark = true,
    bg = Color(0xFF000000), card = Color(0xFF1C1C1E), grouped = Color(0xFF1C1C1E),
    field = Color(0xFF1C1C1E),
    fill = Color(0.47f, 0.47f, 0.5f, 0.3f), fillSearch = Color(0.47f, 0.47f, 0.5f, 0.24f),
    text = Color(0xFFFFFFFF), subtext = Color(0.92f, 0.92f, 0.96f, 0.5f), faint = Color(0.92f, 0.92f, 0.96f, 0.3f),
    accent = Color(0xFF0A84FF), accentDown = Color(0xFF0060DF), folderTint = Color(0xFF0A84FF),
    danger = Color(0xFFFF453A), accentFg = Color(0xFFFFFFFF),
    separator = Color(0.33f, 0.33f, 0.35f, 0.55f),
)

/**
 * With compositionLocalOf, only composables that read .current recompose when the provided palette
 * changes.
 */
val LocalSpkColors = compositionLocalOf { LightColors }

/** Acento con opacidad reducida (14% por defecto). */
fun SpkColors.accentSoft(alpha: Float = 0.14f): Color = accent.copy(alpha = alpha)

@Composable
fun SafePackerTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so a system theme switch recomposes here and
    // swaps the provided palette.
    val colors = if (isSystemInDarkTheme()) DarkColors else LightColors
    CompositionLocalProvider(LocalSpkColors provides colors, content = content)
}
