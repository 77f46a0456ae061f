/*
 * Logs successful replies to volume commands and ignores errors.
 */
package co.garrebex.fluttv.service.lg

import android.util.Log
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError

class VolumeResponseListener : ResponseListener<Any> {

    /**
     * Failures are dropped without logging.
     */
    override fun onError(error: ServiceCommandError?) {}

    override fun onSuccess(response: Any?) {
        Log.i("LGRepository", "received reply notifyVolumeState $response")
    }
}
