/*
 * Function object that, when invoked, builds a MediaInfo from its fields and starts playback on
 * the repository's media player, passing the outcome to PlayMediaLaunchListener.
 */
package co.garrebex.fluttv.service.roku

import com.connectsdk.core.MediaInfo
import io.reactivex.rxjava3.core.ObservableEmitter

class PlayMediaAction(
    val url: String,
    val mimeType: String,
    val title: String,
    val description: String,
    val icon: String,
    private val repository: RokuRepository,
    val loop: Boolean,
    private val emitter: ObservableEmitter<Boolean>
) :
    () -> Unit {

    override fun invoke() {
        val mediaInfo = MediaInfo.Builder(url, mimeType).setTitle(title)
            .setDescription(description).setIcon(icon).setShouldLoop(loop)
            .setMediaEventListener(repository.playStateListener).build()
        // isLive is stored before playback starts; if deviceMediaPlayer is null, no launch happens
        // and the emitter receives nothing.
        repository.isLive = mediaInfo.isLive()
        repository.deviceMediaPlayer?.playMedia(
            mediaInfo,
            loop,
            PlayMediaLaunchListener(
                mimeType,
                repository,
                emitter
            )
        )
    }
}
