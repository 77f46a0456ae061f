/*
 * Sends Flutter a seeking notice with position and total both set to -1, launched on the main
 * dispatcher in the caller's scope, and skipped if flutterApi is null.
 */
package co.garrebex.fluttv.service.roku

import android.util.Log
import co.garrebex.fluttv.plugins.Community
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun CoroutineScope.sendSeekingUpdate(repository: RokuRepository) {
    val seekingInfo = Community.SeekingInfo()
    seekingInfo.totalMilliSeconds = -1L
    seekingInfo.position = -1L
    launch(Dispatchers.Main) {
        repository.flutterApi?.notifyMediaSeeking(seekingInfo) {
            Log.i("RokuRepository", "received reply notifyMediaSeeking")
        }
    }
}
