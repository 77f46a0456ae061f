/*
 * Feeds discovered devices into an RxJava observable. LG devices are recorded in
 * repository.listDevice and emitted after conversion. A non-LG entry is emitted only when it
 * should be published and an LG device with the same IP address is already listed. Removed devices
 * are dropped from listDevice, and a non-null discovery failure ends the stream while it is still
 * subscribed.
 */
package co.garrebex.fluttv.service.lg

import android.util.Log

import co.garrebex.fluttv.service.Device
import co.garrebex.fluttv.service.shouldPublishDevice

import com.connectsdk.device.ConnectableDevice
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.discovery.DiscoveryManagerListener
import com.connectsdk.service.command.ServiceCommandError

import io.reactivex.rxjava3.core.ObservableEmitter

class DiscoveryListener(
    private val repository: LGRepository,
    private val emitter: ObservableEmitter<Device>
) : DiscoveryManagerListener {

    override fun onDeviceAdded(manager: DiscoveryManager?, device: ConnectableDevice?) {
        Log.i(TAG, "onDeviceAdded: ${device?.toString()}")
        device?.let {
            if (repository.isLGDevice(it)) {
                // Added before emitting, so a later non-LG entry with the same IP address can find
                // it.
                repository.listDevice.add(it)
                repository.deviceConverter(it).run {
                    emitter.onNext(this)
                }
            } else {
                if (it.shouldPublishDevice()) {
                    val listedDevice =
                        repository.listDevice.find { listed -> listed.ipAddress == it.ipAddress }
                    listedDevice?.let { listed ->
                        if (repository.isLGDevice(listed)) {
                            repository.deviceConverter(it).run {
                                emitter.onNext(this)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDeviceRemoved(manager: DiscoveryManager?, device: ConnectableDevice?) {
        Log.i(TAG, "onDeviceRemoved: ${device?.toString()}")
        device?.let {
            // Non-LG entries are never added, so removing one leaves the list unchanged.
            repository.listDevice.remove(it)
        }
    }

    override fun onDeviceUpdated(manager: DiscoveryManager?, device: ConnectableDevice?) {
        Log.i(TAG, "onDeviceUpdated: ${device?.toString()}")
    }

    override fun onDiscoveryFailed(manager: DiscoveryManager?, error: ServiceCommandError?) {
        Log.e(TAG, "onDiscoveryFailed: ${error?.message}")
        // A null error is ignored. emitter.onError is called only while emitter.isDisposed is false.
        error?.let {
            if (!emitter.isDisposed) {
                emitter.onError(it)
            }
        }
    }

    companion object {
        private const val TAG = "LGRepository"
    }
}
