/*
 * Holds one shared cached thread pool, which creates threads on demand and reuses idle ones.
 */
package com.share.file.utils.filecategory

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 文件查询线程池
 */
object MThreadTool {
    val executorService: ExecutorService = Executors.newCachedThreadPool()
}
