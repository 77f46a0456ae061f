/*
 * Logs the result of a web app message send. Neither success nor failure is passed on, so send
 * errors show only in the log.
 */
package co.garrebex.fluttv.service.chromecast

import android.util.Log
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError

private const val TAG = "ChromeCastRepository"

class SendMessageListener : ResponseListener<Any> {

    override fun onSuccess(`object`: Any?) {
        Log.d(TAG, "Success sendMessage")
    }

    override fun onError(error: ServiceCommandError?) {
        Log.e(TAG, "Error sendMessage | error = $error")
    }
}
