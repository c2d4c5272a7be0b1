// Stand-in for the device's media index (the provider behind MediaStore), which Robolectric
// doesn't have: a ContentProvider for authority "media", backed by SQLite, that indexes the files
// on external storage when it is created and answers the app's own selection, projection and sort
// order. The images, video and audio URIs give only their kind. The tests and the start register
// it (Robolectric.setupContentProvider); the app never does.
package com.android.providers.media

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore.MediaColumns
import android.webkit.MimeTypeMap
import java.io.File

class MediaIndexProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, mime_type TEXT," +
                " _size INTEGER, date_modified INTEGER, duration INTEGER)"
        )
        Environment.getExternalStorageDirectory().walk().drop(1).forEach { index(it) }
        return true
    }

    private fun index(file: File) {
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
        db.insert("files", null, ContentValues().apply {
            put(MediaColumns.DATA, file.absolutePath)
            put(MediaColumns.DISPLAY_NAME, file.name)
            put(MediaColumns.MIME_TYPE, mime)
            put(MediaColumns.SIZE, file.length())
            put(MediaColumns.DATE_MODIFIED, file.lastModified() / 1000)
            if (mime?.startsWith("video/") == true) put(MediaColumns.DURATION, duration(file))
        })
    }

    /** The length in ms that the device's decoder reports, null where it reports none. */
    private fun duration(file: File): Long? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } catch (e: RuntimeException) {
            null
        } finally {
            retriever.release()
        }
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        // content://media/external/{images,video,audio}/media
        val kind = KINDS[uri.pathSegments.getOrNull(1)]
        val where = listOfNotNull(kind?.let { "mime_type LIKE ?" }, selection?.let { "($it)" }).joinToString(" AND ")
        val args = listOfNotNull(kind) + selectionArgs.orEmpty()
        return db.query("files", projection, where.ifEmpty { null }, args.toTypedArray(), null, null, sortOrder)
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    companion object {
        private val KINDS = mapOf("images" to "image/%", "video" to "video/%", "audio" to "audio/%")
    }
}
