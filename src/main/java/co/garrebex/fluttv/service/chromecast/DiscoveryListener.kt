/*
 * Feeds Connect SDK discovery events into an Rx stream of Device objects and keeps the
 * repository's shared listDevice in step with CastService devices. Added and updated devices are
 * emitted as DTOs. Removals are not emitted. They are sent to the Flutter side through flutterApi
 * instead. A discovery failure with a non-null error ends the stream with that SDK error.
 */
package co.garrebex.fluttv.service.chromecast

import android.util.Log
import co.garrebex.fluttv.service.Device
import co.garrebex.fluttv.service.equalWith
import co.garrebex.fluttv.service.getServiceClass
import co.garrebex.fluttv.service.isValid
import co.garrebex.fluttv.service.toDTODevice
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.discovery.DiscoveryManagerListener
import com.connectsdk.service.command.ServiceCommandError
import io.reactivex.rxjava3.core.ObservableEmitter

private const val TAG = "ChromeCastRepository"

class DiscoveryListener(
    private val repository: ChromeCastRepository,
    private val emitter: ObservableEmitter<Device>
) : DiscoveryManagerListener {
    override fun onDeviceAdded(
        discoveryManager: DiscoveryManager?,
        connectableDevice: ConnectableDevice?
    ) {
        Log.i(
            "ChromeCastRepo",
            "onDeviceAdded: " + "device: ${connectableDevice?.toString()}, services: ${connectableDevice?.services}" +
                    ", serviceDescription: ${connectableDevice?.serviceDescription}"
        )
        // Null devices and ones that fail isValid are skipped without being stored or emitted.
        connectableDevice?.takeIf { it.isValid() }?.also {
            // Only CastService devices are kept in listDevice. Other valid devices are still
            // emitted, DLNA and DIAL ones only when checkSpecialDevice keeps them.
            if (it.getServiceClass() == "CastService") {
                repository.listDevice.add(it)
            } else if (it.getServiceClass() == "DLNAService" || it.getServiceClass() == "DIALService") {
                if (!repository.checkSpecialDevice(it)) return
            }
            emitter.onNext(it.toDTODevice())
        }
    }

    override fun onDeviceUpdated(
        discoveryManager: DiscoveryManager?,
        connectableDevice: ConnectableDevice?
    ) {
        Log.i(TAG, "onDeviceUpdated: ${connectableDevice?.toString()}")
        connectableDevice?.takeIf { it.isValid() && it.getServiceClass() == "CastService" }
            ?.also { device ->
                val index = repository.listDevice.indexOfFirst {
                    it.equalWith(device)
                }
                if (index != -1) {
                    repository.listDevice.removeAt(index)
                }
                index.takeIf { it != -1 }?.also {
                    repository.listDevice.add(it, device)
                } ?: run {
                    repository.listDevice.add(device)
                }
                // The update is emitted even when the device was not in listDevice before and has
                // just been appended.
                emitter.onNext(device.toDTODevice())
            }
    }

    override fun onDeviceRemoved(
        discoveryManager: DiscoveryManager?,
        connectableDevice: ConnectableDevice?
    ) {
        Log.i(TAG, "onDeviceRemoved: ${connectableDevice?.toString()}")
        connectableDevice?.also { removable ->
            val removed = repository.listDevice.find {
                // Removal matches by id, unlike onDeviceUpdated, which uses equalWith.
                it.id == removable.id
            }?.also {
                repository.listDevice.remove(it)
            } ?: return
            repository.flutterApi?.notifyDeviceRemoved(
                removed.toDTODevice().toCommunityDevice()
            ) {
                Log.i("RokuRepository", "received reply notifyDeviceRemoved")
            }
        }
    }

    override fun onDiscoveryFailed(
        discoveryManager: DiscoveryManager?,
        serviceCommandError: ServiceCommandError?
    ) {
        Log.e(TAG, "onDiscoveryFailed: ${serviceCommandError?.message}")
        // A null error is ignored. Otherwise the error is passed only while emitter.isDisposed() returns
        // false.
        serviceCommandError?.also {
            if (!emitter.isDisposed()) {
                emitter.onError(it)
            }
        }
    }
}
