package com.pelbevex.safepacker.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.safepacker.ui.theme.SpkTheme
import com.pelbevex.safepacker.ui.theme.accentSoft

/** Round icon button for nav bars; [contentDescription] names it for accessibility and tests. */
@Composable
fun CircleButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    val colors = SpkTheme.colors
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    Box(
        Modifier.size(38.dp)
            .background(if (pressed) colors.accentSoft(0.28f) else colors.fill, CircleShape)
            .clickable(source, indication = null, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, tint = colors.accent, modifier = Modifier.size(22.dp))
    }
}

/** Full-width filled accent button; dimmed and inert while disabled. */
@Composable
fun PrimaryButton(
    text: String,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = SpkTheme.colors
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val bg = when {
        !enabled -> colors.accent.copy(alpha = 0.35f)
        pressed -> colors.accentDown
        else -> colors.accent
    }
    Row(
        modifier.fillMaxWidth().height(SpkTheme.metrics.btnH)
            .background(bg, RoundedCornerShape(SpkTheme.metrics.radiusCard))
            .clickable(source, indication = null, enabled = enabled, role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Icon(icon, null, tint = colors.accentFg, modifier = Modifier.padding(end = 8.dp).size(20.dp))
        Text(text, color = colors.accentFg, fontSize = SpkTheme.type.body, fontWeight = FontWeight.SemiBold)
    }
}

/** Soft accent pill with an icon and a label, for secondary actions in sheets. */
@Composable
fun PillButton(text: String, icon: ImageVector, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = SpkTheme.colors
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    Row(
        modifier.height(44.dp)
            .background(colors.accentSoft(if (pressed) 0.28f else 0.14f), RoundedCornerShape(22.dp))
            .clickable(source, indication = null, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = colors.accent, modifier = Modifier.padding(end = 6.dp).size(18.dp))
        Text(text, color = colors.accent, fontSize = SpkTheme.type.sub, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** Square icon button that sits beside a text field in a sheet. */
@Composable
fun SheetIconButton(icon: ImageVector, onClick: () -> Unit) {
    val colors = SpkTheme.colors
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    Box(
        Modifier.size(48.dp)
            .background(colors.accentSoft(if (pressed) 0.28f else 0.14f), RoundedCornerShape(SpkTheme.metrics.radiusField))
            .clickable(source, indication = null, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, tint = colors.accent, modifier = Modifier.size(22.dp))
    }
}
