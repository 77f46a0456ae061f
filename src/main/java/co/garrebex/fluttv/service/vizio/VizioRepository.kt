/*
 * Connects a Flutter client to Vizio TVs through Connect SDK: it discovers devices, connects with
 * PIN pairing, and relays remote keys, volume, text and media playback. discover() registers SDK
 * services once and emits only DIAL entries made by Vizio, but it keeps every found entry in
 * listDevice so connect() can later pick the Cast entry at the same IP. Once a device is ready,
 * setUpServices caches its capability objects, and postCommand, setVolume, seek, sendText and
 * playMedia use them, skipping the device call when a capability is null. Play-state events start
 * and stop a one-second position poll, and results and errors go back through flutterApi and
 * deviceEmitter. initContext sets up the shared DiscoveryManager that discovery, registration and
 * onDestroy rely on.
 */
package co.garrebex.fluttv.service.vizio

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import co.garrebex.fluttv.error.ConnectFailedException
import co.garrebex.fluttv.error.DeviceDisconnectedException
import co.garrebex.fluttv.error.PlayMediaException
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.AnalyticEvent
import co.garrebex.fluttv.service.Command
import co.garrebex.fluttv.service.Device
import co.garrebex.fluttv.service.DeviceType
import co.garrebex.fluttv.service.equalWith
import co.garrebex.fluttv.service.getPort
import co.garrebex.fluttv.service.getServiceClass
import co.garrebex.fluttv.service.toDTODevice
import com.connectsdk.core.MediaInfo
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.device.ConnectableDeviceListener
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.discovery.DiscoveryManagerListener
import com.connectsdk.discovery.DiscoveryProvider
import com.connectsdk.service.DeviceService
import com.connectsdk.service.capability.KeyControl
import com.connectsdk.service.capability.Launcher
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.capability.MediaPlayer
import com.connectsdk.service.capability.PowerControl
import com.connectsdk.service.capability.TVControl
import com.connectsdk.service.capability.TextInputControl
import com.connectsdk.service.capability.VolumeControl
import com.connectsdk.service.capability.WebAppLauncher
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.sessions.LaunchSession
import com.connectsdk.service.sessions.WebAppSession
import com.koushikdutta.async.http.NameValuePair
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Single
import java.io.DataOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one connection at a time in connectedDevice, plus the capability fields taken from it.
 * Through localConnectListener, deviceEmitter receives (device, null) when a device becomes ready
 * and (device, DeviceDisconnectedException) when it drops. listDevice is the caller's list of
 * discovered entries, and it is cleared at the start of each discover call.
 */
