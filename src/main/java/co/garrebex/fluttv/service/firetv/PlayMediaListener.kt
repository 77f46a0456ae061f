/*
 * Handles the outcome of launching media on the connected device. Success resets the stored
 * duration to -1 and keeps the launch session and media control on the repository. Failure sends
 * Flutter a connection error whose category follows the MIME type, then fails the stream with
 * PlayMediaException.
 */
package co.garrebex.fluttv.service.firetv

import android.util.Log
import co.garrebex.fluttv.error.PlayMediaException
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.AnalyticEvent
import co.garrebex.fluttv.service.getServiceClass
import co.garrebex.fluttv.service.toDTODevice
import com.connectsdk.service.capability.MediaPlayer
import com.connectsdk.service.command.ServiceCommandError
import io.reactivex.rxjava3.core.ObservableEmitter

class PlayMediaListener(private val mimeType: String, private val repository: FireTVRepository, private val emitter: ObservableEmitter<Boolean>) :  MediaPlayer.LaunchListener {

    override fun onSuccess(`object`: MediaPlayer.MediaLaunchObject?) {
        Log.e("FireTVRepository", "playMedia success")
        repository.totalMilliSeconds = -1
        repository.launchSession = `object`?.launchSession

        repository.deviceMediaControl = `object`?.mediaControl

        // The stream gets true but is not completed, so it stays open after a successful launch.
        emitter.onNext(true)
    }

    override fun onError(error: ServiceCommandError?) {
        Log.e("FireTVRepository", "playMedia error: " + error?.message)
        val connectionError = Community.ConnectionError()
        // Category defaults to photo and substring checks override it, video first: "video/mp4"
        // gives CAST_VIDEO_FAIL, "audio/mpeg" gives CAST_AUDIO_FAIL, "image/jpeg" stays
        // CAST_PHOTO_FAIL.
        connectionError.category = AnalyticEvent.CAST_PHOTO_FAIL
        if(mimeType.contains("video")){
            connectionError.category = AnalyticEvent.CAST_VIDEO_FAIL
        }
        else if(mimeType.contains("audio")){
            connectionError.category = AnalyticEvent.CAST_AUDIO_FAIL
        }
        if (error != null) {
            connectionError.cause = error.message
        }
        if(repository.connectedDevice != null){
            connectionError.device = repository.connectedDevice!!.toDTODevice().toCommunityDevice()
            connectionError.serviceType = repository.connectedDevice!!.getServiceClass()
        }
        repository.flutterApi?.notifyConnectionError(connectionError) { Log.i("FireTVRepository", "received reply notifyConnectionError") }
        emitter.onError(PlayMediaException())

    }

}
