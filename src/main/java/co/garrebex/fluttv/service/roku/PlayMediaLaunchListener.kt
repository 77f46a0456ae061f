/*
 * Handles the result of a playMedia request. Success saves the launch session, emits true and
 * completes, then starts repository updates. Failure sends Flutter a ConnectionError whose
 * category depends on the MIME type and fails the stream with PlayMediaException.
 */
package co.garrebex.fluttv.service.roku

import android.util.Log
import co.garrebex.fluttv.error.PlayMediaException
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.AnalyticEvent
import co.garrebex.fluttv.service.toDTODevice
import co.garrebex.fluttv.service.getServiceClass
import com.connectsdk.service.capability.MediaPlayer
import com.connectsdk.service.command.ServiceCommandError
import io.reactivex.rxjava3.core.ObservableEmitter

class PlayMediaLaunchListener(
    val mimeType: String,
    private val repository: RokuRepository,
    private val emitter: ObservableEmitter<Boolean>
) : MediaPlayer.LaunchListener {
    override fun onSuccess(launchObj: MediaPlayer.MediaLaunchObject?) {
        // The launch session is stored on the repository, and it is null when launchObj is null.
        repository.launchSession = launchObj?.launchSession
        emitter.onNext(true)
        emitter.onComplete()
        // Call when success
        repository.startUpdating()
    }

    override fun onError(error: ServiceCommandError?) {
        Log.e("RokuRepository", "playMedia error: ${error?.message}")
        val errorReport = Community.ConnectionError()
        // The category defaults to photo. A MIME type containing "video", such as "video/mp4",
        // picks video; otherwise one containing "audio" picks audio, so "image/jpeg" stays photo.
        errorReport.category = AnalyticEvent.CAST_PHOTO_FAIL
        if (mimeType.contains("video")) {
            errorReport.category = AnalyticEvent.CAST_VIDEO_FAIL
        } else if (mimeType.contains("audio")) {
            errorReport.category = AnalyticEvent.CAST_AUDIO_FAIL
        }
        error?.let { errorReport.cause = it.message }
        repository.connectedDevice?.let { device ->
            errorReport.device = device.toDTODevice().toCommunityDevice()
            errorReport.serviceType = device.getServiceClass()
        }
        repository.flutterApi?.notifyConnectionError(errorReport) {
            Log.i("ChromeCastRepository", "received reply notifyConnectionError")
        }
        emitter.onError(PlayMediaException())
    }
}
