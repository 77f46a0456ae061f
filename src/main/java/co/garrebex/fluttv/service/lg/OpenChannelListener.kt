package co.garrebex.fluttv.service.lg

import android.util.Log

import co.garrebex.fluttv.error.ChannelOpenException
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.getServiceClass
import co.garrebex.fluttv.service.toDTODevice

import com.connectsdk.service.capability.Launcher
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.sessions.LaunchSession

import l.d.l.b.d_2

class OpenChannelListener(
    private val repository: LGRepository,
    private val emitter: d_2<Boolean>
) : Launcher.AppLaunchListener {
    /**
     * Flutter gets an "open_channel_fail" report on every error. ChannelOpenException is passed on
     * only while emitter.d() is false.
     */
    override fun onError(error: ServiceCommandError?) {
        Log.e(TAG, "openChannel error: ${error?.message}")
        val dto = Community.ConnectionError().apply {
            category = "open_channel_fail"
            error?.let {
                this.cause = it.message
            }
            repository.connectedDevice?.let {
                this.device = it.toDTODevice().toCommunityDevice()
                this.serviceType = getServiceClass(it)
            }
        }
        repository.flutterApi?.notifyConnectionError(dto) {
            Log.i(TAG, "received reply notifyConnectionError")
        }
        if (!emitter.d()) {
            emitter.b(ChannelOpenException())
        }
    }

    override fun onSuccess(launchSession: LaunchSession?) {
        // Stored as searchSession, not launchSession, so CloseMediaListener clearing launchSession
        // leaves it in place.
        repository.searchSession = launchSession
        emitter.a()
    }

    companion object {
        private const val TAG = "LGRepository"
    }
}
