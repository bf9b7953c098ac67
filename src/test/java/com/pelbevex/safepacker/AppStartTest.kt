package com.pelbevex.safepacker

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.safepacker.data.Library
import com.pelbevex.safepacker.ui.Str
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startsToTheEmptyVault() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText(Str.vault).assertIsDisplayed()
        compose.onNodeWithText(Str.emptyTitle).assertIsDisplayed()
    }

    @Test fun listsAnArchiveTheLibraryHolds() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val file = File(context.filesDir, "Holiday.zip").apply { writeText("zip") }
        Library(context).apply { load(); addArchive(file.path) }
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Holiday.zip").assertIsDisplayed()
    }
}
