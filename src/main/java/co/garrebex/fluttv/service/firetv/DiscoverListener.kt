/*
 * Feeds Connect SDK discovery into the repository's device list and an observable of converted
 * devices. Every non-null added device is kept in listDevice and every removed one is dropped.
 * Only devices whose service class is FireTVService, RokuService, NetcastTVService, WebOSTVService
 * or CastService are converted and emitted. Updates are only logged, and the stream ends only on a
 * non-null discovery error.
 */
package co.garrebex.fluttv.service.firetv

import android.util.Log
import co.garrebex.fluttv.service.Device
import co.garrebex.fluttv.service.getServiceClass
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.discovery.DiscoveryManagerListener
import com.connectsdk.service.command.ServiceCommandError
import io.reactivex.rxjava3.core.ObservableEmitter

class DiscoverListener(private val repository: FireTVRepository, private val emitter: ObservableEmitter<Device>): DiscoveryManagerListener  {
    override fun onDeviceAdded(manager: DiscoveryManager?, device: ConnectableDevice?) {
        Log.i("FiretvRepository", "onDeviceAdded: " + device?.toString() + "/" + device?.ipAddress)
        if (device != null) {
            repository.listDevice.add(device)
            // Both branches emit the same conversion; a device whose service class is
            // "DIALService", for example, is stored but never emitted.
            if(device.getServiceClass() == "FireTVService"){
                emitter.onNext(repository.deviceConverter(device))
            }
            else if(device.getServiceClass() == "RokuService" || device.getServiceClass() == "NetcastTVService" || device.getServiceClass() == "WebOSTVService"|| device.getServiceClass() == "CastService"){
                emitter.onNext(repository.deviceConverter(device))
            }
        }
    }

    override fun onDeviceUpdated(manager: DiscoveryManager?, device: ConnectableDevice?) {
        Log.i("FireTVRepository", "onDeviceUpdated: " + device?.toString())
    }

    override fun onDeviceRemoved(manager: DiscoveryManager?, device: ConnectableDevice?) {
        Log.i("FireTVRepository", "onDeviceRemoved: " + device?.toString())
        device?.let { repository.listDevice.remove(it) }
    }

    override fun onDiscoveryFailed(manager: DiscoveryManager?, error: ServiceCommandError?) {
        Log.e("FireTVRepository", "onDiscoveryFailed: " + error?.message)
        // A null error is logged and otherwise ignored, leaving discovery open.
        if (error != null) {
            if(!emitter.isDisposed){
                emitter.onError(error)
            }
        }

    }
}
