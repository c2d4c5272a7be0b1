/*
 * Checks FileType on the plain JVM. The extension after the last dot, in any case, gives a type
 * code and a MIME type, and a name without a known extension gives null. The audio, video and
 * image predicates accept or reject the codes they are given.
 */
package com.share.file.utils.filecategory

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class FileTypeTest {
    @Test
    fun extensionAfterLastDotGivesTypeAndMime() {
        assertEquals(21 to "video/mp4", FileType.getFileType("clip.mp4")!!.let { it.fileType to it.mimeType })
        // a.b.JPG: only JPG counts, and upper case still gives image/jpeg.
        assertEquals(32 to "image/jpeg", FileType.getFileType("a.b.JPG")!!.let { it.fileType to it.mimeType })
        assertNull(FileType.getFileType("README"))
        assertNull(FileType.getFileType("notes.xyz"))
    }

    @Test
    fun extensionWithIUnderTurkishLocale() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("tr", "TR"))
        try {
            assertEquals(FileType.FILE_TYPE_GIF, FileType.getFileType("anim.gif")!!.fileType)
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun typeRanges() {
        assertTrue(FileType.isAudioFileType(FileType.FILE_TYPE_MID))
        assertFalse(FileType.isAudioFileType(14))
        assertTrue(FileType.isVideoFileType(FileType.FILE_TYPE_RMVB))
        assertFalse(FileType.isVideoFileType(FileType.FILE_TYPE_JPEG))
        assertTrue(FileType.isImageFileType(FileType.FILE_TYPE_WEBP))
        assertFalse(FileType.isImageFileType(38))
    }
}
