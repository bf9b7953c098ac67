package com.pelbevex.safepacker.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.safepacker.ui.theme.SpkTheme
import com.pelbevex.safepacker.ui.theme.accentSoft

/**
 * File-type tag ("SPK", "ZIP"...). [selected] true fills it with the accent, false outlines it,
 * null gives the soft accent of a plain file.
 */
@Composable
fun FileBadge(type: String, size: Dp, selected: Boolean?) {
    val colors = SpkTheme.colors
    val shape = RoundedCornerShape(size / 4)
    val bg = when (selected) {
        true -> Modifier.background(colors.accent, shape)
        false -> Modifier.border(1.5.dp, colors.accent, shape)
        null -> Modifier.background(colors.accentSoft(), shape)
    }
    Box(Modifier.size(size).then(bg), contentAlignment = Alignment.Center) {
        Text(
            type.take(4).uppercase(),
            color = if (selected == true) colors.accentFg else colors.accent,
            fontSize = (size.value * 0.28f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
