/*
 * Logs only the outcome of a seek command, with an empty tag, and passes neither result back to
 * the caller.
 */
package co.garrebex.fluttv.service.chromecast

import android.util.Log
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError

class SeekResponseListener : ResponseListener<Any> {
    override fun onError(error: ServiceCommandError?) {
        Log.d("","seek error: $error")
    }

    override fun onSuccess(`object`: Any?) {
        Log.d("","seek success")
    }
}
