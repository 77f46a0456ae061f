/*
 * Turns a position reply from the TV into a seeking notice for Flutter, paired with the
 * repository's stored total duration; errors are only logged.
 */
package co.garrebex.fluttv.service.firetv

import android.util.Log
import co.garrebex.fluttv.plugins.Community
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.command.ServiceCommandError

class MediaPositionListener(private val repository: FireTVRepository ) :  MediaControl.PositionListener {
    override fun onSuccess(position: Long?) {
        Log.d(
            "FireTVRepository",
            "PositionListener onSuccess: position: $position/${repository.totalMilliSeconds}"
        )
        // A null position counts as 0, and nothing is sent when the position exceeds the total;
        // with a total of -1, as PlayMediaListener sets on launch, even position 0 is skipped.
        if (repository.totalMilliSeconds >= (position?.toInt() ?: 0)) {
            val seekInfo = Community.SeekingInfo()
            seekInfo.totalMilliSeconds = repository.totalMilliSeconds
            seekInfo.position = position
            repository.flutterApi?.notifyMediaSeeking(seekInfo) {
                Log.i(
                    "FireTVRepository",
                    "received reply notifyMediaSeeking"
                )
            }
        }
    }

    override fun onError(error: ServiceCommandError?) {
        Log.e("FireTVRepository", "PositionListener err: $error")
    }

}
