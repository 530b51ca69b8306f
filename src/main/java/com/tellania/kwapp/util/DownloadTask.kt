/*
 * Decodes the image at the URL passed to execute on a worker thread, writes it to the file first
 * when one is given, then on the main thread shows it in the view and, only when a file exists,
 * notifies the listener.
 */
package com.tellania.kwapp.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.widget.ImageView
import java.io.File
import java.net.URL

/**
 * Fetches an image into the ImageView; the second form also saves it to the file and calls the listener.
 */
class DownloadTask(
    private val imageView: ImageView,
    private val file: File?,
    private val fileFormat: Bitmap.CompressFormat,
    private val listener: DownloadTaskListener?,
    private val requestFlag: Int
) : AsyncTask<String, Void, Bitmap?>() {

    interface DownloadTaskListener {
        fun onPostExecuteDownloadComplete(result: Bitmap, downloadedFile: File, fileFormat: Bitmap.CompressFormat, requestFlag: Int)
    }

    /**
     * Single-view form: no file and no listener, so only the view is set.
     */
    constructor(imageView: ImageView) : this(imageView, null, Bitmap.CompressFormat.PNG, null, 0)

    override fun doInBackground(vararg params: String): Bitmap? {
        return try {
            val bitmap = URL(params[0]).openStream().use { BitmapFactory.decodeStream(it) }
            if (bitmap != null && file != null) file.outputStream().use { bitmap.compress(fileFormat, 100, it) }
            bitmap
        } catch (e: Exception) {
            // Any exception, such as a bad URL or a failed file write, yields null. A null bitmap
            // from decoding also skips the write, and onPostExecute then leaves the view as it
            // was.
            null
        }
    }

    override fun onPostExecute(result: Bitmap?) {
        if (result == null) return
        imageView.setImageBitmap(result)
        if (file != null) listener?.onPostExecuteDownloadComplete(result, file, fileFormat, requestFlag)
    }
}
