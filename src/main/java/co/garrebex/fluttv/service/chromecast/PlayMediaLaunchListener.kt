/*
 * Turns the result of a media launch into an RxJava Observable<Boolean> stream. On failure, it
 * builds a connection-error report, picks the category from the MIME type, adds the connected
 * device if there is one, and sends the report to Flutter before failing the stream. On success,
 * it stores the launch session in the shared repository, requests the media duration and emits a
 * single true followed by completion.
 */
package co.garrebex.fluttv.service.chromecast

import android.util.Log
import co.garrebex.fluttv.error.PlayMediaException
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.AnalyticEvent
import co.garrebex.fluttv.service.getServiceClass
import co.garrebex.fluttv.service.toDTODevice
import com.connectsdk.service.capability.MediaPlayer
import com.connectsdk.service.command.ServiceCommandError
import io.reactivex.rxjava3.core.ObservableEmitter

class PlayMediaLaunchListener(
    private val mimeType: String,
    private val repository: ChromeCastRepository,
    private val emitter: ObservableEmitter<Boolean>
) : MediaPlayer.LaunchListener {
    override fun onError(error: ServiceCommandError?) {
        Log.e("ChromeCastRepository", "playMedia error: ${error?.message}")

        val connectionError = Community.ConnectionError().apply {
            category = AnalyticEvent.CAST_PHOTO_FAIL
            // The category starts as the photo failure and is changed only on a substring match.
            // For example, "video/mp4" becomes CAST_VIDEO_FAIL, "audio/mpeg" becomes
            // CAST_AUDIO_FAIL and "image/jpeg" stays a photo failure.
            if(mimeType.contains("video")) {
                category = AnalyticEvent.CAST_VIDEO_FAIL
            } else if(mimeType.contains("audio")) {
                category = AnalyticEvent.CAST_AUDIO_FAIL
            }
            if (error != null) {
                cause = error.message
            }
            repository.connectedDevice?.let {
                device = it.toDTODevice().toCommunityDevice()
                serviceType= it.getServiceClass()
            }
        }
        repository.flutterApi?.notifyConnectionError(connectionError) {
            Log.i("ChromeCastRepository", "received reply notifyConnectionError")
        }

        // The stream is failed even when flutterApi is null and no report was sent.
        emitter.onError(PlayMediaException())
    }

    override fun onSuccess(launchObj: MediaPlayer.MediaLaunchObject?) {
        // The session is stored before emitting, so subscribers see it set, possibly to null.
        repository.launchSession = launchObj?.launchSession
        repository.deviceMediaControl?.getDuration(DurationListener(repository))
        emitter.onNext(true)
        emitter.onComplete()
    }
}
