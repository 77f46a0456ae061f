/*
 * Relays five player callbacks one to one to an OnMediaPlayerListener. onPlayerInitialized is the
 * only one renamed, arriving as onStart, and onCurrentPlayTime passes the player's progress value
 * unchanged as the time.
 */
package co.garrebex.fluttv.service.samsung

import com.samsung.multiscreen.VideoPlayer

/**
 * Handed to the Samsung multiscreen video player by SamsungRepository.playMedia. Turns the
 * player's events into the repository's play-state (onStart, onPlay, onPause) and seeking
 * (onStreamingStarted, onCurrentPlayTime) notifications. Other player events are ignored.
 */
class OnVideoPlayerListener(private val repository: OnMediaPlayerListener) : VideoPlayer.OnVideoPlayerListener {
    override fun onPlayerInitialized() {
        repository.onStart()
    }

    override fun onStreamingStarted(duration: Int) {
        repository.onStreamingStarted(duration)
    }

    override fun onPlay() {
        repository.onPlay()
    }

    override fun onPause() {
        repository.onPause()
    }

    override fun onCurrentPlayTime(progress: Int) {
        repository.onCurrentPlayTime(progress)
    }
}
