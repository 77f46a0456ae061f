/*
 * Bridges Connect SDK device events into one connect attempt and into Flutter callbacks. Pairing
 * and connection-error notices go through the repository's flutterApi, while the SingleEmitter
 * settles the attempt. A ready device is stored on the repository and has its services set up
 * before success.
 */
package co.garrebex.fluttv.service.firetv

import android.util.Log
import co.garrebex.fluttv.error.ConnectFailedException
import co.garrebex.fluttv.error.DeviceDisconnectedException
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.AnalyticEvent
import co.garrebex.fluttv.service.getServiceClass
import co.garrebex.fluttv.service.toDTODevice
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.device.ConnectableDeviceListener
import com.connectsdk.service.DeviceService
import com.connectsdk.service.command.ServiceCommandError
import io.reactivex.rxjava3.core.SingleEmitter

/**
 * Settles once per connect attempt: a ready device gives true, while a null device, a failed
 * connection or a disconnect gives an error.
 */
class ConnectListener(private val repository: FireTVRepository, private val emitter: SingleEmitter<Boolean>):
    ConnectableDeviceListener {
    override fun onPairingRequired(
        device: ConnectableDevice?,
        service: DeviceService?,
        pairingType: DeviceService.PairingType?
    ) {
        Log.i("FireTVRepository", "onPairingRequired: " + device?.toString() + " pairingType: " + pairingType)
        // Only PIN-code pairing notifies Flutter, with a success result; other pairing types are
        // just logged.
        if (pairingType == DeviceService.PairingType.PIN_CODE) {
            val result = Community.ApiResult()
            result.isSuccess = true
            repository.flutterApi?.notifyPairRequire(result) {
                Log.i("FireTVRepository", "notifyPairRequire")
            }
        }
    }

    /**
     * Notifies Flutter, then fails the connect single with ConnectFailedException.
     */
    override fun onConnectionFailed(device: ConnectableDevice?, error: ServiceCommandError?) {
        Log.e("FireTVRepository", "onConnectionFailed: " + error?.message)
        val deviceConnectError = Community.ConnectionError()
        deviceConnectError.category = AnalyticEvent.CONNECTION_FAIL
        // Cause, device and service type are filled only when the SDK supplies them, so Flutter
        // may receive an error holding just the category.
        if (error != null) {
            deviceConnectError.cause = error.message
        }
        if(device != null){
            deviceConnectError.device = device.toDTODevice().toCommunityDevice()
            deviceConnectError.serviceType = device.getServiceClass()
        }
        repository.flutterApi?.notifyConnectionError(deviceConnectError) { Log.i("VisioRepository", "received reply notifyConnectionError") }
        // tryOnError returns false instead of delivering when the single has already settled or
        // been disposed, for example after onDeviceReady succeeded.
        emitter.tryOnError(ConnectFailedException())
    }

    override fun onCapabilityUpdated(
        device: ConnectableDevice?,
        added: List<String?>?,
        removed: List<String?>?
    ) {
        Log.i("FireTVRepository", "onCapabilityUpdated")

    }

    override fun onDeviceReady(device: ConnectableDevice?) {
        // Assigned before the null check, so a null ready device also clears any previously
        // connected device.
        repository.connectedDevice = device
        if(device == null){
            emitter.onError(ConnectFailedException())
            return
        }
        Log.d("FireTVRepository", "connect onDeviceReady: $device")


        // Services are set up before success is signalled, so subscribers reacting to true run
        // after setUpServices has returned.
        repository.setUpServices(device)
        emitter.onSuccess(true)
    }

    override fun onDeviceDisconnected(device: ConnectableDevice?) {
        Log.i("FireTVRepository", "onDeviceDisconnected: " + device?.toString())
        // A disconnect after the single is disposed is only logged.
        if (!emitter.isDisposed) {
            Log.i("FireTVRepository", "notify onDeviceDisconnected: " + device?.toString())
            emitter.onError(DeviceDisconnectedException())
        }
    }
}
