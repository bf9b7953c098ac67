package com.pelbevex.safepacker.ui.theme

import androidx.compose.ui.unit.dp

/** Métricas de geometría y tamaños (dp) compartidos por todas las pantallas. */
object SpkMetrics {
    /**
     * Fields use a tighter corner radius than cards: 10 vs 12 dp.
     */
    val radiusCard = 12.dp
    val radiusField = 10.dp

    val margin = 20.dp
    val gap = 16.dp
    val gapS = 8.dp

    val rowH = 66.dp
    val navH = 54.dp
    val btnH = 50.dp

    val iconCol = 52.dp
}
