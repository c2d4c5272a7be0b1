package com.share.file.utils.filecategory

import a2.a_2
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import b2.b_2
import com.bumptech.glide.Glide
import java.io.ByteArrayOutputStream
import oc.g_2
import z1.i_2

class ThumbnailLoadHelper() {

    private val ui: Handler = Handler(Looper.getMainLooper())

    interface LoadCallBack {
        fun load(thumbnail: ByteArray)
    }

    companion object {

        private var thumbnailLoadHelp: ThumbnailLoadHelper? = null

        // 返回共享的单例
        fun newInstance(): ThumbnailLoadHelper {
            // The first call creates the instance, and every later call returns that same object.
            if (thumbnailLoadHelp == null) {
                thumbnailLoadHelp = ThumbnailLoadHelper()
            }
            return thumbnailLoadHelp!!
        }
    }

    private fun getImageThumbnail(
        context: Context,
        filePath: String,
        width: Int,
        height: Int,
        back: LoadCallBack?
    ) {
        Glide.with(context)
            .asBitmap()
            .load(filePath)
            .override(width, height)
            .c()
            .into(object : a_2<Bitmap>(width, height) {

                override fun onResourceReady(
                    resource: Bitmap,
                    transition: b_2<in Bitmap>?
                ) {
                    try {
                        val bitmapStream = ByteArrayOutputStream()
                        // The callback receives JPEG bytes at quality 80. On any exception it
                        // receives an empty array instead, so callers must treat a zero length as
                        // failure.
                        resource.compress(Bitmap.CompressFormat.JPEG, 80, bitmapStream)
                        val bitmapBytes = bitmapStream.toByteArray()
                        bitmapStream.close()
                        back?.load(bitmapBytes)
                    } catch (e: Exception) {
                        back?.load(ByteArray(0))
                    }
                }

                // The bytes are already copied out in onResourceReady, so there is nothing held
                // here to release.
                override fun onLoadCleared(placeholder: Drawable?) {

                }
            })
    }

    private fun getVideoThumbnail(
        context: Context,
        filePath: String,
        width: Int,
        height: Int,
        back: LoadCallBack?
    ) {
        Glide
            .with(context)
            .l(i_2().h(800L).c())
            .asBitmap()
            .load(filePath)
            .override(width, height)
            .into(object : a_2<Bitmap>(width, height) {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: b_2<in Bitmap>?
                ) {
                    try {
                        val byteArrayOutputStream = ByteArrayOutputStream()
                        // Uses the same quality and empty-array failure rule as the image path.
                        resource.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
                        val byteArray: ByteArray = byteArrayOutputStream.toByteArray()
                        back?.load(byteArray)
                    } catch (e: Exception) {
                        back?.load(ByteArray(0))
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }

    fun loadThumbnail(
        context: Context,
        fileInfo: LocalFileInfo,
        width: Int,
        height: Int,
        back: LoadCallBack?
    ) {
        // A null filePath throws at the !! below.
        val filePath = fileInfo.filePath
        // The two checks are independent rather than if/else. When neither passes, back is never
        // called, so callers should not wait on it.
        if (g_2.k(fileInfo.fileType, "video", false, 2, null)) {
            this.getVideoThumbnail(context, filePath!!, width, height, back)
        }
        if (g_2.k(fileInfo.fileType, "image", false, 2, null)) {
            this.getImageThumbnail(context, filePath!!, width, height, back)
        }
    }
}
