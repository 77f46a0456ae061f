/*
 * Receives the result of a seek command and only logs it; neither success nor failure reaches the
 * repository or Flutter.
 */
package co.garrebex.fluttv.service.firetv

import android.util.Log
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError

class SeekListener: ResponseListener<Any?> {
    override fun onSuccess(`object`: Any?) {
        Log.d("FireTVRepository", "seek success")
    }

    override fun onError(error: ServiceCommandError?) {
        Log.d("FireTVRepository", "seek error: $error")
    }
}
