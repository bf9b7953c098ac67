/*
 * This single Activity sets up string resources and the Spk temp directory, then hosts the Compose
 * UI. It passes in a URI taken from an ACTION_VIEW intent, whether it arrives at launch or later.
 * The URI lives in snapshot state, so a new intent recomposes the UI, and the callback passed with
 * it resets the URI to null.
 */
package com.pelbevex.safepacker

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import com.pelbevex.safepacker.core.Spk
import com.pelbevex.safepacker.ui.Str

class MainActivity : ComponentActivity() {
    private val incomingUri = mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Str.init(applicationContext)
        // The app cache directory is set as Spk's temp location before any UI content is created.
        Spk.setTempDir(cacheDir.absolutePath)
        incomingUri.value = viewUriOf(intent)
        enableEdgeToEdge()
        setContent { SafePackerApp(incomingUri.value, { incomingUri.value = null }) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is stored so that later getIntent calls return it.
        setIntent(intent)
        incomingUri.value = viewUriOf(intent)
    }

    /**
     * Any other action, or a null intent, gives null.
     */
    private fun viewUriOf(intent: Intent?): Uri? =
        if (intent?.action == Intent.ACTION_VIEW) intent.data else null
}
