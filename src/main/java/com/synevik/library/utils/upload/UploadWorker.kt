/*
 * Uploads one file named by path in the work input, then posts a chat message built from the
 * upload response, reporting progress, errors and completion as local broadcasts that carry the
 * send time. start enqueues the work tagged with that time, so cancel can find it. createWork
 * reads the input, and startUpload chains NetworkConnectivity.getStateSingle, the multipart upload
 * whose byte counts feed a subject, and the message send. Subject progress is capped at 0.9, 0.95
 * marks the message step, and success broadcasts the sent message.
 */
package com.synevik.library.utils.upload

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.RxWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.synevik.library.core.repository.Repository
import com.synevik.library.core.repository.models.remote.messages.ResponseSendMessage
import com.synevik.library.core.repository.remote.RetrofitCreator
import com.synevik.library.utils.NetworkConnectivity
import com.synevik.library.utils.extensions.asRequestBody
import com.synevik.library.utils.message.HCMessageUtils
import com.synevik.library.utils.parsers.MessageParser
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.net.URLEncoder
import okhttp3.MultipartBody
import okhttp3.RequestBody

class UploadWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : RxWorker(appContext, workerParams) {

    /**
     * Send time from the input data; it goes into every broadcast of this run so receivers can
     * match it.
     */
    private var timeMark: Long = 0

    override fun createWork(): Single<Result> {
        // A missing value reads as 0.
        timeMark = inputData.getLong(INSTANCE_EXTRA_SEND_TIME, 0)

        val filePath = inputData.getString(INSTANCE_EXTRA_FILE_PATH)
        // Without a path the work fails at once and no broadcast is sent.
        if (filePath == null) {
            Log.e(TAG, "onHandleWork: Invalid file URI")
            return Single.just(Result.failure())
        }

        return startUpload(timeMark, filePath)
    }

    private fun startUpload(timeMark: Long, filePath: String): Single<Result> {
        this.timeMark = timeMark
        val api = RetrofitCreator.initDeviceApi(false)
        // Subscribed before the upload starts, so doOnSubscribe broadcasts 0 first and each later
        // fraction from the counting body is forwarded.
        val progressSubject = PublishSubject.create<Float>()

        progressSubject.doOnSubscribe {
            onProgress(0f, timeMark)
        }.doOnNext {
            // Values above 0.9 are reported as 0.9, leaving 0.95 and completion for the later
            // steps.
            if (it <= .9f) {
                onProgress(it, timeMark)
            } else {
                onProgress(.9f, timeMark)
            }
        }.subscribe()

        return NetworkConnectivity.getStateSingle(appContext)
            .flatMap {
                api.uploadFileS(createMultipartBody(filePath, progressSubject))
            }.flatMap {
            onProgress(.95f, timeMark)
            // The upload response becomes a message that is sent to the chat from
            // Repository.getChatId().
            api.sendMessageS(Repository.getChatId(), MessageParser().createMessage(it))
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError{ onErrors(it, timeMark) }
            .map {
                onSuccess(it, timeMark)
                return@map Result.success()
            }
    }

    private fun createMultipartBody(path: String, subjectProgress: PublishSubject<Float>): MultipartBody.Part {
        val uploadFile = File(path)

        return MultipartBody.Part.createFormData(
            UPLOAD_PART_FILE,
            URLEncoder.encode(uploadFile.name, "utf-8"),
            createCountingRequestBody(uploadFile, subjectProgress)
        )
    }

    private fun createCountingRequestBody(file: File, subject: PublishSubject<Float>): RequestBody {
        return CountingRequestBody(createRequestBodyFromFile(file), object : CountingRequestBody.Listener {
            override fun onRequestProgress(bytesWritten: Long, contentLength: Long) {
                Log.d("WRITE_PROGRESS","written: $bytesWritten length: $contentLength")
                // For example 512 of 2048 bytes gives 0.25; a length of 0 gives NaN or Infinity
                // rather than an exception, and both are then reported as 0.9.
                val progress = bytesWritten.toFloat() / contentLength
                Log.d("WRITE_PROGRESS", "progress: $progress")
                subject.onNext(progress)
            }
        })
    }

    private fun createRequestBodyFromFile(file: File): RequestBody {
        return file.asRequestBody()
    }

    private fun onErrors(throwable: Throwable, timeMark: Long) {
        // The error text goes under the UPLOAD_ERROR key with the send time.
        sendBroadcastMessage("Error in file upload ${throwable.message}", UPLOAD_ERROR, time = timeMark)
    }

    private fun onProgress(progress: Float, timeMark: Long) {
        Log.d("SENT_PROGRESS", progress.toString())
        sendBroadcastMessage(progress, UPLOAD_RESULT, timeMark)
    }

    private fun onSuccess(response: ResponseSendMessage, timeMark: Long) {
        // Shown like the socket's copy, whichever of the two arrives first.
        response.data?.let { data -> HCMessageUtils.prepare(data.attributes) }
        sendBroadcastMessage("File uploading successful ", UPLOAD_COMPLETE, response, timeMark)
    }

    private fun sendBroadcastMessage(
        message: String,
        type: String,
        upload: ResponseSendMessage? = null,
        time: Long
    ) {
        // On completion the response's attributes get the send time and are marked unread before
        // the response goes into the intent.
        upload?.data?.apply {
            attributes?.apply {
                sendTimeMillis = time
                upload.data?.attributes?.isRead = false
                upload.data?.attributes = this
            }
        }
        // This action equals UPLOAD_BROADCAST, and receivers tell event kinds apart by which extra
        // key, type, is present.
        val intent = Intent("UPLOAD_BROADCAST").apply {
            putExtra(type, message)
            putExtra("time", time)
            putExtra("message", upload)
        }
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
    }

    /**
     * Progress overload: a Float under the type key, with no message extra.
     */
    private fun sendBroadcastMessage(message: Float, type: String, time: Long) {
        val intent = Intent("UPLOAD_BROADCAST").apply {
            putExtra(type, message)
            putExtra("time", time)
        }
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
    }

    companion object {
        const val UPLOAD_RESULT = "UPLOAD_RESULT"
        const val UPLOAD_ERROR = "UPLOAD_ERROR"
        const val UPLOAD_COMPLETE = "UPLOAD_COMPLETE"
        const val UPLOAD_BROADCAST = "UPLOAD_BROADCAST"
        private const val TAG = "UploadWorker"
        private const val INSTANCE_EXTRA_FILE_PATH = "mFilePath"
        private const val INSTANCE_EXTRA_SEND_TIME = "time"
        private const val UPLOAD_PART_FILE = "file"

        /**
         * The tag is the send time as a string, so uploads started with the same send time share a
         * tag and one cancel stops all of them.
         */
        fun start(path: String, sendTime: Long) {
            val workRequest = OneTimeWorkRequestBuilder<UploadWorker>()
                .setInputData(workDataOf(
                    INSTANCE_EXTRA_FILE_PATH to path,
                    INSTANCE_EXTRA_SEND_TIME to sendTime
                ))
                .addTag(sendTime.toString())
                .build()

            WorkManager.getInstance().run {
                beginWith(workRequest).enqueue()
            }
        }

        /** Stops the upload started with this send time, if it still runs. */
        fun cancel(sendTime: Long) {
            WorkManager.getInstance().cancelAllWorkByTag(sendTime.toString())
        }
    }
}
