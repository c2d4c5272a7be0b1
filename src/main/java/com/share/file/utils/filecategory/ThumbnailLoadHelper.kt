/*
 * Produces JPEG thumbnails of local images and videos with Glide and hands them to a callback as
 * bytes. loadThumbnail picks the video or image path from the file's type string. Each path
 * decodes a bitmap scaled and center-cropped to the requested size, compresses it at quality 80
 * and calls back once. A compression error calls back with an empty array, and a failed Glide load
 * does not call back at all, since onLoadFailed is not overridden.
 */
package com.share.file.utils.filecategory

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.io.ByteArrayOutputStream

class ThumbnailLoadHelper() {

    private val ui: Handler = Handler(Looper.getMainLooper())

    interface LoadCallBack {
        fun load(thumbnail: ByteArray)
    }

    companion object {

        private var thumbnailLoadHelp: ThumbnailLoadHelper? = null

        // 返回共享的单例
        fun getInstance(): ThumbnailLoadHelper {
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
            .centerCrop()
            .into(object : CustomTarget<Bitmap>(width, height) {

                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    try {
                        val bitmapStream = ByteArrayOutputStream()
                        // The bitmap is turned into bytes here and not kept afterward, which is
                        // why onLoadCleared has nothing to release.
                        resource.compress(Bitmap.CompressFormat.JPEG, 80, bitmapStream)
                        val bitmapBytes = bitmapStream.toByteArray()
                        bitmapStream.close()
                        back?.load(bitmapBytes)
                    } catch (e: Exception) {
                        back?.load(ByteArray(0))
                    }
                }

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
            .applyDefaultRequestOptions(RequestOptions().frame(800L).centerCrop())
            .asBitmap()
            .load(filePath)
            .override(width, height)
            .into(object : CustomTarget<Bitmap>(width, height) {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    try {
                        val byteArrayOutputStream = ByteArrayOutputStream()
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
        val filePath = fileInfo.filePath
        // The two checks are independent substring tests, so a type containing both words loads
        // twice and one containing neither never calls back. filePath must be non-null for a
        // matched type, or the !! throws.
        if (fileInfo.fileType.contains("video")) {
            this.getVideoThumbnail(context, filePath!!, width, height, back)
        }
        if (fileInfo.fileType.contains("image")) {
            this.getImageThumbnail(context, filePath!!, width, height, back)
        }
    }
}
