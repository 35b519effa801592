/*
 * Prepares picture files on disk in two ways. One path downscales a bitmap so its longer side is
 * 1920 pixels and writes it as JPEG at quality 75. The other reads a saved file's EXIF
 * orientation, rotates the decoded pixels to match and overwrites the same file. Both paths open a
 * FileOutputStream on the target, which truncates it before any data is written, and I/O failures
 * are only logged through Timber.
 */
package com.meldevia.alldone.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import timber.log.Timber
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object BitmapHelper {

    fun tryCompress(imageFile: File, selectedBitmap: Bitmap?) {
        try {
            // The stream is opened even when selectedBitmap is null, so a null bitmap leaves the
            // file empty.
            FileOutputStream(imageFile).use { fos ->
                selectedBitmap?.let {
                    getResizedBitmap(it, 1920).compress(Bitmap.CompressFormat.JPEG, 75, fos)
                }
                fos.flush()
            }
        } catch (e: IOException) {
            Timber.e("FILE ERROR ${e.message}")
        }
    }

    // Rotates the picture according to its "Orientation" metadata and writes it back to the same file.
    fun rotateImageIfRequired(selectedImage: String) {
        // This is null if the file cannot be decoded; the rotate branches then throw on !!, while
        // the other orientations skip writing.
        val fileBitmap = BitmapFactory.decodeFile(selectedImage, BitmapFactory.Options())
        val ei = ExifInterface(selectedImage)
        val orientation = ei.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
        val rotatedBitmap: Bitmap?
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotatedBitmap =
                rotateImage(fileBitmap!!, 90f)

            ExifInterface.ORIENTATION_ROTATE_180 -> rotatedBitmap =
                rotateImage(fileBitmap!!, 180f)

            ExifInterface.ORIENTATION_ROTATE_270 -> rotatedBitmap =
                rotateImage(fileBitmap!!, 270f)

            ExifInterface.ORIENTATION_NORMAL -> rotatedBitmap = fileBitmap
            else -> rotatedBitmap = fileBitmap
        }
        rotatedBitmap?.let {
            try {
                FileOutputStream(File(selectedImage)).use { fos ->
                    it.compress(Bitmap.CompressFormat.JPEG, 75, fos)
                    fos.flush()
                }
                fileBitmap!!.recycle()
            } catch (e: FileNotFoundException) {
                Timber.d("File not found: ${e.message}")
            } catch (e: IOException) {
                Timber.d("Error accessing file: ${e.message}")
            }
        }
    }

    /**
     * Rotates by the given degrees through a filtered createBitmap and recycles the source, so
     * callers must not use img afterwards.
     */
    private fun rotateImage(img: Bitmap, degree: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degree)
        val rotatedImg =
            Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
        img.recycle()
        return rotatedImg
    }

    // Scales the image so that its longer side equals maxSize, keeping the aspect ratio.
    private fun getResizedBitmap(image: Bitmap, maxSize: Int): Bitmap {
        var width = image.width
        var height = image.height
        val bitmapRatio = width.toFloat() / height.toFloat()
        // Example: 4000x3000 gives a ratio of 1.333, so width is 1920 and height is 1440. A square
        // image takes the else branch and becomes 1920x1920, and smaller images are scaled up.
        if (bitmapRatio > 1) {
            width = maxSize
            height = (width / bitmapRatio).toInt()
        } else {
            height = maxSize
            width = (height * bitmapRatio).toInt()
        }
        return Bitmap.createScaledBitmap(image, width, height, true)
    }

}
