/*
 * Forwards a play-state update to Flutter through the repository's API and logs the reply, doing
 * nothing when flutterApi is null.
 */
package co.garrebex.fluttv.service.roku

import android.util.Log
import co.garrebex.fluttv.plugins.Community

fun notifyMediaPlayState(repository: RokuRepository, stateInfo: Community.StateInfo) {
    repository.flutterApi?.notifyMediaPlayState(stateInfo) {
        Log.i("RokuRepository", "received reply notifyMediaPlayState isFinish = ${stateInfo.isFinish}")
    }
}
