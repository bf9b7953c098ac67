package com.pelbevex.safepacker

import android.content.Intent
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pelbevex.safepacker.core.Spk
import com.pelbevex.safepacker.data.Passwords
import com.pelbevex.safepacker.ui.Str
import java.io.File
import java.net.Socket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest : AppHarness() {
    private val releases = Files.createTempDirectory("releases").toFile()
    private var server: Process? = null

    /** The update server of stubs/, on the port of the app's UPDATE_URL setting. */
    private fun startUpdateServer(vararg versions: String) {
        versions.forEach { File(releases, "SafePacker-$it.apk").writeText("package $it") }
        server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/update-server/UpdateServer.java", releases.path, "8787")
            .inheritIO().start()
        waitUntilServing(true)
    }

    private fun waitUntilServing(up: Boolean) {
        repeat(200) {
            if (runCatching { Socket("localhost", 8787).close() }.isSuccess == up) return
            Thread.sleep(100)
        }
        error("update server not ${if (up) "up" else "down"}")
    }

    @After fun stopUpdateServer() {
        server?.destroy()?.also { server!!.waitFor(); waitUntilServing(false) }
    }

    private fun addPassword(name: String, password: String, confirm: String = password) {
        button("Add")
        waitForText(Str.addPassword)
        fields()[0].performTextInput(name)
        fields()[1].performTextInput(password)
        fields()[2].performTextInput(confirm)
        click(Str.save)
    }

    @Test fun savesShowsAndDeletesPasswords() {
        launch()
        button("Settings")
        click(Str.passwords)
        waitForText(Str.noPasswords)
        addPassword("Bank", "hunter2")
        waitForText("Bank")
        assertFalse(shows(Str.addPassword))
        click("Bank")
        assertTrue(shows("hunter2"))
        click("Bank")
        assertFalse(shows("hunter2"))
        assertEquals("hunter2", Passwords(context).apply { load() }.entries.single().password)
        touch("Bank") { longClick() }
        waitForText(Str.confirmDelete("Bank"))
        compose.onAllNodesWithText(Str.del).onLast().performClick()
        waitForText(Str.noPasswords)
        assertTrue(Passwords(context).apply { load() }.entries.isEmpty())
    }

    @Test fun addPasswordChecksInOrder() {
        launch()
        button("Settings")
        click(Str.passwords)
        button("Add")
        click(Str.save)
        assertTrue(shows(Str.nameRequired))
        fields()[0].performTextInput("  ")
        click(Str.save)
        assertTrue(shows(Str.nameRequired))
        fields()[0].performTextInput("Mail")
        click(Str.save)
        assertTrue(shows(Str.pwdRequired))
        fields()[1].performTextInput("one")
        fields()[2].performTextInput("two")
        click(Str.save)
        assertTrue(shows(Str.pwdMismatch))
        assertTrue(Passwords(context).apply { load() }.entries.isEmpty())
    }

    @Test fun aSavedPasswordUnlocksAnArchive() {
        Passwords(context).apply { load(); addPassword("Trip key", "right") }
        seedArchive("Trip.spk", Spk.KIND_SPK, "right")
        launch()
        click("Trip.spk")
        click(Str.useSaved)
        click("Trip key")
        click(Str.unlockExtract)
        waitForToast(Str.extracted)
    }

    @Test fun languageSwitchesEveryTextAndIsKept() {
        launch()
        button("Settings")
        click(Str.langZh)
        assertTrue(Str.zh)
        assertTrue(shows("设置") && shows("语言"))
        scenario.close()
        launch()
        assertTrue(shows("我的文件包"))
        button("Settings")
        click(Str.langEn)
        assertTrue(shows("Settings") && shows("Language"))
    }

    @Test fun clearsExtractedFiles() {
        seedArchive("Trip.zip", Spk.KIND_ZIP)
        launch()
        click("Trip.zip")
        waitForText("docs")
        back()
        button("Settings")
        assertTrue(shows(Str.foldersCount(1)))
        click(Str.clearExtracted)
        waitForText(Str.foldersCount(0))
        assertTrue(File(context.filesDir, "Extractions").list()!!.isEmpty())
    }

    @Test fun findsDownloadsAndInstallsANewerRelease() {
        startUpdateServer("2.4.9.50", "2.5.0")
        launch()
        // The check at start offers it.
        waitForText(Str.updateFound("2.5.0"))
        click(Str.later)
        button("Settings")
        click(Str.checkUpdate)
        waitForText(Str.updateFound("2.5.0"))
        click(Str.updateNow)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("package 2.5.0", context.contentResolver.openInputStream(install.data!!)!!.use { it.reader().readText() })
    }

    @Test fun aReleaseNoNewerIsUpToDate() {
        startUpdateServer("2.4.9.51", "2.4.8")
        launch()
        button("Settings")
        click(Str.checkUpdate)
        waitForToast(Str.upToDate)
        assertFalse(shows(Str.updateNow))
    }

    @Test fun anUnreachableServerFindsNothing() {
        launch()
        button("Settings")
        click(Str.checkUpdate)
        waitForToast(Str.upToDate)
    }

    @Test fun aFailedDownloadLeavesTheUpdateOffered() {
        startUpdateServer("3.0")
        launch()
        waitForText(Str.updateFound("3.0"))
        File(releases, "SafePacker-3.0.apk").delete()
        click(Str.updateNow)
        waitForToast(Str.downloadFailed)
        waitForText(Str.updateFound("3.0"))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
