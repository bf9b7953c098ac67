package com.pelbevex.safepacker

import com.pelbevex.safepacker.core.Spk
import com.pelbevex.safepacker.ui.Str
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppHarness() {
    @Test fun startsToTheEmptyVault() {
        launch()
        assertTrue(shows(Str.vault) && shows(Str.emptyTitle))
    }

    @Test fun listsAnArchiveTheLibraryHolds() {
        seedArchive("Holiday.zip", Spk.KIND_ZIP)
        launch()
        assertTrue(shows("Holiday.zip"))
    }
}
