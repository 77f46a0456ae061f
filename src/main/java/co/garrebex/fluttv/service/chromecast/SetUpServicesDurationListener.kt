/*
 * Stores the duration from a MediaControl query on the shared repository as playingDurationMs,
 * which StartUpdatingPositionListener reads as the total when it reports playback progress to
 * Flutter.
 */
package co.garrebex.fluttv.service.chromecast

import android.util.Log
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.command.ServiceCommandError

class SetUpServicesDurationListener(private val repository: ChromeCastRepository)
    : MediaControl.DurationListener {
    override fun onSuccess(duration: Long?) {
        Log.d("ChromecastRepository", "playMedia DurationListener success: $duration")
        // A null duration, or an error below, leaves the previously stored playingDurationMs
        // unchanged.
        duration?.let {
            repository.playingDurationMs = it
        }
    }

    override fun onError(error: ServiceCommandError?) {
        Log.e("ChromecastRepository", "playMedia DurationListener error: ${error?.message}")
    }

}
