/*
 * Resolves a single Boolean from Connect SDK connection callbacks for one connect attempt. When
 * the device is ready, it stores the device on the repository, drops duplicate entries from the
 * shared device list, sets up services and then succeeds. Pairing, connection failure and
 * disconnect each end the single with their own exception type. A connection failure is also
 * reported to Flutter as a ConnectionError.
 */
package co.garrebex.fluttv.service.roku

import android.util.Log
import co.garrebex.fluttv.error.ConnectFailedException
import co.garrebex.fluttv.error.DeviceDisconnectedException
import co.garrebex.fluttv.error.PairingRequiredException
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.AnalyticEvent
import co.garrebex.fluttv.service.equalWith
import co.garrebex.fluttv.service.getServiceClass
import co.garrebex.fluttv.service.toDTODevice
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.device.ConnectableDeviceListener
import com.connectsdk.service.DeviceService
import com.connectsdk.service.command.ServiceCommandError
import io.reactivex.rxjava3.core.SingleEmitter

class ConnectDeviceListener(
    private val repository: RokuRepository,
    private val emitter: SingleEmitter<Boolean>
) : ConnectableDeviceListener {
    override fun onPairingRequired(
        device: ConnectableDevice?,
        service: DeviceService?,
        pairingType: DeviceService.PairingType?
    ) {
        Log.i("RokuRepository", "onPairingRequired: ${device?.toString()} pairingType: $pairingType")
        // The try keeps an exception thrown by onError inside this SDK callback, where it is only
        // logged.
        try {
            emitter.onError(PairingRequiredException())
        } catch (e: Exception) {
            Log.i("RokuRepository", "onDeviceDisconnected: onError: ${e.message}")
        }
    }

    override fun onCapabilityUpdated(
        device: ConnectableDevice?,
        added: MutableList<String>?,
        removed: MutableList<String>?
    ) {
        Log.i("RokuRepository", "onCapabilityUpdated")
    }

    override fun onConnectionFailed(device: ConnectableDevice?, error: ServiceCommandError?) {
        Log.e("RokuRepository", "onConnectionFailed: ${error?.message}")
        // The error sent to Flutter starts with only its category set; cause, device and service
        // type are filled in only when the SDK supplies them.
        val connectError = Community.ConnectionError()
        connectError.category = AnalyticEvent.CONNECTION_FAIL
        error?.let {
            connectError.cause = it.message
        }

        device?.let {
            connectError.device = it.toDTODevice().toCommunityDevice()
            connectError.serviceType = it.getServiceClass()
        }
        // Skipped when flutterApi is null; the emitter below is failed either way.
        repository.flutterApi?.notifyConnectionError(connectError) {
            Log.i("RokuRepository", "received reply notifyConnectionError")
        }

        try {
            emitter.onError(ConnectFailedException())
        } catch (e: Exception) {
            Log.i("RokuRepository", "onConnectionFailed: onError: ${e.message}")
        }

    }

    override fun onDeviceDisconnected(device: ConnectableDevice?) {
        Log.i("RokuRepository", "onDeviceDisconnected: ${device?.toString()}")
        // After onSuccess, or once the subscriber disposes, the emitter reports disposed, so a
        // disconnect that arrives later is only logged.
        if (!emitter.isDisposed) {
            Log.i("RokuRepository", "notify onDeviceDisconnected: ${device?.toString()}")
            emitter.onError(DeviceDisconnectedException())
        }
    }

    override fun onDeviceReady(device: ConnectableDevice?) {
        Log.d("RokuRepository", "connect onDeviceReady: $device")
        repository.connectedDevice = device
        // connectedDevice has already been set to null at this point, so a null ready device also
        // clears any earlier connection.
        if (device == null) {
            emitter.onError(ConnectFailedException())
            return
        }
        // Removes every other entry equal to the connected device from the shared list; the device
        // itself stays, so connect finds it again after a disconnect.
        repository.listDevice.removeIf { it !== device && it.equalWith(device) }
        // Runs before onSuccess, so a subscriber reacting to success finds the services already
        // set up.
        repository.setUpServices(device)
        emitter.onSuccess(true)
    }
}
