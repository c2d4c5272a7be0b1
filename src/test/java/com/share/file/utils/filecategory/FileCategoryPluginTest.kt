/*
 * Writes a fixed tree on emulated external storage before each test and registers
 * MediaIndexProvider under the media authority, which indexes that tree. It then launches the
 * activity and calls the com.share.file.filecategory channel. Most methods reply with a JSON
 * array, which list() decodes into LocalFileInfo records. The tests check which files come back
 * and their type group, order, size, date and duration.
 */
package com.share.file.utils.filecategory

import android.media.MediaMetadataRetriever
import android.os.Environment
import com.android.providers.media.MediaIndexProvider
import com.google.gson.Gson
import com.share.file.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileCategoryPluginTest {
    private val channel = "com.share.file.filecategory"
    private val root = Environment.getExternalStorageDirectory()
    private lateinit var dart: DartSide

    /**
     * modifiedSeconds is stored as milliseconds: the default 1_700_000_000 becomes
     * 1_700_000_000_000, which the picture test expects as modifiedDate.
     */
    private fun file(path: String, size: Int, modifiedSeconds: Long = 1_700_000_000) =
        File(root, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)); setLastModified(modifiedSeconds * 1000) }

    @Before
    fun storage() {
        file("Pictures/old.png", 500, 1_600_000_000)
        file("Pictures/new.jpg", 2000)
        file("Pictures/tiny.png", 10)
        File(root, "Pictures/album.jpg").mkdirs()
        file("Movies/clip.mp4", 3000).also {
            // The shadow retriever reports 1234 for this path; the provider stores it as duration,
            // and the video test reads it back.
            ShadowMediaMetadataRetriever.addMetadata(it.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1234")
        }
        file("Music/song.mp3", 800)
        // gone.mp3 is indexed here and deleted afterwards in one test, which leaves a row without
        // a file.
        file("Music/gone.mp3", 800)
        file("Documents/report.pdf", 100)
        file("Documents/letter.docx", 100)
        file("Documents/slides.pptx", 100)
        file("Documents/sheet.xlsx", 100)
        file("Documents/notes.txt", 100)
        // The leading dot makes a hidden name, which docas is expected to skip and doc to keep.
        file("Documents/.secret.pdf", 100)
        file("Download/pack.zip", 100)
        // A folder name with an apostrophe; pathWithQuote expects its file to be found like any
        // other.
        file("It's/quote.txt", 100)
        // The provider indexes only in onCreate, so every file above must exist before this line.
        Robolectric.setupContentProvider(MediaIndexProvider::class.java, "media")
        dart = DartSide()
    }

    private fun list(method: String, arguments: Any?): List<LocalFileInfo> =
        Gson().fromJson(dart.call(channel, method, arguments).value as String, Array<LocalFileInfo>::class.java).toList()

    private fun names(method: String, arguments: Any?) = list(method, arguments).map { it.fileName to it.fileType }

    @Test
    fun picturesAboveMinSizeNewestFirstWithoutDirectories() {
        // Only two pass: tiny.png is under 100 bytes and album.jpg is a directory. new.jpg
        // (1_700_000_000 s) comes before old.png (1_600_000_000 s).
        val pictures = list("picture", mapOf("picture_min_size" to 100, "picture_paths" to listOf("/Pictures")))
        assertEquals(listOf("new.jpg" to "image", "old.png" to "image"), pictures.map { it.fileName to it.fileType })
        assertEquals(File(root, "Pictures/new.jpg").path, pictures[0].filePath)
        assertEquals(2000L, pictures[0].fileSize)
        assertEquals(1_700_000_000_000L, pictures[0].modifiedDate)
    }

    @Test
    fun videosWithDuration() {
        // /Pictures is searched too but holds no video, so only clip.mp4 is expected.
        val videos = list("video", mapOf("picture_min_size" to 0, "picture_paths" to listOf("/Movies", "/Pictures")))
        assertEquals(listOf("clip.mp4" to "video"), videos.map { it.fileName to it.fileType })
        assertEquals(1234, videos[0].duration)
    }

    @Test
    fun audioSkipsRowWhoseFileIsGone() {
        File(root, "Music/gone.mp3").delete()
        // The index still has a row for gone.mp3, but its file is gone, so only song.mp3 is
        // expected.
        assertEquals(listOf("song.mp3" to "audio"), names("audio", listOf("/Music")))
    }

    @Test
    fun allTypesEachFileByItsGroup() {
        val all = names("all", listOf("/")).toSet()
        assertTrue(all.containsAll(setOf("new.jpg" to "image", "clip.mp4" to "video", "song.mp3" to "audio",
            "report.pdf" to "doc", "notes.txt" to "doc", "pack.zip" to "other")))
        // 14 is every file written in storage(), tiny.png and .secret.pdf included, with no
        // directories; each name is distinct, so the set loses nothing.
        assertEquals(14, all.size)
    }

    @Test
    fun docsAndOthers() {
        // Six in /Documents: the four office files, notes.txt and the hidden .secret.pdf.
        assertEquals(6, names("doc", listOf("/Documents")).count { it.second == "doc" })
        // /Music holds only audio, so pack.zip from /Download is the only match.
        assertEquals(listOf("pack.zip" to "other"), names("other", listOf("/Download", "/Music")))
    }

    @Test
    fun pathWithQuote() {
        assertEquals(listOf("quote.txt" to "doc"), names("doc", listOf("/It's")))
    }

    @Test
    fun docasTypesEachDocumentAndSkipsHiddenNames() {
        // docas takes no paths and searches all of storage, which yields six documents once
        // .secret.pdf is left out.
        val docs = names("docas", mapOf("min_size" to 0, "doc_Type" to "all")).toSet()
        assertEquals(setOf("report.pdf" to "pdf", "letter.docx" to "word", "slides.pptx" to "ppt",
            "sheet.xlsx" to "excel", "notes.txt" to "other", "quote.txt" to "other"), docs)
        assertEquals(listOf("report.pdf" to "pdf"), names("docas", mapOf("min_size" to 0, "doc_Type" to "pdf")))
    }

    @Test
    fun fileCountIsANumber() {
        // song.mp3 and gone.mp3 in /Music plus clip.mp4 in /Movies make 3, replied as a number
        // rather than JSON.
        assertEquals(3, dart.call(channel, "file_count", listOf("/Music", "/Movies")).value)
    }

    @Test
    fun scanAsksTheMediaScanner() {
        dart.call(channel, "scan", listOf("/Download"))
        // The scanner is expected to get the absolute /Download folder under the storage root.
        assertEquals(setOf(File(root, "Download").path), ShadowMediaScannerConnection.getSavedPaths())
    }

    @Test
    fun unknownMethodAndMissingArgument() {
        assertTrue(dart.call(channel, "no_such_method", null).notImplemented)
        // Without picture_min_size, picture is expected to fail with error code -1.
        assertEquals("-1", dart.call(channel, "picture", mapOf("picture_paths" to listOf("/Pictures"))).errorCode)
    }
}
