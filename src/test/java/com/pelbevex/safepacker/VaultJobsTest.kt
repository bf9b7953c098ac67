package com.pelbevex.safepacker

import android.content.Intent
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.Lifecycle
import com.pelbevex.safepacker.core.Spk
import com.pelbevex.safepacker.ui.Str
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VaultJobsTest : AppHarness() {

    @Test fun newPackageFromFiles() {
        launch()
        click(Str.newPackage)
        click(Str.addFromFiles)
        pick(userFile("a.txt"), userFile("b.txt"))
        waitForText(Str.itemsSelected(2))
        for (format in listOf("SafePacker .spk", "Zip", "7z", "Tar", "Tar.gz", "Tar.bz2", "Tar.xz", "Gz")) assertTrue(format, shows(format))
        click(Str.randomPassword)
        assertEquals(Str.randomCopied, ShadowToast.getTextOfLatestToast())
        val password = clipboard()
        click(Str.encrypt)
        waitForToast(Str.packageCreated)
        val item = library().items.single()
        assertEquals("a.spk", item.name)
        assertFalse(shows(Str.itemsSelected(2)))
        assertFalse(File(context.cacheDir, "pack_inputs").exists())
        val out = File(context.cacheDir, "check")
        assertEquals(Spk.OK, Spk.extract(item.path, out.path, password))
        assertEquals("content of b.txt", File(out, "b.txt").readText())
    }

    @Test fun newPackageFromPhotos() {
        launch()
        click(Str.newPackage)
        click(Str.addFromPhotos)
        pick(userFile("p.jpg"))
        waitForText(Str.itemsSelected(1))
    }

    @Test fun importsAPickedArchive() {
        val zip = File(context.cacheDir, "user/Pics.zip").apply { parentFile!!.mkdirs() }
        Spk.packAs(listOf(userFile("x.txt").path), zip.path, Spk.KIND_ZIP, "")
        launch()
        button("Import")
        pick(zip)
        waitForToast(Str.imported)
        waitForText("Pics.zip")
        assertTrue(library().items.single().imported)
    }

    @Test fun importsWhatAnotherAppOpens() {
        val zip = File(context.cacheDir, "user/Shared.zip").apply { parentFile!!.mkdirs() }
        Spk.packAs(listOf(userFile("x.txt").path), zip.path, Spk.KIND_ZIP, "")
        val view = { file: File -> Intent(Intent.ACTION_VIEW, contentUri(file)).setClass(context, MainActivity::class.java) }
        val app = Robolectric.buildActivity(MainActivity::class.java, view(zip)).setup()
        waitForText("Shared.zip")
        assertEquals(Str.imported, ShadowToast.getTextOfLatestToast())
        // While it runs, the next one arrives as a new intent.
        app.newIntent(view(File(zip.parentFile, "Later.zip").also { zip.copyTo(it) }))
        waitForText("Later.zip")
        app.pause().stop().destroy()
    }

    @Test fun opensAPlainArchiveIntoTheFolderBrowser() {
        seedArchive("Trip.tar.gz", Spk.KIND_TARGZ)
        launch()
        click("Trip.tar.gz")
        waitForToast(Str.extracted)
        waitForText("docs")
        assertTrue(shows(Str.notProtected))
        val item = library().items.single()
        assertTrue(item.decrypted && File(item.extractionPath, "docs/readme.txt").exists())
    }

    @Test fun unlocksAnArchiveAndKeepsTheSheetOnAWrongPassword() {
        seedArchive("Vault.spk", Spk.KIND_SPK, "right")
        launch()
        click("Vault.spk")
        waitForText(Str.unlockExtract)
        field().performTextInput("wrong")
        click(Str.unlockExtract)
        waitForText(Str.wrongPassword)
        assertTrue(shows(Str.unlockExtract))
        assertTrue(File(context.filesDir, "Extractions").list()!!.isEmpty())
        field().performTextReplacement("right")
        click(Str.unlockExtract)
        waitForToast(Str.extracted)
        waitForText("docs")
        val item = library().items.single()
        assertEquals("right", item.password)
        // Opened again, the extraction that exists shows at once.
        back()
        waitForText("Vault.spk")
        click("Vault.spk")
        waitForText("docs")
        assertFalse(shows(Str.unlockExtract))
    }

    @Test fun refusesAFileTheCoreCantRead() {
        File(context.filesDir, "Notes.zip").writeText("not really a zip")
        library().addArchive(File(context.filesDir, "Notes.zip").path)
        launch()
        click("Notes.zip")
        waitForToast(Str.unsupported)
        assertFalse(shows(Str.unlockExtract))
    }

    @Test fun aSecondExtractionOfTheSameNameGetsAFreshFolder() {
        seedArchive("Trip.zip", Spk.KIND_ZIP)
        val old = File(context.filesDir, "Extractions/Trip").apply { mkdirs(); File(this, "keep.txt").writeText("old") }
        launch()
        click("Trip.zip")
        waitForToast(Str.extracted)
        assertEquals(File(context.filesDir, "Extractions/Trip (1)").path, library().items.single().extractionPath)
        assertEquals(listOf("keep.txt"), old.list()!!.toList())
    }

    @Test fun folderBrowserOpensSharesAndClimbs() {
        seedArchive("Trip.zip", Spk.KIND_ZIP)
        launch()
        click("Trip.zip")
        waitForText("docs")
        click("docs")
        waitForText("readme.txt")
        click("readme.txt")
        val view = chosen()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/plain", view.type)
        touch("readme.txt") { swipeRight() }
        click(Str.share)
        assertEquals(Intent.ACTION_SEND, chosen().action)
        back()
        waitForText("docs")
        back()
        waitForText(Str.newPackage)
    }

    @Test fun sharesAnArchive() {
        seedArchive("Trip.zip", Spk.KIND_ZIP)
        launch()
        touch("Trip.zip") { swipeRight() }
        click(Str.share)
        val send = chosen()
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        assertTrue(send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().endsWith("/Trip.zip"))
    }

    @Test fun deletesAnArchiveAfterConfirming() {
        seedArchive("Trip.zip", Spk.KIND_ZIP)
        launch()
        touch("Trip.zip") { swipeLeft() }
        click(Str.del)
        waitForText(Str.confirmDelete("Trip.zip"))
        compose.onAllNodesWithText(Str.del).onLast().performClick()
        settle()
        waitFor { !shows("Trip.zip") }
        assertTrue(library().items.isEmpty())
        assertFalse(File(context.filesDir, "Trip.zip").exists())
    }

    @Test fun longPressCopiesThePasswordAndExports() {
        seedArchive("Vault.spk", Spk.KIND_SPK, "right")
        launch()
        touch("Vault.spk") { longClick() }
        click(Str.password)
        assertEquals(Str.noPasswordSaved, ShadowToast.getTextOfLatestToast())
        click("Vault.spk")
        field().performTextInput("right")
        click(Str.unlockExtract)
        waitForText("docs")
        back()
        waitForText("Vault.spk")
        touch("Vault.spk") { longClick() }
        click(Str.password)
        assertEquals(Str.passwordCopied, ShadowToast.getTextOfLatestToast())
        assertEquals("right", clipboard())
        touch("Vault.spk") { longClick() }
        click(Str.exportItem)
        waitForText(Str.exportTitle)
        assertTrue(shows(Str.safeCloud) && shows(Str.plaintextCloud))
        click(Str.decFolder)
        assertEquals(Intent.ACTION_SEND, chosen().action)
        touch("Vault.spk") { longClick() }
        click(Str.exportItem)
        click(Str.encSpk)
        assertEquals(Intent.ACTION_SEND, chosen().action)
    }

    @Test fun searchFiltersByName() {
        seedArchive("Trip.zip", Spk.KIND_ZIP)
        seedArchive("Taxes.zip", Spk.KIND_ZIP)
        launch()
        field().performTextInput("tri")
        settle()
        waitFor { !shows("Taxes.zip") }
        assertTrue(shows("Trip.zip"))
    }

    @Test fun aFileRemovedFromDiskLeavesTheList() {
        seedArchive("Trip.zip", Spk.KIND_ZIP)
        launch()
        waitForText("Trip.zip")
        File(context.filesDir, "Trip.zip").delete()
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor { !shows("Trip.zip") }
    }

    @Test fun licensesNameTheComponents() {
        launch()
        button("Settings")
        click(Str.acknowledgements)
        waitForText(Str.acknowledgementsIntro)
        assertTrue(shows("libarchive") && shows("OpenSSL (libcrypto)"))
        button("Back")
        waitForText(Str.settings)
    }
}
