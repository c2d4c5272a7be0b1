/*
 * A file record that Gson turns into JSON for Dart; the tests decode replies back into it and
 * compare its fields.
 */
package com.share.file.utils.filecategory

/**
 * 文件信息：回复 Flutter 侧的文件记录（Gson 序列化）
 */
class LocalFileInfo {
    var canRead = false
    var canWrite = false
    var isHidden = false
    var fileName = ""
    var isDir = false
    var filePath: String? = null
    var fileSize = 0L
    /** 修改时间（毫秒） */
    var modifiedDate = 0L
    var fileType = ""
    var duration = 0
}
