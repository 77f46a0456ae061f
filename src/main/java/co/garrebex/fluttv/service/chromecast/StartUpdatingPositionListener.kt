/*
 * Sends each playback position from a MediaControl query to Flutter as a SeekingInfo, paired with
 * the duration last stored on the repository.
 */
package co.garrebex.fluttv.service.chromecast

import android.util.Log
import co.garrebex.fluttv.plugins.Community
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.command.ServiceCommandError

class StartUpdatingPositionListener(
    private val repository: ChromeCastRepository
): MediaControl.PositionListener {
    override fun onSuccess(positionMs: Long?) {
        Log.d("ChromeCastRepository", "PositionListener onSuccess: position: $positionMs/${repository.playingDurationMs}")
        val seekingInfo = Community.SeekingInfo().apply {
            // This is read at call time, so it lags if the duration reply has not yet arrived.
            totalMilliSeconds = repository.playingDurationMs
            position = positionMs
        }
        // Nothing is sent when flutterApi is null. Errors below are only logged.
        repository.flutterApi?.notifyMediaSeeking(seekingInfo) {
            Log.i("ChromeCastRepository", "received reply notifyMediaSeeking")
        }
    }

    override fun onError(error: ServiceCommandError?) {
        Log.e("ChromeCastRepository", "PositionListener err: $error")
    }
}
