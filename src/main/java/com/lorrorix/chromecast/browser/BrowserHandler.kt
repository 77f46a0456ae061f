/*
 * Fetches media details for a web URL through the youtubedl-android library and lists its formats;
 * library errors are caught and printed, not thrown.
 */
package com.lorrorix.chromecast.browser

import android.util.Log
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLException
import com.yausername.youtubedl_android.YoutubeDLRequest
import com.yausername.youtubedl_android.mapper.VideoInfo

class BrowserHandler : BrowserService(){
    override fun getVideoInfo(videoUrl: String, format: String): VideoInfo? {
        var videoInfo: VideoInfo? = null
        try {
            val request = YoutubeDLRequest(videoUrl)
            // The format string goes to -f, so the reported url matches that selector.
            request.addOption("-f", format)
            Log.e("AAAAAA", videoUrl)
            videoInfo = YoutubeDL.getInstance().getInfo(request)
        }catch (e: YoutubeDLException){
            e.printStackTrace()
        }catch (e: InterruptedException){
            e.printStackTrace()
        }
        // A caught error, or info without a non-empty url, ends as null, so a non-null result
        // always has a non-empty url.
        if (videoInfo == null || videoInfo.url == null || videoInfo.url!!.isEmpty())
            videoInfo = null
        return videoInfo
    }

    /**
     * Only YoutubeDLException is caught below, so an interruption during execute reaches the
     * caller.
     */
    @Throws(InterruptedException::class)
    override fun listFormats(videoUrl: String):  List<String> {
        val formats =  ArrayList<String>()
        try {
            val request = YoutubeDLRequest(videoUrl)
            request.addOption("-F")
            val resp = YoutubeDL.getInstance().execute(request, null)
            Log.d("BrowserHandler", "listFormats for url $videoUrl. resp: ${resp.out}")
        }catch (e: YoutubeDLException){
            e.printStackTrace()
        }

        return formats
    }
}
