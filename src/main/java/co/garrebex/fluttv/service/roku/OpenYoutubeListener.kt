/*
 * Bridges a Connect SDK app-launch callback to an RxJava emitter for opening YouTube. Success
 * emits true and then completes the stream, while failure first reports a ConnectionError to
 * Flutter and then fails the stream.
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

class OpenYoutubeListener(
    private val repository: RokuRepository,
    private val emitter: ObservableEmitter<Boolean>
) : Launcher.AppLaunchListener {
    /**
     * Report fields are filled only when available: cause needs a non-null error, and device and
     * serviceType need a connected device. The stream fails with ChannelOpenException either way.
     */
    override fun onError(error: ServiceCommandError?) {
        Log.e("RokuRepository", "openYoutube error: ${error?.message}")
        val errorReport = Community.ConnectionError()
        errorReport.category = AnalyticEvent.OPEN_YOUTUBE_FAIL
        error?.let { errorReport.cause = it.message }
        repository.connectedDevice?.let { device ->
            errorReport.device = device.toDTODevice().toCommunityDevice()
            errorReport.serviceType = device.getServiceClass()
        }
        repository.flutterApi?.notifyConnectionError(errorReport) {
            Log.i("RokuRepository", "received reply notifyConnectionError")
        }
        emitter.onError(ChannelOpenException())
    }

    /**
     * The launch session is ignored, so only the success signal reaches the subscriber.
     */
    override fun onSuccess(session: LaunchSession?) {
        emitter.onNext(true)
        emitter.onComplete()
    }
}
