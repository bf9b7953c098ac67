/*
 * Renders a list row whose foreground slides sideways to reveal up to two colored action zones:
 * Share on the leading edge when shareable, Delete on the trailing edge when deletable. One
 * Animatable horizontal offset drives the whole row. Drags snap it within bounds, and drag end
 * settles it open or closed. Both the zones' clickability and the row's tap and long-press
 * handling read that offset. While the row is open, a tap only closes it, and an action tap starts
 * closing the row and then calls its callback.
 */
package com.pelbevex.safepacker.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.pelbevex.safepacker.ui.Str
import com.pelbevex.safepacker.ui.theme.SpkTheme
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Standard iOS-style row: full-bleed list item with aligned content, separator, and chevron. */
@Composable
fun FileRow(
    title: String,
    subtitle: String = "",
    icon: ImageVector? = null,
    badge: String? = null,
    badgeSelected: Boolean? = null,
    iconColor: Color = SpkTheme.colors.accent,
    showChevron: Boolean = true,
    danger: Boolean = false,
    showDivider: Boolean = true,
    // Swipe actions (iPhone-style): swipe right → Share, swipe left → Delete.
    deletable: Boolean = false,
    shareable: Boolean = false,
    onClick: () -> Unit = {},
    // Long-press; ignored while the row is swiped open.
    onLongClick: () -> Unit = {},
    onDelete: () -> Unit = {},
    onShare: () -> Unit = {},
) {
    val colors = SpkTheme.colors
    val metrics = SpkTheme.metrics
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val actionWidth = 84.dp
    // Converted once per composition and used for the swipe bounds, the half-way snap threshold
    // and the "fully open" checks; at density 2.0 the 84dp width is 168px, so the threshold is
    // 84px.
    val actionWidthPx = with(density) { actionWidth.toPx() }
    // 0 = closed; positive = swipe right revealing leading Share; negative = swipe left revealing trailing Delete.
    val offsetX = remember { Animatable(0f) }
    // Without either action the row gets no drag handler and a transparent base; with one, the
    // opaque colors.bg fill is what hides the action zones drawn underneath while the row is
    // closed.
    val swipeable = deletable || shareable
    // A disabled side gets a bound of 0, so coerceIn can never move the offset that way; deletable
    // only at 168px gives the range [-168, 0].
    val minX = if (deletable) -actionWidthPx else 0f
    val maxX = if (shareable) actionWidthPx else 0f
    // Visual press feedback: a faint fill (colors.fill) behind the row while pressed.
    val pressInteraction = remember { MutableInteractionSource() }
    // This is the same source handed to combinedClickable with indication = null, so the
    // colors.fill background below is the only press visual.
    val pressed by pressInteraction.collectIsPressedAsState()
    val iconSlotWidth = 34.dp

    // Launches without awaiting and returns the Job, so the action handlers call onShare or
    // onDelete right away while the close animation is still running.
    fun animateTo(value: Float): Job = scope.launch { offsetX.animateTo(value) }

    // Clipping keeps the offset foreground from drawing past the row's edges while it is slid
    // open.
    Box(Modifier.fillMaxWidth().height(metrics.rowH).clipToBounds()) {
        // Action zones behind the content (clickable only when fully revealed).
        if (shareable) {
            // The 1px tolerance lets a float offset just short of actionWidthPx still count as
            // fully open; a partly revealed zone takes no clicks.
            RowAction(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .width(actionWidth)
                    .fillMaxHeight(),
                color = colors.accent,
                icon = Icons.Default.IosShare,
                label = Str.share,
                active = offsetX.value >= actionWidthPx - 1f,
            ) { animateTo(0f); onShare() }
        }
        // Mirror of the Share zone: clickable only once the offset is within 1px of
        // -actionWidthPx, and a tap closes the row before calling onDelete.
        if (deletable) {
            RowAction(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(actionWidth)
                    .fillMaxHeight(),
                color = colors.danger,
                icon = Icons.Default.Delete,
                label = Str.del,
                active = offsetX.value <= -actionWidthPx + 1f,
            ) { animateTo(0f); onDelete() }
        }

        // Foreground row content, sliding with the swipe.
        val base = Modifier
            .fillMaxSize()
            .offset { IntOffset(offsetX.value.roundToInt(), 0) }
            .then(
                if (!swipeable) Modifier else Modifier.pointerInput(minX, maxX) {
                    // The pointerInput keys are minX and maxX, so the gesture detector restarts
                    // with fresh bounds whenever deletable, shareable or density changes them.
                    detectHorizontalDragGestures(
                        onHorizontalDrag = { _, dragAmount ->
                            scope.launch {
                                // Each delta is clamped as it is applied; at -150px a drag of -40
                                // gives -190, which coerces to -168 when minX is -168.
                                offsetX.snapTo((offsetX.value + dragAmount).coerceIn(minX, maxX))
                            }
                        },
                        onDragEnd = {
                            val v = offsetX.value
                            val target = when {
                                // Releasing past half the action width opens the row, and anything
                                // less closes it; at 168px, -90 settles to minX while -60 returns
                                // to 0. A disabled side's bound of 0 means its branch can never be
                                // reached.
                                v < -actionWidthPx / 2f -> minX
                                v > actionWidthPx / 2f -> maxX
                                else -> 0f
                            }
                            animateTo(target)
                        },
                    )
                },
            )
            .background(if (swipeable) colors.bg else Color.Transparent)
            .background(if (pressed) colors.fill else Color.Transparent)
            .combinedClickable(
                interactionSource = pressInteraction,
                indication = null,
                onLongClick = { if (offsetX.value == 0f) onLongClick() },
                onClick = {
                    if (offsetX.value == 0f) onClick() else animateTo(0f)
                },
            )

        // Row content and divider sit inside the offset, background and click modifiers, so they
        // slide and highlight together.
        Box(base) {
            // AlignedContent: fixed-width icon lane + left-aligned text.
            Row(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = metrics.margin, vertical = 0.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(metrics.gapS),
            ) {
                // A fixed 34dp lane keeps titles lined up across rows whether a badge, an icon or
                // nothing is shown.
                Box(
                    Modifier.width(iconSlotWidth).fillMaxHeight(),
                    contentAlignment = Alignment.Center,
                ) {
                    // A non-empty badge wins over the icon; with neither, the lane stays empty but
                    // keeps its width.
                    when {
                        !badge.isNullOrEmpty() -> FileBadge(badge, 32.dp, badgeSelected)
                        icon != null -> Icon(
                            imageVector = icon,
                            contentDescription = null,
                            tint = if (danger) colors.danger else iconColor,
                            modifier = Modifier.size(30.dp),
                        )
                    }
                }
                // weight(1f) gives the text all leftover width, which pushes the chevron to the
                // trailing edge, and single-line ellipsis keeps long names from wrapping.
                Column(
                    Modifier.weight(1f).padding(start = metrics.gapS),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        title,
                        fontSize = SpkTheme.type.row,
                        color = if (danger) colors.danger else colors.text,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // An empty subtitle is left out entirely, so the title alone centers
                    // vertically instead of leaving a blank second line.
                    if (subtitle.isNotEmpty()) {
                        Text(
                            subtitle,
                            fontSize = SpkTheme.type.sub,
                            color = colors.subtext,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                if (showChevron) {
                    Icon(
                        Icons.Default.ChevronRight,
                        contentDescription = null,
                        tint = colors.faint,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
            if (showDivider) {
                // The inset is the horizontal padding, the icon lane and one gapS of Row spacing,
                // so the separator starts at the text column and leaves the icon lane undivided.
                val inset = metrics.margin + iconSlotWidth + metrics.gapS
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = inset)
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(colors.separator),
                )
            }
        }
    }
}

/** One colored action zone shown behind a swiped row. */
@Composable
private fun RowAction(
    modifier: Modifier,
    color: Color,
    icon: ImageVector,
    label: String,
    active: Boolean,
    onClick: () -> Unit,
) {
    // When inactive, no click modifier is attached, so taps on a partly revealed zone do nothing.
    Box(
        modifier = modifier
            .background(color)
            .then(
                if (active) Modifier.combinedClickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClick,
                ) else Modifier,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp))
            Text(
                label,
                fontSize = SpkTheme.type.caption,
                color = Color.White,
            )
        }
    }
}

/**
 * Picks the folder glyph for directories and the document glyph for everything else, for use as
 * FileRow's icon.
 */
fun folderRowIcon(isDir: Boolean) = if (isDir) Icons.Default.Folder else Icons.Default.Description