class VizioRepository(
    val deviceEmitter: ObservableEmitter<Pair<Device, Throwable?>>,
    private val listDevice: MutableList<ConnectableDevice>
) {

    /**
     * The device whose capabilities are cached. It supplies the host for sendCommand and the
     * device in error reports.
     */
    private var connectedDevice: ConnectableDevice? = null
    private var connectingDevice: ConnectableDevice? = null
    /**
     * Stays null until the first discover call, and registerDeviceService registers SDK services
     * only while it is null.
     */
    private var currentDeviceType: DeviceType? = null
    /**
     * Guards initContext for this instance, so DiscoveryManager.init runs at most once per
     * repository.
     */
    private var wasInitialized = false
    /**
     * Period of the position poll in startUpdating, in milliseconds.
     */
    private val REFRESH_INTERVAL_MS = 1000
    /**
     * At most one poller is live: startUpdating cancels any existing timer before it makes a new
     * one, and stopUpdating cancels it and sets it to null.
     */
    private var refreshTimer: Timer? = null
    /**
     * Holds the value the next MUTE command sends, not the current state. For example, if the TV
     * is unmuted, getMute gives false and this becomes true. MUTE then sends setMute(true), and on
     * success the field flips to false, so the next press unmutes.
     */
    private var isMute = true
    private var vizioDeviceCount = 0
    /**
     * Null until setFlutterApi runs, and every notify call goes through ?., so events that arrive
     * before then are dropped.
     */
    private var flutterApi: Community.Api? = null

    /**
     * Filled by setUpServices from the ready device, and any of them is null when the device lacks
     * that capability. After each successful playMedia, deviceMediaControl is replaced by the
     * session's own control.
     */
    private var deviceTVControl: TVControl? = null
    private var devicePowerControl: PowerControl? = null
    private var deviceKeyControl: KeyControl? = null
    private var deviceVolumeControl: VolumeControl? = null
    private var deviceLauncher: Launcher? = null
    private var deviceMediaControl: MediaControl? = null
    private var deviceMediaPlayer: MediaPlayer? = null
    private var deviceTextInputControl: TextInputControl? = null
    private var deviceWebAppLauncher: WebAppLauncher? = null
    private var deviceWebAppSession: WebAppSession? = null

    private lateinit var appID: String

    /**
     * Set by a successful playMedia and cleared after a close attempt, whether it succeeds or
     * fails. Whether it is null decides between closing the session and pressing HOME.
     */
    private var launchSession: LaunchSession? = null
    @Volatile
    private var isLaunched = false

    /**
     * The last state reported to playStateListener. playPause reads it to choose between pause and
     * play.
     */
    private var mPlayState = MediaControl.PlayStateStatus.Idle
    private var isPlaying = true
    /**
     * -1 means the duration is unknown. It is reset on every successful playMedia and filled in by
     * durationListener after each Playing event. While it is -1 the poller reports nothing,
     * because -1 >= position never holds for a position of 0 or more.
     */
    private var totalMilliSeconds: Long = -1

    /**
     * Runs on subscribe, so each subscription closes again. With no session it sends HOME and
     * emits true at once, without waiting for the key's result. With a session it closes that
     * session and emits true or the error; a null error becomes Throwable("closeMedia failed").
     */
    fun closeMedia(): Observable<Boolean> {
        return Observable.create { emitter ->
            when {
                launchSession == null -> {
                    postCommand(Command.HOME)
                    emitter.onNext(true)
                    emitter.onComplete()
                }
                launchSession != null -> {
                    launchSession!!.close(object : ResponseListener<Any> {
                        override fun onError(error: ServiceCommandError?) {
                            launchSession = null
                            emitter.onError(error ?: Throwable("closeMedia failed"))
                        }

                        override fun onSuccess(response: Any?) {
                            launchSession = null
                            emitter.onNext(true)
                            emitter.onComplete()
                        }
                    })
                }
            }
        }
    }

    /**
     * Only the first log runs at call time; the lookup and connection happen on subscribe. The
     * Single succeeds once the device is ready, or fails with ConnectFailedException or
     * DeviceDisconnectedException.
     */
    fun connect(device: Device): Single<Boolean> {
        Log.d(TAG, "connect begin device: " + device.marshalled.toString())
        return Single.create { emitter ->
            val connectableDevice: ConnectableDevice

            Log.d(TAG, "connect listDevice: " + listDevice)
            // With no discovered entries, the device is rebuilt from its marshalled JSON. Its
            // service comes from the first key of the "services" object, so that object must have
            // at least one entry, or keys().next() throws.
            if (listDevice.size == 0) {
                connectableDevice = ConnectableDevice(device.marshalled)
                connectableDevice.addService(DeviceService.getService(device.marshalled.getJSONObject("services").let { it.getJSONObject(it.keys().next()) }))
                Log.d(TAG, "connectableDevice: " + connectableDevice)
            } else {
                // Returns the Cast entry at the same IP, or a fresh ConnectableDevice with no
                // services when none is found.
                connectableDevice = getDeviceToConnect(device.address)
            }

            // A previously connected device at another IP loses its listeners and is disconnected.
            // One at the same IP is left alone, so the check below can reuse its live connection.
            connectedDevice?.let {
                if (it.ipAddress != device.address) {
                    for (listener in it.listeners) {
                        connectedDevice?.removeListener(listener)
                    }
                    connectedDevice?.disconnect()
                }
            }
            // An already connected device is reused at once: no listeners are added and connect()
            // is not called.
            if (connectableDevice.isConnected) {
                connectedDevice = connectableDevice
                setUpServices(connectableDevice)
                emitter.onSuccess(true)
            } else {
                // PIN pairing is set before connect(), so pairing requests arrive as PIN_CODE and
                // reach onPairingRequired below.
                connectableDevice.setPairingType(DeviceService.PairingType.PIN_CODE)
                connectingDevice = connectableDevice

                // Clearing the listeners means those left by an earlier connect attempt, along
                // with that attempt's emitter, no longer get this device's callbacks.
                for (listener in connectableDevice.listeners) {
                    connectableDevice.removeListener(listener)
                }
                // localConnectListener forwards events to deviceEmitter for as long as the
                // connection lasts. The second listener below only settles this Single.
                connectableDevice.addListener(localConnectListener)
                connectableDevice.addListener(object : ConnectableDeviceListener {
                    override fun onDeviceReady(device: ConnectableDevice?) {
                        Log.d(TAG, "connect onDeviceReady: " + device.toString())
                        // connectedDevice is updated before the null check; a null device fails
                        // the Single with ConnectFailedException.
                        connectedDevice = device

                        device?.let {
                            setUpServices(it)
                            emitter.onSuccess(true)
                        } ?: run {
                            emitter.onError(ConnectFailedException())
                        }
                    }

                    override fun onDeviceDisconnected(device: ConnectableDevice?) {
                        Log.i(TAG, "onDeviceDisconnected: " + device?.toString())
                        // After onSuccess or onError, the SingleEmitter counts as disposed. A drop
                        // after a successful connect therefore reaches only deviceEmitter, not
                        // this Single.
                        if (!emitter.isDisposed) {
                            Log.i(
                                TAG,
                                "notify onDeviceDisconnected: " + device?.toString()
                            )
                            emitter.onError(DeviceDisconnectedException())
                        }
                    }

                    override fun onPairingRequired(
                        device: ConnectableDevice?,
                        service: DeviceService?,
                        pairingType: DeviceService.PairingType?
                    ) {
                        Log.i(
                            TAG,
                            "onPairingRequired: " + device?.toString() + " pairingType: " + pairingType
                        )
                        // Only PIN_CODE pairing notifies Flutter, with a success result; other
                        // pairing types are only logged.
                        if (pairingType == DeviceService.PairingType.PIN_CODE) {
                            val apiResult = Community.ApiResult()
                            apiResult.isSuccess = true
                            flutterApi?.notifyPairRequire(apiResult) {
                                Log.i(
                                    TAG,
                                    "notifyPairRequire"
                                )
                            }
                        }
                    }

                    override fun onCapabilityUpdated(
                        device: ConnectableDevice?,
                        added: List<String?>?,
                        removed: List<String?>?
                    ) {
                        Log.i(TAG, "onCapabilityUpdated")
                    }

                    override fun onConnectionFailed(
                        device: ConnectableDevice?,
                        error: ServiceCommandError?
                    ) {
                        Log.e(TAG, "onConnectionFailed: " + error?.message.toString())
                        // Reports CONNECTION_FAIL with the SDK message and the device, when they
                        // are present.
                        val connectionError = Community.ConnectionError()
                        connectionError.category = AnalyticEvent.CONNECTION_FAIL
                        error?.let {
                            connectionError.cause = it.message
                        }
                        device?.let {
                            connectionError.device = it.toDTODevice().toCommunityDevice()
                            connectionError.serviceType = it.getServiceClass()
                        }
                        flutterApi?.notifyConnectionError(connectionError) {
                            Log.i(
                                "VisioRepository",
                                "received reply notifyConnectionError"
                            )
                        }
                        // tryOnError drops the error if the Single has already finished, instead
                        // of passing it to RxJava's global error handler.
                        emitter.tryOnError(ConnectFailedException())
                    }
                })

                // Starts an asynchronous connection; its outcome arrives only through the
                // listeners added above.
                connectableDevice.connect()
                Log.d(TAG, "start connect: " + connectableDevice.toString())
            }
        }
    }

    /**
     * Gives true only when the current connected device has the argument's IP address (the emitted
     * DIAL entry and the connected CastService entry share only that). With no match, or no
     * connected device, it gives false. connectedDevice keeps its reference after disconnect.
     */
    fun disconnect(device: Device): Single<Boolean> {
        return Single.create { emitter ->
            connectedDevice?.let { current ->
                if (current.ipAddress == device.address) {
                    // Listeners are removed before disconnect, so the drop is not forwarded to
                    // deviceEmitter or to an earlier connect's Single.
                    for (listener in current.listeners) {
                        this.connectedDevice?.removeListener(listener)
                    }
                    this.connectedDevice?.disconnect()
                    stopUpdating()
                    emitter.onSuccess(true)
                    return@create
                }
            }
            emitter.onSuccess(false)
        }
    }

    /**
     * Service registration and the reset of vizioDeviceCount and listDevice happen when this is
     * called, not on subscribe. Each subscription adds one more listener to the shared
     * DiscoveryManager, removed when the subscription is disposed.
     */
    fun discover(deviceType: DeviceType, services: Map<String, String>): Observable<Device> {
        registerDeviceService(deviceType, services)
        vizioDeviceCount = 0
        listDevice.clear()
        // The stream has no completion of its own; it ends only on a discovery error or on
        // disposal.
        return Observable.create { emitter ->
            val listener = object : DiscoveryManagerListener {
                override fun onDeviceAdded(
                    discoverymanager: DiscoveryManager?,
                    device: ConnectableDevice?
                ) {
                    Log.i(TAG, "onDeviceAdded: " + device?.toString())
                    // Every entry is stored, even one that is not emitted, so connect can find the
                    // Cast entry at a Vizio TV's IP. Only entries that pass checkSpecialDevice are
                    // emitted.
                    device?.let {
                        listDevice.add(it)
                        if (checkSpecialDevice(it)) {
                            val newDevice = deviceConverter(it)
                            emitter.onNext(newDevice)
                        }
                    }
                }

                override fun onDeviceRemoved(
                    discoverymanager: DiscoveryManager?,
                    device: ConnectableDevice?
                ) {
                    Log.i(TAG, "onDeviceRemoved: " + device?.toString())
                    device?.let {
                        listDevice.remove(it)
                    }
                }

                override fun onDeviceUpdated(
                    discoverymanager: DiscoveryManager?,
                    device: ConnectableDevice?
                ) {
                    Log.i(TAG, "onDeviceUpdated: " + device?.toString())
                }

                override fun onDiscoveryFailed(
                    discoverymanager: DiscoveryManager?,
                    error: ServiceCommandError?
                ) {
                    Log.e(TAG, "onDiscoveryFailed: " + error?.message.toString())
                    // A null error is only logged, and the stream stays open.
                    error?.let {
                        if (!emitter.isDisposed) {
                            emitter.onError(it)
                        }
                    }
                }
            }
            DiscoveryManager.getInstance().addListener(listener)
            emitter.setCancellable { DiscoveryManager.getInstance().removeListener(listener) }

            // start() runs after the listener is added, so devices found as discovery begins reach
            // this subscriber.
            DiscoveryManager.getInstance().start()
        }
    }

    /**
     * Only the first call registers anything; later calls just update currentDeviceType. Map keys
     * name classes under com.connectsdk.service and values name classes under
     * com.connectsdk.discovery.provider. For example, {"DIALService": "SSDPDiscoveryProvider"}
     * registers com.connectsdk.service.DIALService with
     * com.connectsdk.discovery.provider.SSDPDiscoveryProvider. An unknown name makes Class.forName
     * throw ClassNotFoundException.
     */
    private fun registerDeviceService(deviceType: DeviceType, map: Map<String, String>) {
        if (currentDeviceType == null) {
            DiscoveryManager.getInstance()
                .setPairingLevel(DiscoveryManager.PairingLevel.ON)
            // An empty map falls back to the Cast service and its discovery provider.
            if (map.isEmpty()) {
                DiscoveryManager.getInstance().registerDeviceService(
                    Class.forName("com.connectsdk.service.CastService") as Class<out DeviceService>,
                    Class.forName("com.connectsdk.discovery.provider.CastDiscoveryProvider") as Class<out DiscoveryProvider>
                )
            } else {
                for (entry in map.entries) {
                    DiscoveryManager.getInstance().registerDeviceService(
                        Class.forName("com.connectsdk.service." + entry.key) as Class<out DeviceService>,
                        Class.forName("com.connectsdk.discovery.provider." + entry.value) as Class<out DiscoveryProvider>
                    )
                }
            }
        }

        currentDeviceType = deviceType
    }

    /**
     * One instance is shared by every connect call. It forwards only ready and disconnect events
     * to deviceEmitter, converted by deviceConverter; pairing, capability and failure events are
     * left to each connect's own listener.
     */
    private val localConnectListener: ConnectableDeviceListener = object : ConnectableDeviceListener {

        override fun onPairingRequired(
            device: ConnectableDevice?,
            service: DeviceService?,
            pairingType: DeviceService.PairingType?
        ) {
        }

        override fun onCapabilityUpdated(
            device: ConnectableDevice?,
            added: List<String?>?,
            removed: List<String?>?
        ) {
        }

        override fun onConnectionFailed(
            device: ConnectableDevice?,
            error: ServiceCommandError?
        ) {
        }

        override fun onDeviceReady(device: ConnectableDevice?) {
            device?.let {
                deviceEmitter.onNext(Pair(deviceConverter(it), null))
            }
        }

        override fun onDeviceDisconnected(device: ConnectableDevice?) {
            device?.let {
                deviceEmitter.onNext(Pair(deviceConverter(it), DeviceDisconnectedException()))
            }
        }
    }

    /**
     * Always tags the device VIZIO and turns a null manufacturer, model number or model name into
     * "". The SDK device's JSON is carried along as the marshalled form that connect can rebuild a
     * device from.
     */
    private fun deviceConverter(device: ConnectableDevice): Device {
        return Device(
            device.id, device.friendlyName, DeviceType.VIZIO,
            device.ipAddress, device.getPort(), device.manufacturer ?: "",
            device.getServiceClass(), device.modelNumber ?: "", device.modelName ?: "", device.toJSONObject()
        )
    }

    /**
     * Needs the DIAL service and a manufacturer that contains "vizio" in any case. For example,
     * "VIZIO" passes, and a null manufacturer returns false.
     */
    private fun checkSpecialDevice(device: ConnectableDevice): Boolean {
        val manufacturerName = device.manufacturer ?:return false
        return (device.getServiceClass() == "DIALService" && manufacturerName.lowercase().contains("vizio"))
    }

    /**
     * Takes the first match in discovery order. The fallback has no address or services and is not
     * connected, so connect goes on to call connect() on it.
     */
    private fun getDeviceToConnect(ip: String): ConnectableDevice {
        for (discoveredDevice in listDevice){
            if ((discoveredDevice.ipAddress == ip) && (discoveredDevice.getServiceClass() == "CastService")){
                return discoveredDevice
            }
        }
        return ConnectableDevice()
    }

    /**
     * Runs for each ready or reused device and overwrites every cached capability. The volume and
     * mute reads are asynchronous and ignore errors.
     */
    private fun setUpServices(newDevice: ConnectableDevice) {
        deviceTVControl = newDevice.getCapability(TVControl::class.java)
        devicePowerControl = newDevice.getCapability(PowerControl::class.java)
        deviceKeyControl = newDevice.getCapability(KeyControl::class.java)

        deviceVolumeControl = newDevice.getCapability(VolumeControl::class.java)
        deviceVolumeControl?.getVolume(object : VolumeControl.VolumeListener {
            override fun onSuccess(volume: Float?) {
                volume?.let {
                    // The volume is sent on the main looper because Flutter platform channel
                    // messages must go out from the platform's main thread; a null volume is
                    // ignored.
                    Handler(Looper.getMainLooper()).post {
                        val info = Community.VolumeInfo()
                        info.volume = volume.toDouble()
                        flutterApi?.notifyVolumeState(info) {
                            Log.i(TAG, "received reply notifyVolumeState")
                        }
                    }
                }
            }
            override fun onError(error: ServiceCommandError?) { }
        })

        deviceLauncher = newDevice.getCapability(Launcher::class.java)
        deviceMediaControl = newDevice.getCapability(MediaControl::class.java)
        deviceMediaPlayer = newDevice.getCapability(MediaPlayer::class.java)
        deviceTextInputControl = newDevice.getCapability(TextInputControl::class.java)

        deviceWebAppLauncher = newDevice.getCapability(WebAppLauncher::class.java)

        // The subscription stays on the device's own MediaControl, even after playMedia swaps
        // deviceMediaControl.
        deviceMediaControl?.subscribePlayState(playStateListener)
        // Stores the inverse of the device's mute state; see isMute for a worked example.
        deviceVolumeControl?.getMute(object : VolumeControl.MuteListener {
            override fun onSuccess(mute: Boolean?) {
                if (mute == null) return
                isMute = !mute
            }
            override fun onError(error: ServiceCommandError?) { }
        })
    }

    fun postCommand(command: Command) {
        Log.i("ChromeCastRepository", "postCommand ${command.cmd}")

        // Shared by volume up, volume down and HOME. On error it sends PRESS_REMOTE_FAIL with the
        // SDK message and the connected device.
        val listener: ResponseListener<Any?> = object : ResponseListener<Any?> {
            override fun onError(error: ServiceCommandError?) {
                Log.d("ChromeCastRepository", error?.message.toString())
                val connectionError = Community.ConnectionError()
                connectionError.category = AnalyticEvent.PRESS_REMOTE_FAIL
                error?.let {
                    connectionError.cause = it.message
                }
                connectedDevice?.let {
                    connectionError.device = it.toDTODevice().toCommunityDevice()
                    connectionError.serviceType = it.getServiceClass()
                }
                flutterApi?.notifyConnectionError(connectionError) {
                    Log.i("ChromeCastRepository", "received reply notifyConnectionError")
                }
            }
            override fun onSuccess(response: Any?) {
                Log.i("ChromeCastRepository", "postCommand success")
            }
        }

        // Only volume, play, pause, play/pause, mute and home are handled. Any other command falls
        // to the empty branch.
        when (command) {
            // VOLUME
            Command.VOLUME_UP -> {
                deviceVolumeControl?.volumeUp(listener)
            }
            Command.VOLUME_DOWN -> {
                deviceVolumeControl?.volumeDown(listener)
            }
            // PLAY and PAUSE send the same error report as the shared listener but also set
            // isPlaying on success.
            Command.PLAY -> {
                deviceMediaControl?.play(object : ResponseListener<Any?> {
                    override fun onSuccess(response: Any?) {
                        Log.i("ChromeCastRepository", "Sucesssssss")
                        isPlaying = true
                    }

                    override fun onError(error: ServiceCommandError?) {
                        Log.d("ChromeCastRepository", error?.message.toString())
                        val connectionError = Community.ConnectionError()
                        connectionError.category = AnalyticEvent.PRESS_REMOTE_FAIL
                        error?.let {
                            connectionError.cause = it.message
                        }
                        connectedDevice?.let {
                            connectionError.device = it.toDTODevice().toCommunityDevice()
                            connectionError.serviceType = it.getServiceClass()
                        }
                        flutterApi?.notifyConnectionError(connectionError) {
                            Log.i("ChromeCastRepository", "received reply notifyConnectionError")
                        }
                    }
                })
            }
            Command.PAUSE -> {
                deviceMediaControl?.pause(object : ResponseListener<Any?> {
                    override fun onSuccess(response: Any?) {
                        Log.i("ChromeCastRepository", "Sucesssssss")
                        isPlaying = false
                    }

                    override fun onError(error: ServiceCommandError?) {
                        Log.d("ChromeCastRepository", error?.message.toString())
                        val connectionError = Community.ConnectionError()
                        connectionError.category = AnalyticEvent.PRESS_REMOTE_FAIL
                        error?.let {
                            connectionError.cause = it.message
                        }
                        connectedDevice?.let {
                            connectionError.device = it.toDTODevice().toCommunityDevice()
                            connectionError.serviceType = it.getServiceClass()
                        }
                        flutterApi?.notifyConnectionError(connectionError) {
                            Log.i("ChromeCastRepository", "received reply notifyConnectionError")
                        }
                    }
                })
            }
            // The choice between pause and play comes from the last reported play state, not from
            // the command.
            Command.PLAY_PAUSE -> {
                playPause()
            }
            Command.HOME -> {
                deviceKeyControl?.home(listener)
            }
            Command.MUTE -> {
                // Sends the stored isMute value; only a successful reply flips it, so a failed
                // press sends the same value again.
                deviceVolumeControl?.setMute(isMute,object : ResponseListener<Any?> {
                    override fun onError(error: ServiceCommandError?) {
                        val connectionError = Community.ConnectionError()
                        connectionError.category = AnalyticEvent.PRESS_REMOTE_FAIL
                        error?.let {
                            connectionError.cause = it.message
                        }
                        connectedDevice?.let {
                            connectionError.device = it.toDTODevice().toCommunityDevice()
                            connectionError.serviceType = it.getServiceClass()
                        }
                        flutterApi?.notifyConnectionError(connectionError) {
                            Log.i("ChromeCastRepository", "received reply notifyConnectionError")
                        }
                    }

                    override fun onSuccess(response: Any?) {
                        isMute = !isMute
                    }
                })
            }
            else -> {}
        }
    }

    /**
     * The value is passed to the SDK unchanged, and failures are ignored.
     */
    fun setVolume(volume: Float) {
        deviceVolumeControl?.setVolume(volume, object : ResponseListener<Any?> {
            override fun onError(error: ServiceCommandError?) { }

            override fun onSuccess(response: Any?) {
                Log.i(TAG, "received reply notifyVolumeState ${response}")
            }
        })
    }

    /**
     * Each Playing event restarts the poller. Its first run is immediate (delay 0), then it
     * repeats every REFRESH_INTERVAL_MS on the Timer's own background thread.
     */
    private fun startUpdating() {
        if (refreshTimer != null) {
            refreshTimer?.cancel()
            refreshTimer = null
        }
        refreshTimer = Timer()
        refreshTimer!!.schedule(object : TimerTask() {
            override fun run() {
                Log.d("LG", "Updating information")
                // With no media control, no device, or no Position capability, this run is skipped
                // but the timer keeps running.
                if (deviceMediaControl == null || connectedDevice == null || !connectedDevice!!.hasCapability(
                        MediaControl.Position,
                    )
                ) {
                    return
                }
                deviceMediaControl?.getPosition(object : MediaControl.PositionListener{
                    override fun onSuccess(position: Long?) {
                        Log.d(LG_TAG, "PositionListener onSuccess: position: " + position + "/" + totalMilliSeconds)
                        // Reports only while the duration covers the position. For example, total
                        // 120000 and position 45000 are sent; a total of -1 sends nothing. A null
                        // position compares as 0 but is sent as null.
                        if (totalMilliSeconds >= (position?:0).toInt()){
                            val seekInfo = Community.SeekingInfo()
                            seekInfo.totalMilliSeconds = totalMilliSeconds
                            seekInfo.position = position
                            flutterApi?.notifyMediaSeeking(seekInfo) {
                                Log.i(LG_TAG, "received reply notifyMediaSeeking")
                            }
                        }
                    }

                    override fun onError(error: ServiceCommandError?) {
                        Log.e(LG_TAG, "PositionListener err: " + error.toString())
                    }

                })
            }
        }, 0, REFRESH_INTERVAL_MS.toLong())
    }

    /**
     * Does nothing when no poller is running.
     */
    private fun stopUpdating() {
        if (refreshTimer == null) {
            return
        }
        refreshTimer!!.cancel()
        refreshTimer = null
    }

    /**
     * Every non-null state is sent to Flutter first: Playing and Buffering count as playing, and
     * Finished as finished. The branch then decides what happens to the poll.
     */
    private val playStateListener: MediaControl.PlayStateListener = object : MediaControl.PlayStateListener {
        override fun onSuccess(state: MediaControl.PlayStateStatus?) {
            Log.d(LG_TAG, "playMedia PlayStateListener success: $state")
            state?.let {
                mPlayState = it
                val info = Community.StateInfo()
                info.isPlaying = it == MediaControl.PlayStateStatus.Playing || it == MediaControl.PlayStateStatus.Buffering
                info.isFinish = it == MediaControl.PlayStateStatus.Finished
                flutterApi?.notifyMediaPlayState(info) {
                    Log.i(LG_TAG, "received reply notifyMediaPlayState isFinish = ${info.isFinish}")
                }
                when (it) {
                    // The duration is requested only when the device supports it, so
                    // totalMilliSeconds stays -1 until durationListener answers.
                    MediaControl.PlayStateStatus.Playing -> {
                        startUpdating()
                        if (deviceMediaControl != null && connectedDevice != null
                            && connectedDevice!!.hasCapability(MediaControl.Duration)) {
                            deviceMediaControl?.getDuration(durationListener)
                        }
                    }
                    // Finished stops polling and sends -1/-1 as the seek info one second later,
                    // from the main looper, without blocking the callback thread.
                    MediaControl.PlayStateStatus.Finished -> {
                        stopUpdating()
                        val seekInfo = Community.SeekingInfo()
                        seekInfo.totalMilliSeconds = -1
                        seekInfo.position = -1
                        Handler(Looper.getMainLooper()).postDelayed({
                            flutterApi?.notifyMediaSeeking(seekInfo) {
                                Log.i(LG_TAG, "received reply notifyMediaSeeking")
                            }
                        }, 1000)
                    }
                    else -> {
                        // Any other state, Buffering and Paused included, stops the poll until the
                        // next Playing event.
                        stopUpdating()
                    }
                }
            }
        }
        override fun onError(error: ServiceCommandError?) {
            Log.e(LG_TAG, "playMedia PlayStateListener error: " + error?.message)
        }
    }
    /**
     * A null duration leaves the previous value in place.
     */
    private val durationListener: MediaControl.DurationListener = object : MediaControl.DurationListener {
        override fun onSuccess(duration: Long?) {
            Log.d(LG_TAG, "playMedia DurationListener success: $totalMilliSeconds")
            duration?.let {
                totalMilliSeconds = it
            }
        }
        override fun onError(error: ServiceCommandError?) {
            Log.e(LG_TAG, "playMedia DurationListener error: " + error?.message)
        }
    }

    /**
     * Uses the application context, so the DiscoveryManager does not hold on to a short-lived
     * context.
     */
    fun initContext(context: Context) {
        if (wasInitialized) {
            return
        }

        DiscoveryManager.init(context.applicationContext)
        wasInitialized = true
    }

    /**
     * Stops discovery and the poller; the device connection itself is not closed here.
     */
    fun onDestroy() {
        DiscoveryManager.getInstance().stop()
        stopUpdating()
    }

    @Throws(UnsupportedEncodingException::class)
    private fun getQuery(params: List<NameValuePair>): String? {
        val result = StringBuilder()
        var first = true

        for (pair in params) {
            if (first) first = false else result.append("&")
            result.append(URLEncoder.encode(pair.name, "UTF-8"))
            result.append("=")
            result.append(URLEncoder.encode(pair.value, "UTF-8"))
        }
        return result.toString()
    }

    /**
     * The position is passed through unchanged, and the outcome is only logged.
     */
    fun seek(position: Long) {
        Log.d(LG_TAG, "seek position: $position")
        deviceMediaControl?.seek(position, object : ResponseListener<Any?> {
            override fun onError(error: ServiceCommandError?) {
                Log.d(LG_TAG, "seek error: $error")
            }

            override fun onSuccess(response: Any?) {
                Log.d(LG_TAG, "seek success")
            }
        })
    }

    /**
     * Notifications sent before this call are lost, since every notify goes through a null check.
     */
    fun setFlutterApi(flutterApi: Community.Api) {
        this.flutterApi = flutterApi
    }

    /**
     * Runs on GlobalScope because network I/O on the main thread throws
     * NetworkOnMainThreadException. The key goes to the connected device's address; a failed
     * request is logged.
     */
    fun sendCommand(codeSet: String, code: String, action: String) {
        GlobalScope.launch {
            try {
                // The connected device's IP fills the %s host slot in VIZIO_REMOTE_URL.
                val urlConnection = URL(VIZIO_REMOTE_URL.format(connectedDevice?.ipAddress)).openConnection() as HttpURLConnection
                urlConnection.requestMethod = "PUT"
                urlConnection.setRequestProperty("Content-Type", "application/json; utf-8")

                // Builds the body
                // {"KEYLIST":[{"CODESET":codeSet},{"CODE":code},{"ACTION":action}]}, with each
                // value in its own object.
                val jsonArray = JSONArray()
                val jsonObject = JSONObject()
                val codeSetObj = JSONObject()
                codeSetObj.put("CODESET", codeSet)
                val codeObj = JSONObject()
                codeObj.put("CODE", code)
                val actionObj = JSONObject()
                actionObj.put("ACTION", action)
                jsonArray.put(codeSetObj)
                jsonArray.put(codeObj)
                jsonArray.put(actionObj)
                jsonObject.put("KEYLIST", jsonArray)

                val printOut = DataOutputStream(urlConnection.outputStream)
                // The JSON is written as the UTF-8 bytes the Content-Type declares.
                printOut.write(jsonObject.toString().toByteArray(Charsets.UTF_8))
                printOut.flush()
                printOut.close()

                // Reading responseCode completes the request; the status is only logged.
                Log.e(TAG, "sendHTTP: responseCode: ${urlConnection.responseCode}")
            } catch (e: IOException) {
                Log.e(TAG, "sendCommand error: " + e.message)
            }
        }
    }

    /**
     * Stops scanning, but any discover subscription stays open and its listener stays registered.
     */
    fun stopDiscover() {
        DiscoveryManager.getInstance().stop()
    }

    /**
     * A fire-and-forget form of closeMedia: with no session it presses HOME, otherwise it closes
     * the session. Results are ignored apart from clearing launchSession.
     */
    private fun performCloseMedia() {
        when {
            launchSession == null -> {
                postCommand(Command.HOME)
            }
            launchSession != null -> {
                launchSession!!.close(object : ResponseListener<Any> {
                    override fun onError(error: ServiceCommandError?) {
                        launchSession = null
                    }

                    override fun onSuccess(response: Any?) {
                        launchSession = null
                    }
                })
            }
        }
    }

    /**
     * stopUpdating runs at call time; the launch runs on subscribe. The stream emits true after
     * each successful launch and never completes on its own.
     */
    fun playMedia(
        url: String,
        mimeType: String,
        title: String,
        description: String,
        icon: String,
        loop: Boolean,
        inPlaylist: Boolean? = false,
    ): Observable<Boolean> {
        stopUpdating()
        return Observable.create { emitter ->
            if (inPlaylist == false || inPlaylist == null){
                performCloseMedia()
                // Blocks the subscribing thread for 500 ms, giving the asynchronous close a head
                // start before the new launch is sent. It does not wait for the close's result.
                Thread.sleep(500)
            }
            val mediaInfo = MediaInfo.Builder(url, mimeType).setTitle(title).setDescription(description)
                .setIcon(icon).build()
            deviceMediaPlayer?.playMedia(
                mediaInfo, loop, object : MediaPlayer.LaunchListener {
                    // Resetting the duration keeps the poller silent until the new duration
                    // arrives. A null sessionObj sets both the session and the media control to
                    // null.
                    override fun onSuccess(sessionObj: MediaPlayer.MediaLaunchObject?) {
                        totalMilliSeconds = -1
                        launchSession = sessionObj?.launchSession
                        deviceMediaControl = sessionObj?.mediaControl
                        emitter.onNext(true)
                    }

                    override fun onError(error: ServiceCommandError?) {
                        Log.e(LG_TAG, "playMedia error: " + error?.message)
                        val connectionError = Community.ConnectionError()
                        // The category comes from the MIME prefix. For example, "video/mp4" gives
                        // CAST_VIDEO_FAIL, "audio/mpeg" gives CAST_AUDIO_FAIL, and "image/jpeg"
                        // stays CAST_PHOTO_FAIL.
                        connectionError.category = AnalyticEvent.CAST_PHOTO_FAIL
                        if (mimeType.startsWith("video")) {
                            connectionError.category = AnalyticEvent.CAST_VIDEO_FAIL
                        } else if (mimeType.startsWith("audio")) {
                            connectionError.category = AnalyticEvent.CAST_AUDIO_FAIL
                        }
                        error?.let {
                            connectionError.cause = it.message
                        }
                        connectedDevice?.let {
                            connectionError.device = it.toDTODevice().toCommunityDevice()
                            connectionError.serviceType = it.getServiceClass()
                        }
                        flutterApi?.notifyConnectionError(connectionError) {
                            Log.i(LG_TAG, "received reply notifyConnectionError")
                        }
                        // The error is reported to Flutter first, then the stream fails with
                        // PlayMediaException.
                        emitter.onError(PlayMediaException())
                    }
                })
        }
    }

    fun sendText(text: String?) {
        // A null text is sent as an empty string.
        if (text == null) deviceTextInputControl?.sendText("")
        else deviceTextInputControl?.sendText(text)
    }

    companion object {
        private const val TAG = "VizioRepository"
        private const val VIZIO_REMOTE_URL = "https://%s:7345/key_command"
        private const val LG_TAG = "LGRepository"
    }

    /**
     * Acts only in the Playing state (it pauses) or the Paused state (it plays); every other state
     * sends nothing. Errors are ignored.
     */
    private fun playPause() {
        if (mPlayState == MediaControl.PlayStateStatus.Playing) {
            deviceMediaControl?.pause(object : ResponseListener<Any?> {
                override fun onSuccess(response: Any?) {
                    isPlaying = false
                }

                override fun onError(error: ServiceCommandError?) {
                }
            })
        } else if (mPlayState == MediaControl.PlayStateStatus.Paused) {
            deviceMediaControl?.play(object : ResponseListener<Any?> {
                override fun onSuccess(response: Any?) {
                    isPlaying = true
                }

                override fun onError(error: ServiceCommandError?) {
                }
            })
        }
    }
}
