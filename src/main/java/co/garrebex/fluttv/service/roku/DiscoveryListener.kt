/*
 * Feeds Connect SDK discovery events into an Observable of DTO devices and keeps the repository's
 * listDevice in step with them. New devices are filtered through checkSpecialDevice and their
 * service class. Updates replace the matching list entry in place, removals drop the entry and
 * notify Flutter, and discovery failures end the stream.
 */
package co.garrebex.fluttv.service.roku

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

class DiscoveryListener(
    private val repository: RokuRepository,
    private val emitter: ObservableEmitter<Device>
) : DiscoveryManagerListener {
    /**
     * Special devices (checkSpecialDevice true) are skipped. checkSpecialDevice keeps every other
     * valid device in listDevice; those are emitted only when their service class is not
     * DLNAService or DIALService.
     */
    override fun onDeviceAdded(manager: DiscoveryManager?, device: ConnectableDevice?) {
        Log.i("RokuRepository", "onDeviceAdded: ${device?.toString()}")
        device?.let {
            if (it.isValid()) {
                if (!repository.checkSpecialDevice(it)) {
                    if (it.getServiceClass() != "DLNAService" && it.getServiceClass() != "DIALService") {
                        emitter.onNext(it.toDTODevice())
                    }
                }
            }
        }
    }

    override fun onDeviceUpdated(manager: DiscoveryManager?, device: ConnectableDevice?) {
        Log.i("RokuRepository", "onDeviceUpdated: ${device?.toString()}")
        device?.let {
            // Updates from RokuService devices are ignored entirely.
            if (it.isValid() && it.getServiceClass() != "RokuService") {
                // Example: with [A, B, C] and an update equal to B, index 1 is found, B is removed
                // and the new object goes back in at 1, giving [A, B', C]; with no match the
                // device is appended.
                var indexDeviceUpdate = -1
                for ((index, element) in repository.listDevice.withIndex()) {
                    if (element.equalWith(it)) {
                        indexDeviceUpdate = index
                        repository.listDevice.removeAt(indexDeviceUpdate)
                        // Stopping right after removeAt means the loop never goes on over the list
                        // it just changed.
                        break
                    }
                }
                if (indexDeviceUpdate == -1) {
                    repository.listDevice.add(it)
                } else {
                    repository.listDevice.add(indexDeviceUpdate, it)
                }
                // Unlike onDeviceAdded, no service-class filter applies here, so DLNAService and
                // DIALService updates are emitted too.
                emitter.onNext(it.toDTODevice())
            }
        }
    }

    override fun onDeviceRemoved(manager: DiscoveryManager?, device: ConnectableDevice?) {
        Log.i("RokuRepository", "onDeviceRemoved: ${device?.toString()}")
        device?.let {
            // Removal uses the list's own equality, not equalWith, so only an entry equal to this
            // object is removed.
            repository.listDevice.remove(device)
            repository.flutterApi?.notifyDeviceRemoved(
                it.toDTODevice().toCommunityDevice()
            ) {
                Log.i("RokuRepository", "received reply notifyDeviceRemoved")
            }
        }
    }

    override fun onDiscoveryFailed(manager: DiscoveryManager?, error: ServiceCommandError?) {
        Log.e("RokuRepository", "onDiscoveryFailed: ${error?.message}")
        // A null error leaves the stream open, and a disposed emitter is not signalled.
        error?.let {
            if (!emitter.isDisposed) {
                emitter.onError(it)
            }
        }
    }

}
