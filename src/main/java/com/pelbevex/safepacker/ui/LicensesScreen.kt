package com.pelbevex.safepacker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelbevex.safepacker.AppState
import com.pelbevex.safepacker.core.Spk
import com.pelbevex.safepacker.ui.components.CircleButton
import com.pelbevex.safepacker.ui.components.FileRow
import com.pelbevex.safepacker.ui.components.NavBar
import com.pelbevex.safepacker.ui.theme.SpkTheme

/** The open-source components the app is built on, each with its licence. */
private val COMPONENTS = listOf(
    "libarchive" to "BSD-2-Clause",
    "OpenSSL (libcrypto)" to "Apache-2.0",
    "zlib" to "Zlib",
    "bzip2" to "bzip2-1.0.6",
    "XZ Utils (liblzma)" to "0BSD",
    "Zstandard" to "BSD-3-Clause",
    "Kotlin" to "Apache-2.0",
    "kotlinx.coroutines" to "Apache-2.0",
    "AndroidX, Jetpack Compose" to "Apache-2.0",
    "Material Icons" to "Apache-2.0",
)

@Composable
fun LicensesScreen(state: AppState) {
    val c = SpkTheme.colors
    val m = SpkTheme.metrics
    Column(Modifier.fillMaxSize().background(c.bg)) {
        NavBar(
            title = Str.acknowledgements,
            leading = { CircleButton(Icons.Default.ChevronLeft, "Back") { state.pop() } },
        )
        Text(
            Str.acknowledgementsIntro, color = c.subtext, fontSize = SpkTheme.type.sub,
            modifier = Modifier.padding(horizontal = m.margin, vertical = m.gapS),
        )
        LazyColumn(Modifier.fillMaxSize()) {
            item { FileRow(title = Str.appName, subtitle = Spk.version(), showChevron = false) }
            items(COMPONENTS) { (name, licence) -> FileRow(title = name, subtitle = licence, showChevron = false) }
        }
    }
}
