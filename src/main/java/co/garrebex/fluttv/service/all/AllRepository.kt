/*
 * Runs Connect SDK device discovery and streams each accepted ConnectableDevice as a Device DTO
 * through an RxJava Observable. initContext must be called first, because it initialises the
 * DiscoveryManager singleton that discover, its listener and stopDiscover all use. discover clears
 * the caller's list, registers service and provider classes once per instance, attaches a listener
 * that maps devices by type and manufacturer, and then starts the manager on the main looper. The
 * listDevice list is shared with the caller and is changed from the listener callbacks.
 */
package co.garrebex.fluttv.service.all

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import co.garrebex.fluttv.service.Device
import co.garrebex.fluttv.service.DeviceType
import co.garrebex.fluttv.service.firetv.AdbUtils
import co.garrebex.fluttv.service.getDeviceType
import co.garrebex.fluttv.service.getPort
import co.garrebex.fluttv.service.getServiceClass
import co.garrebex.fluttv.service.isValid
import co.garrebex.fluttv.service.toDTODevice
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.discovery.DiscoveryManagerListener
import com.connectsdk.discovery.DiscoveryProvider
import com.connectsdk.service.DeviceService
import com.connectsdk.service.command.ServiceCommandError
import io.reactivex.rxjava3.core.Observable
import org.json.JSONObject

/**
 * listDevice belongs to the caller. It is cleared on each discover call, grows with every valid
 * added device (whether or not a Device is emitted), and shrinks on removal. currentDeviceType is
 * only checked for null, so it works as a register-once flag.
 */
class AllRepository(private val listDevice: MutableList<ConnectableDevice>) {
    private var currentDeviceType: DeviceType? = null
    /**
     * Guards initContext so that DiscoveryManager.init and the crypto config check run at most
     * once per instance.
     */
    private var wasInitialized = false

