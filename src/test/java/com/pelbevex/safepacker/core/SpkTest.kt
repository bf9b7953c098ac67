/*
 * Tests the Spk archive core end to end against real files: packing and extracting round trips,
 * password handling, kind detection by content, the capability table, refusals and password
 * generation. Each test instance builds a fresh temp tree with a "docs" folder (a small text file
 * plus a 200,000-byte binary in "sub") and a loose note. All archives and extraction targets are
 * written inside that tree. Spk is pointed at the same root before any test runs.
 */
package com.pelbevex.safepacker.core

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpkTest {
    /**
     * JUnit 4 creates a new instance for each test method, so every test gets its own temp root
     * and sample files.
     */
    private val root = Files.createTempDirectory("spk").toFile()
    private val docs = File(root, "docs").apply {
        File(this, "sub").mkdirs()
        File(this, "a.txt").writeText("alpha")
        // The pattern wraps modulo 256, so the data varies rather than repeating one byte; index
        // 37 gives 259, stored as 3.
        File(this, "sub/b.bin").writeBytes(ByteArray(200_000) { (it * 7).toByte() })
    }
    private val note = File(root, "note.txt").apply { writeText("plain note") }

    /**
     * Runs after the property initializers above, so the root and sample files already exist when
     * Spk is given the temp dir.
     */
    init { Spk.setTempDir(root.path) }

    /**
     * Maps each relative path to its bytes, or to null for a directory, and leaves out the top
     * directory itself. Bytes become Lists because ByteArray equality compares identity, not
     * content.
     */
    private fun tree(dir: File) = dir.walkTopDown().filter { it != dir }
        .associate { it.relativeTo(dir).path to (if (it.isFile) it.readBytes().toList() else null) }

    private fun pack(kind: Int, password: String, ext: String): String {
        // Each kind, password and extension gives its own file name, so archives from different
        // cases never overwrite each other.
        val dest = File(root, "out$kind$password$ext").path
        assertEquals(Spk.OK, Spk.packAs(listOf(docs.path, note.path), dest, kind, password))
        return dest
    }

    @Test fun packsAndExtractsBackTheSameTree() {
        // Both inputs sit at the archive's top level, so entries appear as "docs/...", the "docs"
        // directory itself, and "note.txt".
        val expected = tree(root.resolve("docs")).mapKeys { "docs/" + it.key } + mapOf("docs" to null, "note.txt" to note.readBytes().toList())
        for ((kind, password, ext) in listOf(Triple(Spk.KIND_SPK, "s3cret", ".spk"), Triple(Spk.KIND_ZIP, "s3cret", ".zip"), Triple(Spk.KIND_TARGZ, "", ".tar.gz"))) {
            val archive = pack(kind, password, ext)
            val out = File(root, "x$kind")
            val fractions = mutableListOf<Double>()
            assertEquals(Spk.OK, Spk.extract(archive, out.path, password) { fractions += it })
            assertEquals("kind $kind", expected, tree(out))
            // Progress must finish at exactly 1.0 and never go backwards.
            assertEquals(1.0, fractions.last(), 0.0)
            assertTrue(fractions.zipWithNext().all { (a, b) -> a <= b })
        }
    }

    @Test fun wrongOrMissingPasswordFailsAndWritesNothing() {
        for ((kind, ext) in listOf(Spk.KIND_SPK to ".spk", Spk.KIND_ZIP to ".zip")) {
            val archive = pack(kind, "right", ext)
            for (password in listOf("wrong", "")) {
                // The same folder is reused for both bad passwords, so it has to stay empty after
                // each failed attempt.
                val out = File(root, "bad$kind").apply { mkdirs() }
                assertEquals(Spk.ERR_BAD_PASSWORD, Spk.extract(archive, out.path, password))
                assertEquals(emptyList<String>(), out.list()!!.toList())
            }
        }
        // An SPK archive cannot be packed without a password.
        assertEquals(Spk.ERR_BAD_PASSWORD, Spk.packAs(listOf(note.path), File(root, "n.spk").path, Spk.KIND_SPK, ""))
    }

    @Test fun tellsKindsAndPasswordsFromContents() {
        val spk = pack(Spk.KIND_SPK, "pw", ".spk")
        val zipLocked = pack(Spk.KIND_ZIP, "pw", ".zip")
        val zipOpen = pack(Spk.KIND_ZIP, "", ".zip")
        val tgz = pack(Spk.KIND_TARGZ, "", ".tar.gz")
        val gz = File(root, "note.txt.gz").path
        assertEquals(Spk.OK, Spk.packAs(listOf(note.path), gz, Spk.KIND_GZ, ""))
        // Has a .zip extension but text content, so detection has to go by the contents and report
        // unknown.
        val disguised = File(root, "fake.zip").apply { writeText("not an archive") }.path
        val cases = listOf(
            Triple(spk, Spk.KIND_SPK, true), Triple(zipLocked, Spk.KIND_ZIP, true), Triple(zipOpen, Spk.KIND_ZIP, false),
            Triple(tgz, Spk.KIND_TARGZ, false), Triple(gz, Spk.KIND_GZ, false),
        )
        for ((path, kind, locked) in cases) {
            assertEquals(path, kind, Spk.archiveKind(path))
            assertTrue(path, Spk.archiveSupported(path))
            assertEquals(path, locked, Spk.needsPassword(path))
        }
        for (plain in listOf(note.path, disguised)) {
            assertEquals(Spk.KIND_UNKNOWN, Spk.archiveKind(plain))
            assertFalse(Spk.archiveSupported(plain))
            assertFalse(Spk.needsPassword(plain))
            assertEquals(Spk.ERR_UNSUPPORTED, Spk.extract(plain, File(root, "u").path, ""))
        }
        // A single stream extracts to the archive's name less its extension.
        assertEquals(Spk.OK, Spk.extract(gz, File(root, "g").path, ""))
        assertEquals("plain note", File(root, "g/note.txt").readText())
    }

    @Test fun capsAreTrueToTheCore() {
        val all = Spk.CAP_COMPRESS or Spk.CAP_EXTRACT
        val enc = all or Spk.CAP_ENCRYPT
        val expected = mapOf(
            Spk.KIND_SPK to enc, Spk.KIND_ZIP to enc, Spk.KIND_RAR to Spk.CAP_EXTRACT, Spk.KIND_7Z to all,
            Spk.KIND_TAR to all, Spk.KIND_TARGZ to all, Spk.KIND_TARBZ2 to all, Spk.KIND_TARXZ to all,
            Spk.KIND_TARZST to all, Spk.KIND_GZ to all, Spk.KIND_BZ2 to all, Spk.KIND_XZ to all,
            Spk.KIND_ZST to all, Spk.KIND_UNKNOWN to 0,
        )
        for ((kind, caps) in expected) assertEquals("kind $kind", caps, Spk.formatCaps(kind))
        // Every kind that claims compression packs for real and reads back as itself.
        for (kind in expected.keys.filter { Spk.canCompress(it) && it != Spk.KIND_SPK }) {
            val dest = File(root, "k$kind").path
            assertEquals("kind $kind", Spk.OK, Spk.packAs(listOf(note.path), dest, kind, ""))
            assertEquals("kind $kind", kind, Spk.archiveKind(dest))
        }
    }

    @Test fun refusesWhatAKindCantDo() {
        val dest = File(root, "r").path
        assertEquals(Spk.ERR_UNSUPPORTED, Spk.packAs(listOf(note.path), dest, Spk.KIND_RAR, ""))
        assertEquals(Spk.ERR_UNSUPPORTED, Spk.packAs(listOf(note.path), dest, Spk.KIND_7Z, "pw"))
        // GZ holds a single stream, so a directory source is refused.
        assertEquals(Spk.ERR_UNSUPPORTED, Spk.packAs(listOf(docs.path), dest, Spk.KIND_GZ, ""))
        assertEquals(Spk.ERR_OPEN, Spk.packAs(listOf(File(root, "missing").path), dest, Spk.KIND_ZIP, ""))
        assertEquals(Spk.ERR_OPEN, Spk.extract(File(root, "missing.zip").path, dest, ""))
        // None of the failed calls above may leave a partial output file behind.
        assertFalse(File(dest).exists())
    }

    @Test fun generatesStrongPasswords() {
        val a = Spk.generatePassword()
        // The range '!'..'~' is printable ASCII without the space character.
        assertTrue(a, a.length >= 16 && a.all { it in '!'..'~' })
        assertTrue(a != Spk.generatePassword())
    }
}
