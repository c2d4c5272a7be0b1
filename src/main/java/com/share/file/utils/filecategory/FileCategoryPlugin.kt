/*
 * Lists files on external storage by category for a Flutter method channel, using Android
 * MediaStore queries. Each call runs on a background executor. onMethodCall dispatches by method
 * name to a query helper, which prefixes the given paths with the storage root and builds an SQL
 * selection from path, size and MIME lists read from two JSON assets at construction. It runs the
 * query newest-modified first and turns each row into a LocalFileInfo by checking the file on
 * disk. Results go back as Gson JSON, posted to the main-thread handler. setRoot rewrites the
 * caller's list in place, so each list goes through one helper only once.
 */
package com.share.file.utils.filecategory

import android.content.Context
import android.database.Cursor
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log

import com.google.gson.Gson

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 文件类型插件
 */
class FileCategoryPlugin(private val context: Context, messenger: BinaryMessenger?) :
    MethodChannel.MethodCallHandler {
    private val gson = Gson()
    /**
     * Prefix that setRoot adds to every path argument; getDocFile also uses it alone, so that
     * query covers the whole external storage tree.
     */
    private val rootPath = Environment.getExternalStorageDirectory().absolutePath
    /**
     * Every result, error or notImplemented reply is posted through this main-looper handler,
     * because onMethodCall does its work on an executor thread.
     */
    internal val ui = Handler(Looper.getMainLooper())

    private val thumbnailLoadHelp: ThumbnailLoadHelper

    //-------------------协议类型-------------------------

    /**
     * 公用文件类型
     */
    private val commMime: CommMime
    /**
     * doc 文档 文件集合
     */
    private val docMime: CommMime

    /**
     * The common asset must supply image, video, audio, doc and other lists, and the doc asset
     * word, pdf, ppt, excel and other lists. Any missing list makes a !! below throw, so the
     * constructor fails.
     */
    init {
        thumbnailLoadHelp = ThumbnailLoadHelper.getInstance()
        MethodChannel(messenger!!, CHANNEL_NAME).setMethodCallHandler(this)
        commMime = gson.fromJson(
            readMime("common_files_class.json", context),
            CommMime::class.java
        )
        // The union keeps the order image, video, audio, doc, other and keeps duplicates;
        // buildSelectionMime uses it for FILEALL.
        commMime.all = ArrayList()
        commMime.all!!.addAll(commMime.image!!)
        commMime.all!!.addAll(commMime.video!!)
        commMime.all!!.addAll(commMime.audio!!)
        commMime.all!!.addAll(commMime.doc!!)
        commMime.all!!.addAll(commMime.other!!)
        docMime = gson.fromJson(
            readMime(
                "doc_files_class.json",
                context
            ), CommMime::class.java
        )
        // The union of the five document sublists, used when the requested document type is "all".
        docMime.docAll = ArrayList()
        docMime.docAll!!.addAll(docMime.docMime!!.word!!)
        docMime.docAll!!.addAll(docMime.docMime!!.pdf!!)
        docMime.docAll!!.addAll(docMime.docMime!!.ppt!!)
        docMime.docAll!!.addAll(docMime.docMime!!.excel!!)
        docMime.docAll!!.addAll(docMime.docMime!!.other!!)
    }

    /**
     * 创建sql文档类型语句
     *
     * @param type 文档类型
     * @return sql语句
     */
    private fun buildDocSelectionMime(type: String?): String {
        var mimes: List<String?>? = ArrayList()
        // The type constants are distinct strings, so at most one of these assignments applies.
        if (type == ALL) mimes = docMime.docAll
        if (type == DocType.WORD) mimes = docMime.docMime!!.word
        if (type == DocType.PDF) mimes = docMime.docMime!!.pdf
        if (type == DocType.PPT) mimes = docMime.docMime!!.ppt
        if (type == DocType.EXCEL) mimes = docMime.docMime!!.excel
        if (type == DocType.OTHER) mimes = docMime.docMime!!.other
        // A missing type, or one that matches no branch, keeps the empty list and yields "0",
        // which matches no row, so the query returns no documents.
        if (mimes!!.isEmpty()) {
            return "0"
        }
        val builder = StringBuilder()
        builder.append("(")
        for (mime in mimes) {
            // For mimes ["application/pdf", "text/plain"] this builds "(mime_type ==
            // 'application/pdf' or mime_type == 'text/plain')".
            builder.append("mime_type == ").append("'" + mime + "'").append(" or ")
        }
        // Drops the trailing " or ", which is four characters, before closing the parenthesis.
        return builder.substring(0, builder.length - 4) + ")"
    }

    /**
     * 过滤隐藏文件
     *
     * @return sql语句
     */
    private fun buildSelectionFilterHiddenFile(): String {
        // In LIKE, "_" matches any single character, so this excludes every display name of two or
        // more characters that starts with a dot.
        return "( " + MediaStore.Files.FileColumns.DISPLAY_NAME + " NOT LIKE '._%')"
    }

    /**
     * 创建sql文件类型语句
     *
     * @param type 文件类型
     * @return sql语句
     */
    private fun buildSelectionMime(type: Int): String {
        // Only FILEALL, FILEOTHER and FILEDOC select a list; any other code keeps the empty list.
        var mimes: List<String?>? = ArrayList()
        if (type == FILEALL) mimes = commMime.all
        if (type == FILEOTHER) mimes = commMime.other
        if (type == FILEDOC) mimes = commMime.doc
        // Unlike buildDocSelectionMime, an empty list yields an empty string rather than "0".
        if (mimes!!.isEmpty()) {
            return ""
        }
        val builder = StringBuilder()
        builder.append("(")
        for (mime in mimes) {
            builder.append("mime_type == ").append("'" + mime + "'").append(" or ")
        }
        return builder.substring(0, builder.length - 4) + ")"
    }


    /**
     * Each path becomes a prefix match on the data column, so everything below that directory
     * matches. One path gets no parentheses, e.g. ["/x/DCIM"] gives "_data like '/x/DCIM%'".
     * Several paths are OR-ed inside parentheses. An empty list throws in substring, because only
     * "(" has been built.
     */
    private fun buildSelectionPaths(paths: List<String>?): String {
        // 单引号需转义，避免路径中的引号破坏sql语句
        if (paths!!.size == 1) {
            return MediaStore.Files.FileColumns.DATA + " like '" + paths[0].replace("'", "''") + "%'"
        }
        val builder = StringBuilder()
        builder.append("(")
        for (path in paths) {
            builder.append(MediaStore.Files.FileColumns.DATA).append(" like ")
                .append("'${path.replace("'", "''")}%'")
                .append(" or ")
        }
        return builder.substring(0, builder.length - 4) + ')'
    }

    /**
     * 查询结果转为文件路径信息
     *
     * @param cursor 指针
     * @return 文件路径信息
     */
    private fun convertFileInfos(cursor: Cursor?, fileType: String): List<LocalFileInfo> {
        // Skips rows whose file no longer exists on disk and rows for directories. An empty
        // fileType classifies each row by its MIME type through getMimeType; any other value is
        // stored as given.
        val list: MutableList<LocalFileInfo> = ArrayList()
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // getFileInfo returns null when the file is missing or a column read fails; such
                // rows are skipped, not returned.
                val info = getFileInfo(cursor) ?: continue
                if (!info.isDir) {
                    if (fileType.isEmpty()) {
                        info.fileType = getMimeType(cursor)
                    } else {
                        info.fileType = fileType
                    }
                    try {
                        // Only rows typed as video read the duration column. If the column is
                        // absent, the exception is swallowed and the duration keeps its default.
                        if (info.fileType.contains("video")) {
                            info.duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"))
                        }
                    } catch (e: Exception) {
                    }
                    list.add(info)
                }
            }
        }
        return list
    }

    /****************************文档类型  */
    private fun getDocFile(minSize: Int?, docType: String?): List<LocalFileInfo?>? {
        // All clauses are AND-ed, so an unknown document type adds "0" and the query matches
        // nothing. The size test is strictly greater than minSize.
        val selection: String = (" " + buildSelectionFilterHiddenFile() + " and "
                + buildSelectionPaths(listOf(rootPath)) + " and " + MediaStore.Files.FileColumns.SIZE
                + " > " + minSize + " and " + buildDocSelectionMime(docType))
        val cursor = context.contentResolver.query(
            MediaStore.Files.getContentUri("external"), null, selection, null, SORT
        )
        val list: MutableList<LocalFileInfo?> = ArrayList()
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val info = getFileInfo(cursor) ?: continue
                if (!info.isDir) {
                    // Rows are typed per MIME type by getDocMime, not forced to one value.
                    info.fileType = getDocMime(cursor)
                    list.add(info)
                }
            }
        }
        cursor?.close()
        return list
    }

    /**
     * 获取文件类型
     *
     * @param cursor   指针
     * @return 文件类型
     */
    private fun getDocMime(cursor: Cursor): String {
        // Checks word, pdf, ppt, then excel; the first list containing the MIME type wins.
        // Anything else, including MIME types from the doc "other" list, becomes DocType.OTHER. A
        // missing column returns FileType.OTHER, the same string.
        val mime = try {
            cursor.getString(cursor.getColumnIndexOrThrow("mime_type"))
        } catch (e: Exception) {
            return FileType.OTHER
        }
        if (docMime.docMime!!.word!!.contains(mime)) {
            return DocType.WORD
        }
        if (docMime.docMime!!.pdf!!.contains(mime)) {
            return DocType.PDF
        }
        if (docMime.docMime!!.ppt!!.contains(mime)) {
            return DocType.PPT
        }
        return if (docMime.docMime!!.excel!!.contains(mime)) {
            DocType.EXCEL
        } else {
            DocType.OTHER
        }
    }

    /**
     * 文件统计信息
     *
     * @param list 路径列表
     * @return 返回统计值
     */
    private fun getFileCount(list: MutableList<String>): Int {
        // Mutates list in place to absolute paths. Counts only files of size above zero whose MIME
        // type is in commMime.all. The aggregate projection returns a single row; the summed size
        // is only logged, and the count is narrowed from Long to Int.
        setRoot(list)
        val projection = arrayOf("COUNT(*)", "SUM(_size)")
        val selection: String = (buildSelectionPaths(list) + " and "
                + buildSelectionMime(FILEALL) + " and " + MediaStore.Files.FileColumns.SIZE + " > 0")
        val cursor =
            context.contentResolver.query(MediaStore.Files.getContentUri("external"), projection, selection, null, null)
        var fileCount: Long = 0
        var fileSize: Long = 0
        if (cursor != null) {
            if (cursor.moveToNext()) {
                fileCount = cursor.getLong(0)
                fileSize = cursor.getLong(1)
                Log.v(TAG, "Retrieved  info >>> count:$fileCount size:$fileSize")
            }
            cursor.close()
        }
        return fileCount.toInt()
    }

    /**
     * DATE_MODIFIED is stored in seconds and multiplied by 1000 to get milliseconds, e.g. 1234
     * becomes 1234000. Any exception leaves info null, so the row is dropped.
     */
    private fun getFileInfo(cursor: Cursor?): LocalFileInfo? {
        var info: LocalFileInfo? = null
        if (cursor != null) {
            try {
                if (cursor.count != 0) {
                    val path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA))
                    info = getFileInfo(path)
                    if (info != null) {
                        info.modifiedDate = (cursor.getLong(
                            cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED))
                                * 1000)
                    }
                }
            } catch (e: Exception) {
            }
        }
        return info
    }

    /**
     * Queries a media-specific content URI with no MIME filter. A minSize of zero or less omits
     * the size clause, and every row of fileType is forced to the given type.
     */
    private fun getMedia(
        minSize: Int,
        paths: MutableList<String>?,
        imageUri: Uri,
        fileType: String
    ): List<LocalFileInfo> {
        setRoot(paths)
        val cursor = context.contentResolver.query(
            imageUri, null,
            buildSelectionPaths(paths) + if (minSize > 0) " and " + MediaStore.Files.FileColumns.SIZE + " > " + minSize else "",
            null, SORT
        )
        val list = convertFileInfos(cursor, fileType)
        cursor?.close()
        return list
    }
    /****************************图片类型  */
    fun getPicture(minSize: Int, paths: MutableList<String>?): List<LocalFileInfo> {
        // Images under the given paths larger than minSize bytes, each typed "image".
        return getMedia(minSize, paths, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, FileType.IMG)
    }

    /**
     * 获取文件类型
     *
     * @param cursor 指针
     * @return 文件类型
     */
    private fun getMimeType(cursor: Cursor): String {
        val mime = try {
            cursor.getString(cursor.getColumnIndexOrThrow("mime_type"))
        } catch (e: Exception) {
            return FileType.OTHER
        }
        return if (commMime.image!!.contains(mime)) {
            FileType.IMG
        } else if (commMime.video!!.contains(mime)) {
            FileType.VIDEO
        } else if (commMime.audio!!.contains(mime)) {
            FileType.AUDIO
        } else if (commMime.doc!!.contains(mime)) {
            FileType.DOC
        } else {
            FileType.OTHER
        }
    }
    /****************************** 音乐文件类型  */
    /**
     * 音乐文件
     *
     * @param paths    path 列表
     */
    fun getMusic(paths: MutableList<String>?): List<LocalFileInfo> {
        // Passes 0 as the minimum size, so no size filter applies to audio.
        return getMedia(0, paths, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, FileType.AUDIO)
    }

    /*********************************视频所有文件  */
    fun getVideo(minSize: Int, paths: MutableList<String>?): List<LocalFileInfo> {
        // Rows typed "video" also get their duration read in convertFileInfos.
        return getMedia(
            minSize,
            paths,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            FileType.VIDEO
        ) // 返回数据集
    }

    /**
     * Size, permissions and hidden flag come from the file system, not from MediaStore, so they
     * reflect the file at read time.
     */
    private fun getFileInfo(path: String): LocalFileInfo? {
        val f = File(path)
        if (!f.exists()) {
            return null
        }
        val info = LocalFileInfo()
        info.canRead = f.canRead()
        info.canWrite = f.canWrite()
        info.isHidden = f.isHidden
        info.fileName = getNameFromFilepath(path)
        info.isDir = f.isDirectory
        info.filePath = path
        info.fileSize = f.length()
        return info
    }

    /**
     * Returns the text after the last '/'. For example "/a/b.txt" gives "b.txt", while a path
     * without '/' or ending in '/' gives "".
     */
    private fun getNameFromFilepath(mFilepath: String): String {
        var fileName = ""
        val pos = mFilepath.lastIndexOf('/')
        if (pos != -1) {
            fileName = mFilepath.substring(pos + 1)
        }
        return fileName
    }

    /**
     * 文件类型
     *
     * @param paths 路径列表
     * @param otherOnly 为true时只查询其他类型文件
     */
    fun getAllFile(paths: MutableList<String>?, otherOnly: Boolean): List<LocalFileInfo> {
        // With otherOnly, it filters on the "other" MIME list and types every row "other".
        // Otherwise it filters on the full union and classifies each row by its MIME type.
        setRoot(paths)
        val selection: String = (buildSelectionPaths(paths) + " and "
                + buildSelectionMime(if (otherOnly) FILEOTHER else FILEALL))
        val cursor = context.contentResolver.query(
            MediaStore.Files.getContentUri("external"), null, selection, null, SORT
        )
        val list = convertFileInfos(cursor, if (otherOnly) FileType.OTHER else "")
        cursor?.close()
        return list
    }

    /**
     * 文档文件类型包含
     *
     * @param paths 路径列表
     */
    fun getDoc(paths: MutableList<String>?): List<LocalFileInfo> {
        setRoot(paths)
        // Filters on the common doc MIME list and types every row "doc"; getDocFile is the variant
        // that splits documents into subtypes.
        val selection: String = buildSelectionPaths(paths) + " and " + buildSelectionMime(FILEDOC)
        val cursor = context.contentResolver.query(
            MediaStore.Files.getContentUri("external"), null, selection, null, SORT
        )
        val list = convertFileInfos(cursor, FileType.DOC)
        cursor?.close()
        return list
    }

    /**
     * 刷新指定的文件路径，这个方法，只刷新文件类型包含的文件
     * @param paths 路径列表
     */
    fun scan(paths: MutableList<String>) {
        // The paths are absolute after setRoot. MediaScannerConnection.scanFile works
        // asynchronously, so this returns before scanning ends.
        setRoot(paths)
        try {
            // With no MIME types the scanner takes each file's type from its extension. Failures
            // are ignored and the per-file callback does nothing.
            MediaScannerConnection.scanFile(
                context, paths.toTypedArray(), null
            ) { path, uri -> }
        } catch (ignore: Exception) {
        }
    }

    /**
     * path加根目录
     * @param paths 路径列表
     */
    private fun setRoot(paths: MutableList<String>?) {
        // Prepends rootPath by plain concatenation, so inputs need a leading '/' (e.g. "/DCIM"
        // becomes rootPath + "/DCIM"). Calling it twice on the same list prefixes twice, and a
        // null list throws.
        val size = paths!!.size
        for (i in 0 until size) {
            paths[i] = rootPath + paths[i]
        }
    }

    /**
     * 读取文件类型信息
     * @param fileName assets中的文件名
     * @param context 上下文
     * @return 文件内容
     */
    private fun readMime(fileName: String, context: Context): String {
        // Lines are joined without separators, which JSON tolerates as long as no string value
        // spans lines. On an IOException it returns whatever was read so far, possibly empty.
        val stringBuilder = StringBuilder()
        //读取json文件
        try {
            val assetManager = context.assets
            BufferedReader(
                InputStreamReader(
                    assetManager.open(fileName)
                )
            ).use { bf ->
                var line: String?
                while ((bf.readLine().also { line = it }) != null) {
                    stringBuilder.append(line)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return stringBuilder.toString()
    }

    /**
     * Each branch replies exactly once through ui, except LOAD_THUMBNAIL, which replies only when
     * the helper invokes load. Any exception, including a missing !! argument or a failed cast,
     * becomes an error reply.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        MThreadTool.executorService.execute {
            try {
                val method = call.method
                if (method == null) {
                    ui.post { result.notImplemented() }
                    return@execute
                }
                var resultStr = ""
                when (method) {
                    // Picture and video take a map with picture_min_size and picture_paths. The
                    // audio, all, doc, other, scan and file_count methods instead take a bare
                    // string list as their arguments.
                    PICTURE -> resultStr = gson.toJson(
                        getPicture(
                            call.argument<Int>(PICTURE_MIN_SIZE)!!,
                            call.argument<MutableList<String>>(PICTURE_PATHS)
                        )
                    )

                    VIDEO -> resultStr = gson.toJson(
                        getVideo(
                            call.argument<Int>(PICTURE_MIN_SIZE)!!,
                            call.argument<MutableList<String>>(PICTURE_PATHS)
                        )
                    )

                    AUDIO -> resultStr = gson.toJson(
                        getMusic(
                            call.arguments as MutableList<String>
                        )
                    )

                    ALL -> resultStr = gson.toJson(
                        getAllFile(
                            call.arguments as MutableList<String>, false
                        )
                    )

                    DOC -> resultStr = gson.toJson(
                        getDoc(call.arguments as MutableList<String>)
                    )

                    OTHER -> resultStr = gson.toJson(
                        getAllFile(
                            call.arguments as MutableList<String>, true
                        )
                    )

                    // Leaves resultStr empty, so success("") is sent at once, before scanning
                    // completes.
                    SCAN -> scan(call.arguments as MutableList<String>)
                    // The thumbnail argument is a JSON string decoded into LocalFileInfo; the
                    // bytes reach Flutter from inside the callback.
                    LOAD_THUMBNAIL -> {
                        thumbnailLoadHelp.loadThumbnail(
                            context,
                            gson.fromJson(
                                call.argument<String>(THUMBNAIL_FILE),
                                LocalFileInfo::class.java
                            ),
                            call.argument<Int>(THUMBNAIL_WIDTH)!!,
                            call.argument<Int>(THUMBNAIL_HEIGHT)!!,
                            object : ThumbnailLoadHelper.LoadCallBack {
                                override fun load(bytes: ByteArray) {
                                    ui.post { result.success(bytes) }
                                }
                            })
                        return@execute
                    }

                    // Replies with the plain integer count, not JSON.
                    COUNT -> {
                        val count = getFileCount(
                            call.arguments as MutableList<String>
                        )
                        ui.post { result.success(count) }
                        return@execute
                    }

                    // Reads min_size and doc_Type; doc_Type must be "all" or a DocType value to
                    // match anything.
                    DOCAS -> resultStr = gson.toJson(
                        getDocFile(
                            call.argument<Int>(MIN_SIZE),
                            call.argument<String>(DOC_TYPE)
                        )
                    )

                    else -> {
                        ui.post { result.notImplemented() }
                        return@execute
                    }
                }
                ui.post { result.success(resultStr) }
            } catch (e: Exception) {
                // Errors use code "-1" with the exception message and the exception itself as
                // details.
                ui.post {
                    result.error(
                        "-1",
                        e.message,
                        e.fillInStackTrace()
                    )
                }
            }
        }
    }

    /**
     * Values stored in fileType by getDocMime and accepted as the docType argument of docas.
     */
    object DocType {
        const val WORD = "word"
        const val PDF = "pdf"
        const val PPT = "ppt"
        const val EXCEL = "excel"
        const val OTHER = "other"
    }

    /**
     * Values stored in LocalFileInfo.fileType by the media and file queries; OTHER equals
     * DocType.OTHER.
     */
    object FileType {
        const val IMG = "image"
        const val VIDEO = "video"
        const val AUDIO = "audio"
        const val DOC = "doc"
        const val OTHER = "other"
    }

    /**
     * Method names received over the channel. Inside the class, unqualified AUDIO, VIDEO, DOC and
     * OTHER refer to these, not to FileType.
     */
    companion object {
        private const val CHANNEL_NAME = "com.share.file.filecategory"
        private const val AUDIO = "audio"
        private const val VIDEO = "video"
        private const val DOC = "doc"
        private const val DOCAS = "docas"
        private const val PICTURE = "picture"
        private const val ALL = "all"
        private const val OTHER = "other"
        private const val SCAN = "scan"
        private const val LOAD_THUMBNAIL = "load_thumbnail"
        private const val COUNT = "file_count"

        /**
         * Codes that select which commMime list buildSelectionMime uses.
         */
        private const val FILEALL = 0
        private const val FILEOTHER = 1
        private const val FILEDOC = 2
        /**
         * 路径列表
         */
        private const val PICTURE_PATHS = "picture_paths"
        /**
         * 文件最小单位
         */
        private const val PICTURE_MIN_SIZE = "picture_min_size"

        /**
         * 自定义下载文件目录
         */
        private const val CUSTOM_DOWNLOAD_PATH = "custom_download_path"
        /**
         * 最小单位
         */
        private const val MIN_SIZE = "min_size"
        /**
         * 文档类型
         */
        private const val DOC_TYPE = "doc_Type"

        /**
         * 缩略图文件
         */
        private const val THUMBNAIL_FILE = "thumbnail_file"
        /**
         * 缩略图保存宽度
         */
        private const val THUMBNAIL_WIDTH = "thumbnail_width"
        /**
         * 缩略图保存高度
         */
        private const val THUMBNAIL_HEIGHT = "thumbnail_height"
        private const val TAG = "FileCategoryPlugin"

        //-------------------sql 查询-------------------------
        /**
         * 文件日期排序
         */
        private const val SORT = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC"
    }
}
