/*
 * Turns a link from a message into a VideoPreviewModel. A cached model is returned at once;
 * otherwise the page is fetched with OkHttp, only its first 256 KiB is read, and parsePage builds
 * the model from its meta tags. Every answer, whether cached, parsed or a fallback, passes through
 * deliver, which hands it to the callback on the main thread. Only models built from a response
 * are stored in previews. Network failures and error pages other than 404 or 410 give an uncached
 * model holding just the link and its host, so a later call tries again.
 */
package com.galrovan.library.api

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Html
import com.galrovan.library.api.models.video.VideoPreviewModel
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads link previews of video pages: fetches the page and reads its Open Graph tags (og:title,
 * og:image, og:site_name, og:video), falling back to the page's <title> and the link's host.
 * Results are delivered on the main thread and kept in memory per url; failed loads are not kept.
 */
class VideoService private constructor(private val httpClient: OkHttpClient) {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keyed by the url exactly as passed, so the same page written with and without a scheme is
     * fetched and stored twice.
     */
    private val previews = ConcurrentHashMap<String, VideoPreviewModel>()

    fun loadVideoPreview(url: String, callback: (VideoPreviewModel) -> Unit) {
        previews[url]?.let {
            deliver(it, callback)
            return
        }
        val pageUrl = HttpUrl.parse(if (url.contains("://")) url else "https://$url")
        if (pageUrl == null) {
            deliver(notFound(url), callback)
            return
        }
        val request = Request.Builder().url(pageUrl).build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Offline or unreachable: the link is shown without page details.
                deliver(VideoPreviewModel(url, url, pageUrl.host(), null, null), callback)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response body on every branch, including the error codes.
                val model = response.use {
                    when {
                        // A missing or removed page is cached as NOT_FOUND so it is not fetched
                        // again; other unsuccessful codes give null and fall through to the
                        // uncached fallback below.
                        it.code() == 404 || it.code() == 410 -> notFound(url)
                        !it.isSuccessful -> null
                        else -> parsePage(url, it.request().url(), readHead(it))
                    }
                }
                if (model == null) {
                    deliver(VideoPreviewModel(url, url, pageUrl.host(), null, null), callback)
                } else {
                    previews[url] = model
                    deliver(model, callback)
                }
            }
        })
    }

    private fun deliver(model: VideoPreviewModel, callback: (VideoPreviewModel) -> Unit) {
        // A cache hit made on the main thread is answered synchronously, before loadVideoPreview
        // returns, while OkHttp callbacks arrive on its own threads and are posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback(model)
        } else {
            mainHandler.post { callback(model) }
        }
    }

    private fun notFound(url: String) =
        VideoPreviewModel(url, url, Uri.parse(url).host, VideoPreviewModel.NOT_FOUND, null)

    /** The meta tags sit in the page head, so only its first part is read. */
    private fun readHead(response: Response): String {
        val body = response.body() ?: return ""
        // A single read may return fewer bytes than asked for, so the loop runs until the buffer
        // is full or the stream ends (-1); copyOf then keeps only the bytes read, for example
        // 1,200 of 262,144.
        val bytes = body.byteStream().use { input ->
            val buffer = ByteArray(MAX_PAGE_BYTES)
            var read = 0
            while (read < buffer.size) {
                val count = input.read(buffer, read, buffer.size - read)
                if (count < 0) break
                read += count
            }
            buffer.copyOf(read)
        }
        // The bytes are always decoded as UTF-8, whatever charset the page declares.
        return String(bytes, Charsets.UTF_8)
    }

    /**
     * pageUrl is the url of the final request, after any redirects, so a relative image such as
     * /img/a.jpg resolves against the page that was actually read.
     */
    private fun parsePage(url: String, pageUrl: HttpUrl, html: String): VideoPreviewModel {
        val meta = HashMap<String, String>()
        // Each meta tag is split into attributes whose values may be double- or single-quoted;
        // group 3 is empty for a single-quoted value, so group 4 is used instead. Attribute names
        // are lower-cased, so PROPERTY and property match.
        META_TAG.findAll(html).forEach { tag ->
            val attributes = ATTRIBUTE.findAll(tag.value)
                .associate { it.groupValues[1].lowercase() to (it.groupValues[3].ifEmpty { it.groupValues[4] }) }
            // property is preferred over name, and tags with neither, or with no content, are
            // skipped.
            val key = (attributes["property"] ?: attributes["name"])?.lowercase() ?: return@forEach
            val content = attributes["content"] ?: return@forEach
            // The first tag for a key wins, and entities are decoded, for example "A &amp; B"
            // becomes "A & B".
            meta.putIfAbsent(key, decode(content))
        }
        // Open Graph tags come first, then Twitter card tags, then the title element; with none of
        // them the title stays null.
        val title = meta["og:title"] ?: meta["twitter:title"]
            ?: TITLE_TAG.find(html)?.groupValues?.get(1)?.let { decode(it) }
        val image = (meta["og:image"] ?: meta["og:image:url"] ?: meta["twitter:image"])
            ?.let { pageUrl.resolve(it)?.toString() }
        // With no player tag, or one that cannot be resolved against the page, the play link is
        // the link as given.
        val playLink = (meta["og:video:secure_url"] ?: meta["og:video:url"] ?: meta["og:video"]
            ?: meta["twitter:player"])?.let { pageUrl.resolve(it)?.toString() } ?: url
        val host = meta["og:site_name"] ?: pageUrl.host().removePrefix("www.")
        return VideoPreviewModel(url, playLink, host, title?.trim(), image)
    }

    @Suppress("DEPRECATION")
    private fun decode(text: String) = Html.fromHtml(text).toString()

    class Builder {
        private var httpClient: OkHttpClient? = null

        fun httpClient(httpClient: OkHttpClient) = apply { this.httpClient = httpClient }

        // Without a client, a default OkHttpClient is made.
        fun build() = VideoService(httpClient ?: OkHttpClient())
    }

    private companion object {
        /**
         * At most 256 KiB (262,144 bytes) of each page is read.
         */
        const val MAX_PAGE_BYTES = 256 * 1024
        val META_TAG = Regex("<meta\\s[^>]*>", RegexOption.IGNORE_CASE)
        val ATTRIBUTE = Regex("([a-zA-Z:_-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')")
        val TITLE_TAG = Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE)
    }
}
