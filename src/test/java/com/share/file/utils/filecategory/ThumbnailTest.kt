/*
 * Asks load_thumbnail for a thumbnail of a given size, from a real PNG and from a video file. The
 * request carries the file as LocalFileInfo JSON, plus width and height. thumbnail() requires the
 * reply to start with the JPEG bytes FF D8 FF. Glide is torn down after each test, so the next
 * test starts afresh.
 */
package com.share.file.utils.filecategory

import android.os.Environment
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.share.file.DartSide
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ThumbnailTest {
    private val root = Environment.getExternalStorageDirectory()

    @After
    fun tearDownGlide() = Glide.tearDown()

    private fun thumbnail(file: File, fileType: String, width: Int, height: Int): ByteArray {
        val info = LocalFileInfo().apply { filePath = file.path; this.fileType = fileType }
        val arguments = mapOf("thumbnail_file" to Gson().toJson(info), "thumbnail_width" to width, "thumbnail_height" to height)
        val bytes = DartSide().call("com.share.file.filecategory", "load_thumbnail", arguments).value as ByteArray
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte()), bytes.copyOf(3))
        return bytes
    }

    @Test
    fun imageGivesJpegOfTheAskedSize() {
        // A 40×30 PNG is asked for at 16×12, the same 4:3 ratio; the reply is expected to be
        // exactly that size.
        val png = File(root, "photo.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        val jpeg = ImageIO.read(ByteArrayInputStream(thumbnail(png, "image", 16, 12)))
        assertEquals(16 to 12, jpeg.width to jpeg.height)
    }

    @Test
    fun videoGivesJpeg() {
        // The video is 2000 zero bytes; only the JPEG start is checked, not the size.
        thumbnail(File(root, "clip.mp4").apply { writeBytes(ByteArray(2000)) }, "video", 16, 16)
    }
}
