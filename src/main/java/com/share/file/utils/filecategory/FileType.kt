/*
 * Maps file extensions to a numeric media type and a MIME type, and classifies type numbers as
 * audio, video or image by fixed ranges. The init block fills the maps once, when the object is
 * first touched. getFileType then looks up the upper-cased extension of a path, and the
 * is*FileType checks compare the returned number against the range bounds. Separate sets list
 * document MIME types and suffixes.
 */
package com.share.file.utils.filecategory

import java.util.HashMap
import java.util.HashSet
import java.util.Locale

object FileType {
    class MediaFileType(val fileType: Int, val mimeType: String)

    /**
     * Document suffixes are stored lower-case, unlike the upper-case keys of sFileTypeMap, so a
     * caller must lower-case an extension before checking it against docSuffix.
     */
    var docMimeTypes: HashSet<String> = object : HashSet<String>() {
        init {
            add("text/plain")
            add("application/pdf")
            add("application/msword")
            add("application/vnd.ms-excel")
        }
    }

    var docSuffix: HashSet<String> = object : HashSet<String>() {
        init {
            add("txt")
            add("doc")
            add("docx")
            add("xls")
            add("xlsx")
            add("pdf")
        }
    }

    /**
     * The bounds leave 14 to 20 unused, so a type in that gap counts as none of audio, video or
     * image. Each FILE_TYPE constant below falls inside one of the ranges.
     */
    private const val FIRST_AUDIO_FILE_TYPE: Int = 1
    private const val LAST_AUDIO_FILE_TYPE: Int = 10
    private const val FIRST_MIDI_FILE_TYPE: Int = 11
    private const val LAST_MIDI_FILE_TYPE: Int = 13
    private const val FIRST_VIDEO_FILE_TYPE: Int = 21
    private const val LAST_VIDEO_FILE_TYPE: Int = 31
    private const val FIRST_IMAGE_FILE_TYPE: Int = 32
    private const val LAST_IMAGE_FILE_TYPE: Int = 37
    const val FILE_TYPE_MP3: Int = 1
    const val FILE_TYPE_M4A: Int = 2
    const val FILE_TYPE_WAV: Int = 3
    const val FILE_TYPE_AMR: Int = 4
    const val FILE_TYPE_AWB: Int = 5
    const val FILE_TYPE_WMA: Int = 6
    const val FILE_TYPE_OGG: Int = 7
    const val FILE_TYPE_AAC: Int = 8
    const val FILE_TYPE_MKA: Int = 9
    const val FILE_TYPE_FLAC: Int = 10
    const val FILE_TYPE_MID: Int = 11
    const val FILE_TYPE_SMF: Int = 12
    const val FILE_TYPE_IMY: Int = 13
    const val FILE_TYPE_MP4: Int = 21
    const val FILE_TYPE_M4V: Int = 22
    const val FILE_TYPE_3GPP: Int = 23
    const val FILE_TYPE_3GPP2: Int = 24
    const val FILE_TYPE_WMV: Int = 25
    const val FILE_TYPE_ASF: Int = 26
    const val FILE_TYPE_MKV: Int = 27
    const val FILE_TYPE_MP2TS: Int = 28
    const val FILE_TYPE_AVI: Int = 29
    const val FILE_TYPE_WEBM: Int = 30
    const val FILE_TYPE_RMVB: Int = 31
    const val FILE_TYPE_JPEG: Int = 32
    const val FILE_TYPE_GIF: Int = 33
    const val FILE_TYPE_PNG: Int = 34
    const val FILE_TYPE_BMP: Int = 35
    const val FILE_TYPE_WBMP: Int = 36
    const val FILE_TYPE_WEBP: Int = 37
    /**
     * Keyed by upper-case extension, and a second registration of the same extension replaces the
     * first. sMimeTypeMap maps a MIME type to the last type number registered with it.
     */
    private val sFileTypeMap = HashMap<String, MediaFileType>()
    private val sMimeTypeMap = HashMap<String, Int>()

    fun addFileType(extension: String, fileType: Int, mimeType: String) {
        sFileTypeMap.put(extension, MediaFileType(fileType, mimeType))
        sMimeTypeMap.put(mimeType, fileType)
    }

    // 第四个参数不参与登记
    fun addFileType(extension: String, fileType: Int, mimeType: String, mtpFormat: Int) {
        addFileType(extension, fileType, mimeType)
    }

    fun getFileType(path: String): MediaFileType? {
        // A path with no dot returns null. Only the text after the last dot is used, so
        // archive.tar.gz looks up GZ. A dotted directory with a plain file name, such as
        // a.b/readme, looks up B/README, and neither key is in the map.
        val lastDot = path.lastIndexOf(".")
        if (lastDot < 0) return null
        // Keys are registered upper-case, so "clip.mp4" becomes "MP4" and yields type 21 with
        // video/mp4. Locale.ROOT keeps i as I under any default locale, such as Turkish.
        return sFileTypeMap.get(path.substring(lastDot + 1).uppercase(Locale.ROOT))
    }

