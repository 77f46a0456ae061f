/*
 * Ends an RxJava observable with the outcome of an app launch. On success it stores the
 * LaunchSession as repository.searchSession and completes without emitting. On failure it reports
 * an OPEN_CHANNEL_FAIL connection error to Flutter, tagged with the currently connected device,
 * then signals ChannelOpenException.
 */
package co.garrebex.fluttv.service.lg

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

class OpenChannelListener(
    private val repository: LGRepository,
    private val emitter: ObservableEmitter<Boolean>
) : Launcher.AppLaunchListener {
    /**
     * Flutter gets an "open_channel_fail" report on every error. ChannelOpenException is passed on
     * only while emitter.isDisposed is false.
     */
    override fun onError(error: ServiceCommandError?) {
        Log.e(TAG, "openChannel error: ${error?.message}")
        val dto = Community.ConnectionError().apply {
            category = AnalyticEvent.OPEN_CHANNEL_FAIL
            error?.let {
                this.cause = it.message
            }
            // This callback receives no device, so repository.connectedDevice is used; without
            // one, the DTO has no device or serviceType.
            repository.connectedDevice?.let {
                this.device = it.toDTODevice().toCommunityDevice()
                this.serviceType = it.getServiceClass()
            }
        }
        repository.flutterCommunityApi?.notifyConnectionError(dto) {
            Log.i(TAG, "received reply notifyConnectionError")
        }
        if (!emitter.isDisposed) {
            emitter.onError(ChannelOpenException())
        }
    }

    override fun onSuccess(launchSession: LaunchSession?) {
        // Stored as searchSession, not launchSession, so closeMedia clearing launchSession
        // leaves it in place.
        repository.searchSession = launchSession
        // No onNext is sent, so subscribers see only completion on success.
        emitter.onComplete()
    }

    companion object {
        private const val TAG = "LGRepository"
    }
}
