/*
 * Turns the callbacks of one Connect SDK connect attempt into the result of a single-value Rx
 * stream. On success the device is stored on the repository and its services are set up before
 * true is emitted. Failures also send a ConnectionError to the Flutter side when flutterApi is
 * set.
 */
package co.garrebex.fluttv.service.chromecast

import android.util.Log
import co.garrebex.fluttv.error.ConnectFailedException
import co.garrebex.fluttv.error.DeviceDisconnectedException
import co.garrebex.fluttv.error.PairingRequiredException
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.AnalyticEvent
import co.garrebex.fluttv.service.getServiceClass
import co.garrebex.fluttv.service.toDTODevice
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.device.ConnectableDeviceListener
import com.connectsdk.service.DeviceService
import com.connectsdk.service.command.ServiceCommandError
import io.reactivex.rxjava3.core.SingleEmitter

private const val TAG = "ChromeCastRepository"

/**
 * Reports the outcome of one connect attempt to the emitter. Pairing passes
 * PairingRequiredException, a failed connect or a null ready device ConnectFailedException, and a
 * disconnect DeviceDisconnectedException.
 */
class ConnectDeviceListener(
    private val repository: ChromeCastRepository,
    private val emitter: SingleEmitter<Boolean>
) : ConnectableDeviceListener {

    override fun onPairingRequired(
        connectableDevice: ConnectableDevice?,
        deviceService: DeviceService?,
        pairingType: DeviceService.PairingType?
    ) {
        Log.i(TAG, "onPairingRequired: ${connectableDevice?.toString()} pairingType: $pairingType")
        emitter.onError(PairingRequiredException())
    }

    override fun onConnectionFailed(
        connectableDevice: ConnectableDevice?,
        serviceCommandError: ServiceCommandError?
    ) {
        Log.e(TAG, "onConnectionFailed: ${serviceCommandError?.message}")
        // The ConnectionError carries the CONNECTION_FAIL category, the SDK message as cause, and
        // the device with its service class. Each of these stays unset when its source is null.
        val error = Community.ConnectionError().apply {
            category = AnalyticEvent.CONNECTION_FAIL
            serviceCommandError?.let { cause = it.message }
            connectableDevice?.let {
                device = it.toDTODevice().toCommunityDevice()
                serviceType = it.getServiceClass()
            }
        }
        // The Flutter notification is sent before the emitter fails. With a null flutterApi only
        // the Rx error is raised.
        repository.flutterApi?.notifyConnectionError(error) {
            Log.i(TAG, "received reply notifyConnectionError")
        }
        emitter.onError(ConnectFailedException())
    }

    override fun onDeviceReady(connectedDevice: ConnectableDevice?) {
        Log.d(TAG, "connect onDeviceReady: $connectedDevice")
        // connectedDevice is assigned even when the argument is null, so a null ready device also
        // clears any earlier stored device.
        repository.connectedDevice = connectedDevice
        connectedDevice?.also {
            // setUpServices runs before onSuccess, so a subscriber reacting to true finds the
            // services already in place.
            repository.setUpServices(it)
            emitter.onSuccess(true)

        } ?: run {
            emitter.onError(ConnectFailedException())
        }
    }

    override fun onDeviceDisconnected(connectableDevice: ConnectableDevice?) {
        Log.i(TAG, "onDeviceDisconnected: ${connectableDevice?.toString()}")
        // The disconnect is passed on only while emitter.isDisposed() returns false.
        if (!emitter.isDisposed()) {
            Log.i(
                TAG, "notify onDeviceDisconnected: ${connectableDevice?.toString()}" )
            emitter.onError(DeviceDisconnectedException())
        }
    }

    override fun onCapabilityUpdated(
        connectableDevice: ConnectableDevice?,
        added: MutableList<String>?,
        removed: MutableList<String>?
    ) {
        // Capability changes are only logged and never reach the emitter.
        Log.i(TAG, "onCapabilityUpdated")
    }
}
