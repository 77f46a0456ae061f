/*
 * Takes a media duration reply from the Connect SDK, stores it on the repository and tells the
 * Flutter side the total length, with a seek position of 0. Errors and null durations are only
 * logged or ignored, and playingDurationMs keeps its old value.
 */
package co.garrebex.fluttv.service.chromecast

import android.util.Log
import co.garrebex.fluttv.plugins.Community
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.command.ServiceCommandError

private const val TAG = "ChromeCastRepository"

class DurationListener(
    private val repository: ChromeCastRepository
) : MediaControl.DurationListener {

    override fun onError(error: ServiceCommandError?) {
        Log.e(TAG, "playMedia DurationListener error: ${error?.message}")
    }

    override fun onSuccess(duration: Long?) {
        Log.d(TAG, "playMedia DurationListener success: $duration")
        duration?.also {
            // The same value goes to playingDurationMs and totalMilliSeconds without
            // conversion.
            repository.playingDurationMs = it
            repository.flutterApi?.notifyMediaSeeking(Community.SeekingInfo().apply {
                totalMilliSeconds = it
                // The position sent is always 0, whatever the current playback point.
                position = 0L
            }) {
                Log.i(TAG, "received reply notifyMediaSeeking")
            }
        }
    }
}