    fun discover(deviceType: DeviceType, servicesMap: Map<String, String>): Observable<Device> {
        // The list is cleared when discover is called, not on subscription, so a second subscriber
        // to the same Observable does not clear it again.
        listDevice.clear()
        // Each subscription adds a listener to the shared manager until it is disposed. The
        // stream never completes and only ends with an error from onDiscoveryFailed.
        return Observable.create<Device> { emitter ->
            registerDeviceService(deviceType, servicesMap)
            val listener = object : DiscoveryManagerListener {

                override fun onDeviceAdded(manager: DiscoveryManager?, device: ConnectableDevice?) {
                    Log.i("AllRepository", "onDeviceAdded: $device")
                    device?.let {
                        // Devices that fail isValid are dropped without being recorded or emitted.
                        if (device.isValid()) {
                            listDevice.add(device)
                            when (device.getDeviceType()) {
                                DeviceType.CHROMECAST -> {
                                    emitter.onNext(device.toDTODevice())
                                }

                                DeviceType.ROKU -> {
                                    emitter.onNext(device.toDTODevice())
                                }

                                // FireTV is built by hand with the fixed port "8060" rather than
                                // device.getPort().
                                DeviceType.FIRETV -> {
                                    emitter.onNext(
                                        Device(
                                            device.id,
                                            device.friendlyName,
                                            DeviceType.FIRETV,
                                            device.ipAddress,
                                            "8060",
                                            modelName = device.modelName ?: "",
                                            modelNumber = device.modelNumber ?: "",
                                            manufacturer = device.manufacturer ?: "",
                                            service = device.getServiceClass(),
                                            marshalled = device.toJSONObject()
                                        )
                                    )
                                }

                                else -> {
                                    // A device of any other type with a null manufacturer is kept
                                    // in listDevice but never emitted.
                                    if (device.manufacturer != null) {
                                        // The match is case-insensitive through uppercase, so "lg
                                        // Electronics" becomes "LG ELECTRONICS" and matches. DLNA
                                        // entries are excluded. The LG Device carries no
                                        // manufacturer or service field.
                                        if (device.manufacturer.uppercase().contains("LG") && device.getDeviceType() != DeviceType.DLNA
                                        ) {
                                            emitter.onNext(
                                                Device(
                                                    device.id,
                                                    device.friendlyName,
                                                    DeviceType.LG,
                                                    device.ipAddress,
                                                    "8060",
                                                    modelName = device.modelName ?: "",
                                                    modelNumber = device.modelNumber ?: "",
                                                    marshalled = device.toJSONObject()
                                                )
                                            )
                                        } else if (device.manufacturer.uppercase().contains("VIZIO") && device.getDeviceType() == DeviceType.DIAL
                                        ) {
                                            // Vizio is accepted only through DIAL, and it is the
                                            // only branch that takes its port from the device.
                                            emitter.onNext(
                                                Device(
                                                    device.id,
                                                    device.friendlyName,
                                                    DeviceType.VIZIO,
                                                    device.ipAddress,
                                                    device.getPort(),
                                                    modelName = device.modelName ?: "",
                                                    modelNumber = device.modelNumber ?: "",
                                                    manufacturer = device.manufacturer ?: "",
                                                    service = device.getServiceClass(),
                                                    marshalled = device.toJSONObject()
                                                )
                                            )
                                        } else if (device.getDeviceType() != DeviceType.DIAL) {
                                            // Reached only for non-DIAL devices that did not match
                                            // LG. A Samsung device is emitted with port "8002",
                                            // empty model fields and an empty JSONObject, so none
                                            // of its own data is marshalled. Any other
                                            // manufacturer is recorded but not emitted.
                                            if (device.manufacturer.lowercase()
                                                    .contains("samsung")
                                            ) {
                                                emitter.onNext(
                                                    Device(
                                                        device.id,
                                                        device.friendlyName,
                                                        DeviceType.SAMSUNG,
                                                        device.ipAddress,
                                                        "8002",
                                                        modelName = "",
                                                        modelNumber = "",
                                                        marshalled = JSONObject()
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Updates are only logged, and nothing is re-emitted downstream.
                override fun onDeviceUpdated(
                    manager: DiscoveryManager?,
                    device: ConnectableDevice?
                ) {
                    Log.i("AllRepository", "onDeviceUpdated: $device")
                }

                override fun onDeviceRemoved(
                    manager: DiscoveryManager?,
                    device: ConnectableDevice?
                ) {
                    Log.i("AllRepository", "onDeviceRemoved: $device")
                    device?.let {
                        // Removal updates only the shared list. Subscribers get no signal that the
                        // device went away.
                        listDevice.remove(device)
                    }
                }

                override fun onDiscoveryFailed(
                    manager: DiscoveryManager?,
                    error: ServiceCommandError?
                ) {
                    Log.e("AllRepository", "onDiscoveryFailed: ${error?.message}")
                    // A null error is ignored and the stream stays open. The isDisposed check
                    // keeps onError from reaching an emitter that has already been disposed.
                    error?.let {
                        if (!emitter.isDisposed) {
                            emitter.onError(error)
                        }
                    }
                }
            }
            DiscoveryManager.getInstance().addListener(listener)
            // Disposal detaches only this listener. The manager keeps running until stopDiscover
            // is called.
            emitter.setCancellable { DiscoveryManager.getInstance().removeListener(listener) }
            // Posted after the registration, so the manager starts with its providers registered.
            Handler(Looper.getMainLooper()).post { DiscoveryManager.getInstance().start() }
        }
    }

    private fun checkExistDevice(device: ConnectableDevice): Boolean {
        if (device.getServiceClass() == "DIALService" && device.manufacturer != null) {
            when {
                device.manufacturer.lowercase().contains("vizio") -> {
                    return true
                }

                device.manufacturer.lowercase().contains("google") -> {
                    return true
                }
            }
        }
        if (device.getServiceClass() == "DIALService") {
            if (device.manufacturer != null) {
                if (device.manufacturer.lowercase().contains("samsung")) {
                    return false
                }
            } else {
                return false
            }
        }
        listDevice.add(device)
        return false
    }


    private fun registerDeviceService(deviceType: DeviceType, servicesMap: Map<String, String>) {
        if (currentDeviceType == null) {
            // The map is read when the posted block runs on the main looper. The later start()
            // post is queued behind it on the same looper, so registration completes first.
            Handler(Looper.getMainLooper()).post {
                if (servicesMap.isEmpty()) {
                    // Without configured services, fall back to Roku over SSDP
                    DiscoveryManager.getInstance().registerDeviceService(
                        Class.forName("com.connectsdk.service.RokuService") as Class<out DeviceService>,
                        Class.forName("com.connectsdk.discovery.provider.SSDPDiscoveryProvider") as Class<out DiscoveryProvider>
                    )
                } else {
                    // Each key is a simple class name under com.connectsdk.service, and each value
                    // is one under com.connectsdk.discovery.provider. For example, "RokuService"
                    // to "SSDPDiscoveryProvider" resolves to the same pair as the fallback. A name
                    // that does not resolve makes Class.forName throw ClassNotFoundException on
                    // the main thread.
                    servicesMap.forEach {
                        DiscoveryManager.getInstance().registerDeviceService(
                            Class.forName("com.connectsdk.service."+it.key) as Class<out DeviceService>,
                            Class.forName("com.connectsdk.discovery.provider."+it.value) as Class<out DiscoveryProvider>,
                        )
                    }
                }
            }
        }
        // This is set even when nothing was registered, so later calls with a different deviceType
        // or servicesMap never register anything new.
        currentDeviceType = deviceType
    }

    fun initContext(context: Context) {
        if (wasInitialized) {
            return
        }
        // When AdbUtils.readCryptoConfig returns null, a new config is written on a separate
        // thread. initContext does not wait for that write, so the config may still be missing
        // when it returns.
        val cryptoConfig = AdbUtils.readCryptoConfig(context.filesDir)
        if (cryptoConfig == null) {
            Thread {
                AdbUtils.writeNewCryptoConfig(context.filesDir)
            }.start()
        }
        // The application context is passed so that the long-lived singleton does not keep the
        // caller's context, such as an Activity.
        DiscoveryManager.init(context.applicationContext)
        wasInitialized = true
    }

    fun stopDiscover() {
        // Stops the shared manager for every subscriber at once. Listeners stay attached until
        // their subscriptions are disposed, and the Observables do not complete.
        DiscoveryManager.getInstance().stop()
    }

}
