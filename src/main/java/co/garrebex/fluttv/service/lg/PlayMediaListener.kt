/*
 * Reports the result of a media launch through an RxJava observable. On failure it sends Flutter a
 * cast-failure report whose category follows the MIME type, then errors with PlayMediaException.
 * On success it resets totalMilliSeconds, stores the new launch session and media control,
 * subscribes the repository's play-state listener, emits true and completes.
 */
package co.garrebex.fluttv.service.lg

import android.util.Log

import co.garrebex.fluttv.error.PlayMediaException
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.AnalyticEvent
import co.garrebex.fluttv.service.getServiceClass
import co.garrebex.fluttv.service.toDTODevice

import com.connectsdk.service.capability.MediaPlayer
import com.connectsdk.service.command.ServiceCommandError

import io.reactivex.rxjava3.core.ObservableEmitter

class PlayMediaListener(
    private val mimeType: String, private val repository: LGRepository, private val emitter: ObservableEmitter<Boolean>
) : MediaPlayer.LaunchListener {
    override fun onError(error: ServiceCommandError?) {
        Log.e(TAG, "playMedia error: ${error?.message}")
        val dto = Community.ConnectionError().apply {
            // Category defaults to photo. For example, "video/mp4" becomes CAST_VIDEO_FAIL,
            // "audio/mpeg" becomes CAST_AUDIO_FAIL, and "image/jpeg" stays CAST_PHOTO_FAIL.
            // "video" is checked first, so a type containing both words counts as video.
            category = AnalyticEvent.CAST_PHOTO_FAIL
            if (mimeType.contains("video")) {
                category = AnalyticEvent.CAST_VIDEO_FAIL
            } else if (mimeType.contains("audio")) {
                category = AnalyticEvent.CAST_AUDIO_FAIL
            }
            error?.let {
                this.cause = it.message
            }
            repository.connectedDevice?.let {
                this.device = it.toDTODevice().toCommunityDevice()
                this.serviceType = it.getServiceClass()
            }
        }
        repository.flutterCommunityApi?.notifyConnectionError(dto) {
            Log.i(TAG, "received reply notifyConnectionError")
        }
        if (!emitter.isDisposed) {
            emitter.onError(PlayMediaException())
        }
    }

    override fun onSuccess(launchObj: MediaPlayer.MediaLaunchObject?) {
        // Reset to -1 on each new launch, before the play-state subscription starts.
        repository.totalMilliSeconds = -1L
        repository.launchSession = launchObj?.launchSession
        repository.deviceMediaControl = launchObj?.mediaControl
        repository.deviceMediaControl?.subscribePlayState(repository.playStateListener)
        emitter.onNext(true)
        // Back key is sent after emitter.onNext(true) and before emitter.onComplete(), with no response
        // listener.
        repository.deviceKeyControl?.back(null)
        emitter.onComplete()
    }

    companion object {
        private const val TAG = "LGRepository"
    }
}
