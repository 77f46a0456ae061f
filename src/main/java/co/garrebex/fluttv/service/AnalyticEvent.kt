/*
 * Defines compile-time string constants, one per failure case: casting media, opening apps or
 * channels, connecting, and pressing remote keys.
 */
package co.garrebex.fluttv.service

class AnalyticEvent {
    companion object {
        const val CAST_VIDEO_FAIL = "cast_video_fail"
        const val CAST_PHOTO_FAIL = "cast_photo_fail"
        const val CAST_AUDIO_FAIL = "cast_audio_fail"
        const val OPEN_YOUTUBE_FAIL = "open_youtube_fail"
        const val OPEN_NETFLIX_FAIL = "open_netflix_fail"
        const val OPEN_HULU_FAIL = "open_hulu_fail"
        /**
         * Unlike the other constants, its string value does not mirror its name.
         */
        const val CONNECTION_FAIL = "connect_device_fail"
        const val PRESS_REMOTE_FAIL = "press_remote_fail"
        const val OPEN_CHANNEL_FAIL = "open_channel_fail"
    }
}
