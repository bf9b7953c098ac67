package com.pelbevex.safepacker.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Paleta semántica. Los roles (no hex sueltos) son el contrato: las pantallas leen
 * `SpkTheme.colors.<rol>`.
 */
@Immutable
data class SpkColors(
    val dark: Boolean,
    // Superficies
    val bg: Color,
    val card: Color,
    val grouped: Color,
    val field: Color,
    val fill: Color,
    val fillSearch: Color,
    // Texto
    val text: Color,
    val subtext: Color,
    val faint: Color,
    // Acento
    val accent: Color,
    val accentDown: Color,
    val folderTint: Color,
    // Peligro / foreground sobre acento
    val danger: Color,
    val accentFg: Color,
    // Separador
    val separator: Color,
)
