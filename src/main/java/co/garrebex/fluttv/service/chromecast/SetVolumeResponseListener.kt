/*
 * Listens for the reply to a set-volume command. Success is logged with the reply value, while
 * errors are discarded, so a failed volume change leaves no trace.
 */
package co.garrebex.fluttv.service.chromecast

import android.util.Log
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError

class SetVolumeResponseListener : ResponseListener<Any> {
    override fun onError(error: ServiceCommandError?) {
        //intentionally blank
    }

    override fun onSuccess(value: Any?) {
        Log.i("ChromeCastRepository", "received reply notifyVolumeState $value")
    }
}
