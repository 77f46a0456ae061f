/*
 * Handles the result of launching Hulu the same way as other channel launches. Success emits true
 * and completes, ignoring the session. A failure is reported to Flutter as a connection error
 * categorised OPEN_HULU_FAIL, and then the stream fails with ChannelOpenException.
 */
package co.garrebex.fluttv.service.roku

import android.util.Log

import co.garrebex.fluttv.error.ChannelOpenException
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.AnalyticEvent
import co.garrebex.fluttv.service.getServiceClass
import co.garrebex.fluttv.service.toDTODevice

import com.connectsdk.service.capability.Launcher
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.sessions.LaunchSession

import io.reactivex.rxjava3.core.ObservableEmitter

class OpenHuluLaunchListener(
    private val repository: RokuRepository,
    private val emitter: ObservableEmitter<Boolean>
) : Launcher.AppLaunchListener {

    override fun onError(error: ServiceCommandError?) {
        Log.e("RokuRepository", "openHulu error: ${error?.message}")
        val connectionErr = Community.ConnectionError()
        connectionErr.category = AnalyticEvent.OPEN_HULU_FAIL
        error?.let {
            connectionErr.cause = it.message
        }
        // The error carries device and service type only if a device is still connected at the
        // time of the failure.
        if (repository.connectedDevice != null) {
            connectionErr.device = repository.connectedDevice!!.toDTODevice().toCommunityDevice()
            connectionErr.serviceType = repository.connectedDevice!!.getServiceClass()
        }
        // Skipped when no Flutter API is set; the callback only logs the reply, and the emitter is
        // failed right after the call either way.
        repository.flutterApi?.notifyConnectionError(connectionErr) {
            Log.i("RokuRepository", "received reply notifyConnectionError")
        }
        emitter.onError(ChannelOpenException())
    }

    override fun onSuccess(session: LaunchSession?) {
        emitter.onNext(true)
        emitter.onComplete()
    }

}
