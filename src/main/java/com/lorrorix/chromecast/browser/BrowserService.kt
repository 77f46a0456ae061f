/*
 * Abstract contract for getting a video URL's info in a given format, possibly null, and for
 * listing its format names.
 */
package com.lorrorix.chromecast.browser

import com.yausername.youtubedl_android.mapper.VideoInfo

abstract class BrowserService {
    abstract fun getVideoInfo(videoUrl: String, format: String): VideoInfo?

    abstract fun listFormats(videoUrl: String): List<String>
}
