/*
 * Forwards playback positions reported by a media control to the Flutter side as a seeking
 * notification, paired with the shared repository's total duration. Errors are only logged.
 */
package co.garrebex.fluttv.service.lg

import android.util.Log
import co.garrebex.fluttv.plugins.Community
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.command.ServiceCommandError

class SeekPositionListener(private val repository: LGRepository) : MediaControl.PositionListener {
    override fun onError(error: ServiceCommandError?) {
        Log.e("LGRepository", "PositionListener err: $error")
    }

    override fun onSuccess(position: Long?) {
        Log.d("LGRepository", "PositionListener onSuccess: position: $position/${repository.totalMilliSeconds}")
        val data = Community.SeekingInfo()
        // The total is read from the repository when this callback fires, not when the position
        // was requested.
        data.totalMilliSeconds = repository.totalMilliSeconds
        data.position = position
        // When flutterCommunityApi is null, no notification is sent and nothing is logged.
        repository.flutterCommunityApi?.notifyMediaSeeking(data) {
            Log.i("LGRepository", "received reply notifyMediaSeeking")
        }
    }
}