    /**
     * MIDI types 11 to 13 also count as audio, so 12 returns true and 14 returns false.
     */
    fun isAudioFileType(fileType: Int): Boolean {
        return (
                (fileType >= FIRST_AUDIO_FILE_TYPE) &&
                        (fileType <= LAST_AUDIO_FILE_TYPE))
                ||
                ((fileType >= FIRST_MIDI_FILE_TYPE) &&
                        (fileType <= LAST_MIDI_FILE_TYPE))

    }

    fun isVideoFileType(fileType: Int): Boolean {
        return ((fileType >= FIRST_VIDEO_FILE_TYPE) &&
                (fileType <= LAST_VIDEO_FILE_TYPE))
    }

    fun isImageFileType(fileType: Int): Boolean {
        return ((fileType >= FIRST_IMAGE_FILE_TYPE) &&
                (fileType <= LAST_IMAGE_FILE_TYPE))
    }

    /**
     * This block must stay below the two map declarations. Object members initialize in textual
     * order, so otherwise the maps would still be null when it runs.
     */
    init {
        addFileType(
            "MP3",
            FILE_TYPE_MP3, "audio/mpeg", 0x00003009
        );
        addFileType(
            "M4A",
            FILE_TYPE_M4A, "audio/mp4", 0x0000300B
        );
        addFileType(
            "WAV",
            FILE_TYPE_WAV, "audio/x-wav",
            0x00003008
        );
        addFileType("AMR", FILE_TYPE_AMR, "audio/amr");
        addFileType("AWB", FILE_TYPE_AWB, "audio/amr-wb");
        addFileType("OGG", FILE_TYPE_OGG, "application/ogg", 0x0000B902);
        addFileType("OGA", FILE_TYPE_OGG, "application/ogg", 0x0000B902);
        addFileType(
            "AAC",
            FILE_TYPE_AAC, "audio/aac", 0x0000B903
        );
        // AAC is registered twice, so getFileType("x.aac") returns audio/aac-adts, while both aac
        // MIME types map to type 8.
        addFileType(
            "AAC",
            FILE_TYPE_AAC, "audio/aac-adts",
            0x0000B903
        );
        addFileType("MKA", FILE_TYPE_MKA, "audio/x-matroska");
        addFileType("FLAC", FILE_TYPE_FLAC, "audio/flac");

        // MPEG and MPG share type 21 with MP4 but keep video/mpeg. Because M4V is added after MP4,
        // video/mp4 maps to 22 in sMimeTypeMap.
        addFileType("MPEG", FILE_TYPE_MP4, "video/mpeg", 0x0000300B);
        addFileType("MPG", FILE_TYPE_MP4, "video/mpeg", 0x0000300B);
        addFileType("MP4", FILE_TYPE_MP4, "video/mp4", 0x0000300B);
        addFileType("M4V", FILE_TYPE_M4V, "video/mp4", 0x0000300B);
        addFileType(
            "3GP",
            FILE_TYPE_3GPP, "video/3gpp", 0x0000B984
        );
        addFileType(
            "3GPP",
            FILE_TYPE_3GPP, "video/3gpp", 0x0000B984
        );
        addFileType(
            "3G2",
            FILE_TYPE_3GPP2, "video/3gpp2",
            0x0000B984
        );
        addFileType(
            "3GPP2",
            FILE_TYPE_3GPP2, "video/3gpp2",
            0x0000B984
        );
        addFileType("MKV", FILE_TYPE_MKV, "video/x-matroska");
        addFileType("WEBM", FILE_TYPE_WEBM, "video/webm");
        addFileType("TS", FILE_TYPE_MP2TS, "video/mp2ts");
        addFileType("AVI", FILE_TYPE_AVI, "video/avi");
        addFileType("RMVB", FILE_TYPE_RMVB, "video/rmvb");

        addFileType("JPG", FILE_TYPE_JPEG, "image/jpeg", 0x00003801);
        addFileType(
            "JPEG",
            FILE_TYPE_JPEG, "image/jpeg", 0x00003801
        );
        addFileType("GIF", FILE_TYPE_GIF, "image/gif", 0x00003807);
        addFileType("PNG", FILE_TYPE_PNG, "image/png", 0x0000380B);
        addFileType("BMP", FILE_TYPE_BMP, "image/x-ms-bmp", 0x00003804);
        addFileType("WBMP", FILE_TYPE_WBMP, "image/vnd.wap.wbmp");
        addFileType("WEBP", FILE_TYPE_WEBP, "image/webp");
    }
}
