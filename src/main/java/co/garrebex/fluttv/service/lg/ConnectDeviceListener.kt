/*
 * Bridges one Connect SDK connection attempt to an RxJava Single. onDeviceReady stores the device
 * in the repository, calls setUpServices and succeeds. A disconnect or a null ready device fails
 * the Single. Connection failures are reported to Flutter but do not end the Single in this
 * listener. PIN pairing requests are forwarded to Flutter so it can ask for the code, and other
 * pairing types are ignored.
 */
package co.garrebex.fluttv.service.lg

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
 * Connection callbacks for one device. Failures and PIN pairing requests go to Flutter through
 * repository.flutterCommunityApi, and are dropped when it is null.
 */
class ConnectDeviceListener(
    private val repository: LGRepository, private val emitter: SingleEmitter<Boolean>
) : ConnectableDeviceListener {
    override fun onCapabilityUpdated(
        device: ConnectableDevice?, added: MutableList<String>?, removed: MutableList<String>?
    ) {
        Log.i(TAG, "onCapabilityUpdated")
    }

    override fun onConnectionFailed(device: ConnectableDevice?, error: ServiceCommandError?) {
        Log.e(TAG, "onConnectionFailed: ${error?.message}")
        // category is always CONNECTION_FAIL, while cause, device and serviceType are filled only
        // when error or device is non-null.
        val dto = Community.ConnectionError().apply {
            category = AnalyticEvent.CONNECTION_FAIL
            error?.let {
                this.cause = it.message
            }
            device?.let {
                this.device = it.toDTODevice().toCommunityDevice()
                this.serviceType = it.getServiceClass()
            }
        }
        repository.flutterCommunityApi?.notifyConnectionError(dto) {
            Log.i(TAG, "received reply notifyConnectionError")
        }
    }

    override fun onDeviceDisconnected(device: ConnectableDevice?) {
        Log.i(TAG, "onDeviceDisconnected: ${device?.toString()}")
        // The exception is passed on only while emitter.isDisposed is false.
        if (!emitter.isDisposed) {
            Log.i(TAG, "notify onDeviceDisconnected: ${device?.toString()}")
            emitter.onError(DeviceDisconnectedException())
        }
    }

    override fun onDeviceReady(device: ConnectableDevice?) {
        Log.d(TAG, "connect onDeviceReady: $device")
        // Assigned before the null check, so a null ready device also sets connectedDevice to
        // null.
        repository.connectedDevice = device
        if (device == null) {
            emitter.onError(ConnectFailedException())
        } else {
            // setUpServices runs before onSuccess, so work triggered by the Single's success
            // starts only after it has returned.
            repository.setUpServices(device)
            emitter.onSuccess(true)
        }
    }

    override fun onPairingRequired(
        device: ConnectableDevice?, service: DeviceService?, pairingType: DeviceService.PairingType?
    ) {
        Log.i(TAG, "onPairingRequired: ${device?.toString()}, pairingType: $pairingType, flutterApi not null: ${repository.flutterCommunityApi != null}")
        when (pairingType) {
            DeviceService.PairingType.PIN_CODE -> {
                // The ApiResult carries only isSuccess = true, so Flutter learns just that a PIN
                // is required.
                Community.ApiResult().apply { this.isSuccess = true }.let {
                    repository.flutterCommunityApi?.notifyPairRequire(it) {
                        Log.i(TAG, "notifyPairRequire")
                    }
                }
            }
            else -> {
                // do nothing
            }
        }
    }



    companion object {
        /**
         * Uses the same "LGRepository" tag as the other listeners, so all their log lines filter
         * together.
         */
        private const val TAG = "LGRepository"
    }
}
