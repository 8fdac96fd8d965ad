package com.synevik.library.utils.download

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.synevik.library.core.repository.models.remote.conversation.DataItem
import com.synevik.library.core.repository.models.remote.messages.MessageFile
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

internal class DownloadWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
): Worker(appContext, workerParams){

    companion object{
        const val DATA = "data"
        const val FILE_TYPE = "file_type"
        const val DOWNLOADING = "downloading"

        /**
         * The url may be null here, and doWork then fails at once without sending any broadcast.
         */
        fun start(context: Context, url: String?, fileName: String, needUri: Boolean) {

            val inputData = Data.Builder()
                    .put("url", url)
                    .put("name", fileName)
                    .put("need_uri", needUri)
                    .build()

            val work = OneTimeWorkRequest.Builder(DownloadWorker::class.java)
                    .setInputData(inputData)
                    .build()

            WorkManager.getInstance(context)
                    .beginWith(work)
                    .enqueue()

        }
        fun start(context: Context, message: DataItem) {
            val messageFile: MessageFile? = message.attributes.messageFile
            // Plain text messages carry the link in their text
            val url = messageFile?.fileUrl ?: message.attributes.textString
            val name = messageFile?.originalFilename ?: url?.substringAfterLast("/")
            if (name != null) {
                start(context, url, name, true)
            }
        }
    }

    override fun doWork(): Result {
        // A missing url ends the job right away, before any file is touched.
        val url = inputData.getString("url") ?: return Result.failure()
        val name = inputData.getString("name")

        val uriNeeded = inputData.getBoolean("need_uri", false)

        try {
            val directory = appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            // Without a name, the file is named from the current time with a ".jpg" extension.
            val file = File(directory,
                    name ?: "${System.currentTimeMillis()}.jpg")
            // Names that resolve outside the folder, such as "../x", are rejected before any
            // network access.
            if (!isInsideDirectory(directory, file)) {
                throw IOException("Invalid file name: $name")
            }

            Log.d("download1",file.absolutePath)

            // A file of the same name found here counts as already downloaded and is used as it
            // is.
            if (!file.exists()) {

                val inputStream = URL(url).openConnection().apply {
                    connect()
                }.getInputStream()

                try {
                    BufferedInputStream(inputStream).use { input ->
                        FileOutputStream(file).use { output -> input.copyTo(output) }
                    }
                } catch (e: IOException) {
                    // A cut-off copy is removed, so the next download does not reuse it as done.
                    file.delete()
                    throw e
                }
            }
            var uri: Uri? = null
            var type: String? = null
            if (uriNeeded) {
                // The authority must match a FileProvider declared for this package with the
                // ".filepicker.provider" suffix.
                uri = FileProvider.getUriForFile(
                        appContext,
                        "${applicationContext.packageName}.filepicker.provider",
                        file)
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
                type = if (mimeType != null && mimeType.contains("image")) "image/*" else "file/*"

            }
            return sendDownloadingStatusDone(uri, type)

        } catch (e: IOException) {
            e.printStackTrace()

            val outputData = Data.Builder()
                    .put("message", e.localizedMessage)
                    .build()
            // On this path no broadcast is sent; the error text is only in the job's output under
            // "message".
            return Result.failure(outputData)
        }
    }

    private fun isInsideDirectory(directory: File?, file: File): Boolean {
        val basePath = (directory ?: File("")).canonicalPath
        // The separator is appended so that a neighbouring folder such as "Pictures2" does not
        // pass as inside "Pictures".
        return file.canonicalPath.startsWith(basePath + File.separator)
    }

    private fun sendDownloadingStatusDone(uri: Uri? = null, type: String?): Result {

        // Receivers pick this up by the action "hc_BROADCAST" and the "type" extra; the uri and
        // file type extras are present only when need_uri was set.
        val intent =  Intent("hc_BROADCAST").apply {
            putExtra("type", DOWNLOADING)
            if (uri != null) putExtra(DATA, uri)
            if (type != null) putExtra(FILE_TYPE, type)
        }
        Log.d("HCD",intent.extras.toString() + ", uri: $uri")
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
        return Result.success()
    }

}
