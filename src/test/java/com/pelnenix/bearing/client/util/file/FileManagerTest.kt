/*
 * Tests FileManager's zip extraction, bundled-asset copy, entry limits and file move, all writing
 * into a shared "out" folder under the app's files dir, plus Event.download against a HubStub.
 * zip() builds each test archive, and a Recorder captures the progress delegate's callbacks so
 * that each test compares the full sequence. Only the download test starts a hub, and it keeps the
 * hub in a field so that @After can stop it.
 */
package com.pelnenix.bearing.client.util.file

import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.hub.HubStub
import com.pelnenix.net.ILongRunningProcessDelegate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class FileManagerTest {
    private val files = FileManager.getInstance()
    private val dir = File(RuntimeEnvironment.getApplication().filesDir, "out")
    private var hub: HubStub? = null

    @After
    fun stopHub() {
        hub?.stop()
    }

    private fun zip(vararg entries: Pair<String, String>): String {
        // Each call overwrites the same in.zip, so a path returned earlier names the newest
        // archive.
        val zip = File(RuntimeEnvironment.getApplication().filesDir, "in.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            entries.forEach { (name, text) -> out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()) }
        }
        return zip.path
    }

    private class Recorder : ILongRunningProcessDelegate {
        val events = mutableListOf<Any>()
        /**
         * Percentages are stored as Ints and the end callbacks as strings, in call order.
         */
        override fun processDidUpdateToPercentComplete(percentComplete: Int) { events.add(percentComplete) }
        override fun processDidError(message: String, exception: Exception) { events.add("error") }
        override fun processDidComplete(result: Any?) { events.add("complete") }
    }

    @Test
    fun downloadUnzipsTheEventPackage() {
        val hub = HubStub.start(0, "stubs/hub/data").also { hub = it }
        PreferencesHelper.hubBaseUrl = hub.baseUrl()
        assertNull(Event.download("ev-current"))
        val guide = File(FileManager.getEventAssetAbsolutePath("ev-current"), "guide.json").readText()
        assertEquals(3, JSONObject(guide).getJSONArray("cards").length())
        // HubStub.zip swaps "{hub}" in each file for its base URL, so finding that URL shows the
        // served package was unpacked as sent.
        assertTrue(guide.contains("${hub.baseUrl()}/api/v3/live-qa/"))
        assertTrue(PreferencesHelper.isEventGuideFirstSyncComplete("ev-current"))
    }

    @Test
    fun unzipWritesEntriesAndRefusesEscapingNames() {
        val ok = Recorder()
        assertEquals("b/c.txt", files.unzipZipArchiveFromPathToPath(zip("a.txt" to "1", "b/c.txt" to "2"), dir.path, true, ok))
        assertEquals("2", File(dir, "b/c.txt").readText())
        // Two entries give 0, then 50 after the first entry, 100 after the second, a final 100,
        // and then complete.
        assertEquals(listOf<Any>(0, 50, 100, 100, "complete"), ok.events)

        val bad = Recorder()
        // An entry named "../x" would land beside dir, so the call must return null, write nothing
        // there, and end with error instead of complete.
        assertNull(files.unzipZipArchiveFromPathToPath(zip("../x" to "evil"), dir.path, true, bad))
        assertFalse(File(dir.parentFile, "x").exists())
        assertEquals(listOf<Any>(0, 100, "error"), bad.events)
    }

    @Test
    fun bundledAssetsAreUnzippedAndCopied() {
        val recorder = Recorder()
        assertEquals("b/c.txt", files.unzipZipArchiveFromPathToPath("docs/pack.zip", dir.path, true, recorder))
        assertEquals("1", File(dir, "a.txt").readText())
        assertEquals("2", File(dir, "b/c.txt").readText())
        // From a bundled asset, progress goes from 0 straight to 100, with no per-entry steps.
        assertEquals(listOf<Any>(0, 100, "complete"), recorder.events)

        FileManager.copyFromBundle("docs/note.txt", File(dir, "note.txt").path)
        assertEquals("Bundled with the app.\n", File(dir, "note.txt").readText())

        val failed = Recorder()
        // Extracting into note.txt, which is a file rather than a folder, must fail with null and
        // an error callback.
        assertNull(files.unzipZipArchiveFromPathToPath("docs/pack.zip", File(dir, "note.txt").path, true, failed))
        assertEquals(listOf<Any>(0, 100, "error"), failed.events)
    }

    @Test
    fun targetNameAndOverwrite() {
        assertEquals("t.txt", files.unzipZipArchiveFromPathToPathWithTargetFilename(zip("a.txt" to "1"), dir.path, "t.txt"))
        assertEquals("1", File(dir, "t.txt").readText())
        assertFalse(File(dir, "a.txt").exists())

        // The third argument decides overwriting: false keeps "1", and true replaces it with "2".
        // These calls pass no delegate.
        files.unzipZipArchiveFromPathToPath(zip("t.txt" to "2"), dir.path, false)
        assertEquals("1", File(dir, "t.txt").readText())
        files.unzipZipArchiveFromPathToPath(zip("t.txt" to "2"), dir.path, true)
        assertEquals("2", File(dir, "t.txt").readText())
    }

    @Test
    fun limitsAllowTheirBoundary() {
        // Both limits are inclusive: 1024 entries and 104857600 bytes (100 MiB) pass, and one more
        // of either throws IllegalStateException.
        files.validateEntryCount(1024)
        files.validateEntrySize(100L * 1024 * 1024)
        assertThrows(IllegalStateException::class.java) { files.validateEntryCount(1025) }
        assertThrows(IllegalStateException::class.java) { files.validateEntrySize(100L * 1024 * 1024 + 1) }
    }

    @Test
    fun moveReplacesAnExistingDestination() {
        val from = File(dir, "new").apply { parentFile!!.mkdirs(); writeText("new") }
        val to = File(dir, "sub/old").apply { parentFile!!.mkdirs(); writeText("old") }
        assertTrue(files.moveFileSafely(from.path, to.path))
        assertEquals("new", to.readText())
        assertFalse(from.exists())
        // No "old.bak" may remain beside the destination after a successful move.
        assertFalse(File(to.path + ".bak").exists())
    }
}
