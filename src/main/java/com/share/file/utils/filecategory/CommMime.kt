package com.share.file.utils.filecategory

/**
 * 文件类型分组（读取自 assets 中的 json）
 */
class CommMime {
    var image: List<String>? = null
    var video: List<String>? = null
    var audio: List<String>? = null
    var doc: List<String>? = null
    var other: List<String>? = null
    /** image + video + audio + doc + other */
    var all: MutableList<String>? = null

    var docMime: DocMime? = null
    /** word + pdf + ppt + excel + other */
    var docAll: MutableList<String>? = null

    class DocMime {
        var word: List<String>? = null
        var pdf: List<String>? = null
        var ppt: List<String>? = null
        var excel: List<String>? = null
        var other: List<String>? = null
    }
}
