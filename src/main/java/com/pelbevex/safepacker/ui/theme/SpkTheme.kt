package com.pelbevex.safepacker.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** Acceso al sistema de diseño desde composables: `SpkTheme.colors.bg`, etc. */
object SpkTheme {
    val colors: SpkColors
        /**
         * Read-only because the getter only reads the composition local.
         */
        @Composable @ReadOnlyComposable get() = LocalSpkColors.current
    val metrics = SpkMetrics
    val type = SpkType
}
