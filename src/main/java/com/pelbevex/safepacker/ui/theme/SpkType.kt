/*
 * Fixed sp font sizes that SpkTheme.type exposes alongside colors and metrics.
 */
package com.pelbevex.safepacker.ui.theme

import androidx.compose.ui.unit.sp

/** Escala tipográfica (sp). */
object SpkType {
    val nav = 17.sp
    val large = 30.sp
    val body = 17.sp
    val row = 18.sp
    val sub = 14.sp
    val caption = 13.sp
}
