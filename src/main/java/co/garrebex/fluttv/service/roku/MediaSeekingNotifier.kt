/*
 * Holds one seeking info and, on notifySeeking, forwards it to Flutter through the repository's
 * flutterApi; nothing is sent while that is null.
 */
package co.garrebex.fluttv.service.roku

import android.util.Log
import co.garrebex.fluttv.plugins.Community

class MediaSeekingNotifier(
    private val repository: RokuRepository,
    private val seekingInfo: Community.SeekingInfo
) {
    fun notifySeeking() {
        repository.flutterApi?.notifyMediaSeeking(seekingInfo) {
            Log.i("RokuRepository", "received reply notifyMediaSeeking")
        }
    }
}
