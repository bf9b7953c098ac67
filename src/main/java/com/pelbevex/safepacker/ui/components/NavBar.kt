package com.pelbevex.safepacker.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelbevex.safepacker.ui.theme.SpkTheme

/** Top bar: a centred title between optional leading and trailing controls, below the status bar. */
@Composable
fun NavBar(
    title: String,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val metrics = SpkTheme.metrics
    Box(
        Modifier.fillMaxWidth().statusBarsPadding().height(metrics.navH).padding(horizontal = metrics.gap),
    ) {
        if (leading != null) Box(Modifier.align(Alignment.CenterStart)) { leading() }
        Text(
            title,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 96.dp),
            color = SpkTheme.colors.text,
            fontSize = SpkTheme.type.nav,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (trailing != null) Box(Modifier.align(Alignment.CenterEnd)) { trailing() }
    }
}
