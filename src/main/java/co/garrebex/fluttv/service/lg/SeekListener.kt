/*
 * Response callback for seek commands that only logs the outcome at debug level. Errors are not
 * passed on, so callers never hear about a failed seek.
 */
package co.garrebex.fluttv.service.lg

import android.util.Log

import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError

class SeekListener : ResponseListener<Any> {
    override fun onError(error: ServiceCommandError?) {
        Log.d(TAG, "seek error: $error")
    }

    override fun onSuccess(data: Any?) {
        Log.d(TAG, "seek success")
    }

    companion object {
        private const val TAG = "LGRepository"
    }

}
