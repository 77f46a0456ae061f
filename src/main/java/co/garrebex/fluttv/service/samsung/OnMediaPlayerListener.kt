/*
 * Callbacks that OnVideoPlayerListener forwards to; onStreamingStarted and onCurrentPlayTime carry
 * an Int, the others no data.
 */
package co.garrebex.fluttv.service.samsung

/**
 * Events of the Samsung multiscreen video player as SamsungRepository takes them: play state
 * changes, the stream's duration and the current position, all in milliseconds.
 */
interface OnMediaPlayerListener {
    fun onStart()
    fun onStreamingStarted(duration: Int)
    fun onPause()
    fun onPlay()
    fun onCurrentPlayTime(time: Int)
}
