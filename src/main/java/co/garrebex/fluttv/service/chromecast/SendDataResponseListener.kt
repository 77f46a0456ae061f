/*
 * Logs the outcome of a sendMessage command under the ChromeCastRepository tag. Neither success
 * nor failure is passed on to callers or retried.
 */
package co.garrebex.fluttv.service.chromecast

import android.util.Log
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError

class SendDataResponseListener : ResponseListener<Any> {
    override fun onSuccess(value: Any?) {
        Log.d("ChromeCastRepository","Success sendMessage")
    }

    override fun onError(error: ServiceCommandError?) {
        Log.e("ChromeCastRepository","Error sendMessage | error = $error")
    }
}
