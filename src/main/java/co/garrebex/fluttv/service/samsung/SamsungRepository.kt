/*
 * Discovers TVs, connects to one, and sends playback, seeking, volume, key commands and browser
 * deep links to it, reporting state back to Flutter. Devices found by discover() are stored in the
 * shared listDevice, which connect() searches by IP before it sets connectedDevice and loads its
 * capability fields through setUpServices. Video MIME types play through the multiscreen
 * VideoPlayer and other media through the Connect SDK MediaPlayer, and both report play state and
 * position through flutterApi. Connection and loss events go to deviceEmitter as a Device paired
 * with null or an exception. initContext must run before discovery or stopping the search.
 */
package co.garrebex.fluttv.service.samsung

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import co.garrebex.fluttv.error.ConnectFailedException
import co.garrebex.fluttv.error.DeviceDisconnectedException
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.Command
import co.garrebex.fluttv.service.Device
import co.garrebex.fluttv.service.DeviceType
import co.garrebex.fluttv.service.MediaType
import co.garrebex.fluttv.service.getServiceClass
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
import com.connectsdk.service.capability.VolumeControl
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.sessions.LaunchSession
import com.samsung.multiscreen.Search
import com.samsung.multiscreen.Service
import com.samsung.multiscreen.ServiceCallback
import com.samsung.multiscreen.ServiceError
import com.samsung.multiscreen.VideoPlayer
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Single
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URI
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONException
import org.json.JSONObject
import tech.gusavila92.websocketclient.WebSocketClient

/**
 * deviceEmitter receives connection events as a Device paired with null on ready or a
 * DeviceDisconnectedException on disconnect or loss. listDevice is filled by discovery through
 * checkExistDevice and read by connect() to find a device by IP.
 */
class SamsungRepository(
    val deviceEmitter: ObservableEmitter<Pair<Device, Throwable?>>,
    private val listDevice: MutableList<ConnectableDevice>,
) : OnMediaPlayerListener, Search.OnServiceLostListener {
    /**
     * Makes initContext run its setup only once for each instance, so repeated calls neither
     * restart the search nor reinitialise DiscoveryManager.
     */
    private var wasInitialized = false
    /**
     * Set only in initContext, so stopDiscover and onDestroy throw
     * UninitializedPropertyAccessException if initContext has not run.
     */
    private lateinit var samsungSearch: Search
    /**
     * Set by connect() once a device is ready or already connected. playMedia and connectBroadcast
     * dereference it with !!, so they need a prior successful connect.
     */
    private var connectedDevice: ConnectableDevice? = null
    /**
     * The capability fields are filled by setUpServices and stay null when the device lacks that
     * capability, which turns every ?. call on them into a no-op.
     */
    private var deviceKeyControl: KeyControl? = null
    private var deviceVolumeControl: VolumeControl? = null
    private var deviceLauncher: Launcher? = null
    private var deviceMediaControl: MediaControl? = null
    private var deviceMediaPlayer: MediaPlayer? = null
    /**
     * Non-null only while the video path of playMedia is in use. seek and playPause prefer it when
     * isActive is true and otherwise fall back to deviceMediaControl.
     */
    private var videoPlayer: VideoPlayer? = null
    /**
     * Holds the session from the last non-video playMedia launch. closeMedia and performCloseMedia
     * close it and clear it on either callback.
     */
    private var launchSession: LaunchSession? = null
    /**
     * Only the first call to registerDeviceService configures DiscoveryManager; every later call
     * just overwrites this value.
     */
    private var currentDeviceType: DeviceType? = null
    /**
     * Stays null until setFlutterApi runs, and until then every notify call is skipped through ?.
     */
    private var flutterApi: Community.Api? = null
    /**
     * At most one polling timer exists: startUpdating cancels any previous one, and stopUpdating
     * cancels it and sets this to null.
     */
    private var refreshTimer: Timer? = null

    /**
     * Used by createSocketClient. onSuccess means the channel is connected or ready for commands,
     * and onError receives the exception or null when the socket closes.
     */
    interface SocketListener {
        fun onSuccess()
        fun onError(ex: Exception?)
    }

    /**
     * One shared instance is attached to each device in connect(). It forwards readiness and
     * disconnection to deviceEmitter, while the separate per-call listener resolves the connect
     * Single.
     */
    private val localConnectListener = object : ConnectableDeviceListener {
        override fun onPairingRequired(
            device: ConnectableDevice?,
            service: DeviceService?,
            pairingType: DeviceService.PairingType?,
        ) { }

        override fun onCapabilityUpdated(
            device: ConnectableDevice?,
            added: MutableList<String>?,
            removed: MutableList<String>?,
        ) { }

        override fun onConnectionFailed(device: ConnectableDevice?, error: ServiceCommandError?) { }

        // Sends a disconnect event with DeviceDisconnectedException for the given device. A null
        // device emits nothing.
        override fun onDeviceDisconnected(device: ConnectableDevice?) {
            device?.let {
                deviceEmitter.onNext(
                    Pair(
                        Device(it.id,
                            it.friendlyName, DeviceType.SAMSUNG,
                            it.ipAddress, "8060", "", "",
                            it.toJSONObject()), DeviceDisconnectedException())
                )
            }
        }

        // Reports a ready device with a null Throwable. Missing manufacturer, model number or
        // model name become empty strings.
        override fun onDeviceReady(device: ConnectableDevice?) {
            device?.let {
                deviceEmitter.onNext(
                    Pair(
                        Device(
                            it.id,
                            it.friendlyName,
                            DeviceType.SAMSUNG,
                            it.ipAddress,
                            "8002",
                            it.manufacturer ?: "",
                            it.getServiceClass(),
                            it.modelNumber ?: "",
                            it.modelName ?: "",
                            it.toJSONObject()
                        ), null)
                )
            }
        }
    }

    /**
     * Playing starts position polling and asks for the duration. Finished stops polling and, 1 s
     * later on the main thread, sends -1/-1 as the seek info. Every other state,
     * Buffering included, stops polling even though Buffering is reported to Flutter as playing.
     */
    private val playStateListener = object : MediaControl.PlayStateListener {
        override fun onError(error: ServiceCommandError?) {
            Log.e("SamsungRepository", "playMedia PlayStateListener error: ${error?.message}")
        }

        override fun onSuccess(state: MediaControl.PlayStateStatus?) {
            Log.d("SamsungRepository", "playMedia PlayStateListener success: $state")
            // A null state is ignored, so mPlayState keeps its last value and Flutter gets no
            // update.
            state?.let {
                mPlayState = it
                val stateInfo = Community.StateInfo()
                stateInfo.isPlaying = mPlayState == MediaControl.PlayStateStatus.Playing || mPlayState == MediaControl.PlayStateStatus.Buffering
                stateInfo.isFinish = mPlayState == MediaControl.PlayStateStatus.Finished
                flutterApi?.notifyMediaPlayState(stateInfo) { Log.i("SamsungRepository", "received reply notifyMediaPlayState isFinish = ${stateInfo.isFinish}") }
                when(mPlayState) {
                    MediaControl.PlayStateStatus.Playing -> {
                        startUpdating()
                        // The duration is requested each time Playing arrives, and only if the
                        // device lists the Duration capability. Until the reply arrives,
                        // totalMilliSeconds keeps its previous value, starting at -1.
                        if (deviceMediaControl != null && connectedDevice != null &&
                            connectedDevice!!.hasCapability(MediaControl.Duration)) {
                                deviceMediaControl?.getDuration(durationListener)
                        }
                    }
                    MediaControl.PlayStateStatus.Finished -> {
                        stopUpdating()
                        val seekInfo = Community.SeekingInfo()
                        seekInfo.totalMilliSeconds = -1
                        seekInfo.position = -1
                        Handler(Looper.getMainLooper()).postDelayed({
                            flutterApi?.notifyMediaSeeking(seekInfo) { Log.i("LGRepository", "received reply notifyMediaSeeking") }
                        }, 1000)
                    }
                    else -> {
                        stopUpdating()
                    }
                }
            }
        }
    }

    /**
     * Stores the reported duration in totalMilliSeconds, which each later position update sends as
     * the total.
     */
    private val durationListener = object : MediaControl.DurationListener {
        override fun onError(error: ServiceCommandError?) {
            Log.e("SamsungRepository", "playMedia DurationListener error: ${error?.message}")
        }

        override fun onSuccess(duration: Long?) {
            Log.d("SamsungRepository", "playMedia DurationListener success: $totalMilliSeconds")
            // A null duration leaves totalMilliSeconds unchanged.
            duration?.let {
                totalMilliSeconds = it
            }
        }
    }

    /**
     * Returns true only for DIAL devices whose manufacturer name contains one of the two listed
     * names, and discover() drops those. Any other device returns false and is emitted. For
     * example, a DIAL device with a null manufacturer or one containing "samsung" is emitted but
     * not stored, so connect() cannot pick it.
     */
    internal fun checkExistDevice(device: ConnectableDevice): Boolean {
        if (device.getServiceClass() == "DIALService" && device.manufacturer != null &&
            (device.manufacturer.lowercase().contains("vizio") || device.manufacturer.lowercase().contains("google"))) {
            return true
        }
        // The null check comes first here, so device.manufacturer.lowercase() is only reached when
        // manufacturer is non-null.
        if (device.getServiceClass() == "DIALService" && (device.manufacturer == null || device.manufacturer.lowercase().contains("samsung"))) {
            return false
        }
        // Every device that reaches this line is appended without a duplicate check, so repeated
        // discovery events for one TV add it again. connect() then picks the last match.
        listDevice.add(device)
        return false
    }

    /**
     * Creates the multiscreen Search and initialises DiscoveryManager with the application
     * context, so the singleton does not keep the passed-in context.
     */
    fun initContext(context: Context) {
        if (wasInitialized) return

        this.samsungSearch = Service.search(context)
        DiscoveryManager.init(context.applicationContext)
        wasInitialized = true
    }

    /**
     * Builds a TLS context whose trust store holds only the embedded SAMSUNG_CERTIFICATE, for the
     * wss remote-control socket. Each stage catches its own exceptions, prints them and continues.
     * The result is null when the trust manager factory could not be obtained or the TLS context
     * failed to initialise.
     */
    private fun createSSLContext(): SSLContext? {
        val certificateFactory: CertificateFactory
        var certificate: Certificate? = null

        try {
            certificateFactory = CertificateFactory.getInstance("X509")
            // The companion's PEM text is turned into bytes so that CertificateFactory can parse
            // it as an X.509 certificate.
            val certificateBytes =
                SAMSUNG_CERTIFICATE.toByteArray()
            val certificateInputStream = ByteArrayInputStream(certificateBytes)

            certificate = certificateFactory.generateCertificate(certificateInputStream)
        } catch (e: CertificateException) {
            e.printStackTrace()
        }

        val keyStoreType = KeyStore.getDefaultType()
        var keyStore: KeyStore? = null
        try {
            keyStore = KeyStore.getInstance(keyStoreType)
            // Loading with a null stream creates an empty key store, which then gets the single
            // certificate entry below.
            keyStore.load(null, null)
            // The certificate is stored under the alias "ca" as a trusted entry.
            keyStore.setCertificateEntry("ca", certificate)
        } catch (e: KeyStoreException) {
            e.printStackTrace()
        } catch (e: CertificateException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
        var tmf: TrustManagerFactory? = null
        try {
            tmf = TrustManagerFactory.getInstance(tmfAlgorithm)
            // The factory's trust managers accept server chains that lead to the certificates in
            // keyStore.
            tmf.init(keyStore)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: KeyStoreException) {
            e.printStackTrace()
        }

        var sslContext: SSLContext? = null
        // When the factory could not be created, no SSLContext is built and null is returned.
        if (tmf != null) {
            try {
                sslContext = SSLContext.getInstance("TLS")
                // Null key managers mean no client certificate is offered, and a null SecureRandom
                // lets the provider pick its default.
                sslContext.init(null, tmf.trustManagers, null)
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            } catch (e: KeyManagementException) {
                e.printStackTrace()
            }
        }

        return sslContext
    }

    /**
     * Builds a client for the remote-control channel on secure port 8002. onSuccess runs once for
     * each connect or ready event, so a listener may be called twice. Every close, including a
     * normal one, is reported through onError(null).
     */
    private fun createSocketClient(
        ip: String,
        socketListener: SocketListener,
    ): WebSocketClient {
        // Targets the remote-control channel on secure port 8002 of the given IP, with the client
        // name passed as the query parameter.
        val uri = URI(
            "wss://" + ip + ":8002/api/v2/channels/samsung.remote.control?name=Samsung"
        )
        return object : WebSocketClient(uri) {
            override fun onOpen() {
                Log.d("SamsungRepository", "onOpen: websocket connection opened")
            }

            override fun onTextReceived(message: String) {
                Log.d("SamsungRepository", "onTextReceived: websocket connection message: $message")

                try {
                    val jsonObject = JSONObject(message)
                    val eventName = jsonObject.getString("event")
                    // Only these two events signal readiness. Any other event is logged and
                    // ignored, and a message without an "event" string falls into the
                    // JSONException branch.
                    if (eventName == "ms.channel.connect" || eventName == "ms.channel.ready") {
                        Log.d("SamsungRepository", "Connected to websocket and ready to send commands")
                        socketListener.onSuccess()
                    }
                } catch (e: JSONException) {
                    Log.d("SamsungRepository", "onTextReceived parse failed; event: $message")
                    e.printStackTrace()
                }
            }

            override fun onBinaryReceived(data: ByteArray) {
                Log.d("SamsungRepository", "onBinaryReceived: websocket connection data: $data")
            }

            override fun onPingReceived(data: ByteArray) {
                Log.d("SamsungRepository", "onPingReceived: websocket connection ping: $data")
            }

            override fun onPongReceived(data: ByteArray) {
                Log.d("SamsungRepository", "onPongReceived:websocket connection pong: $data")
            }

            override fun onException(e: Exception) {
                Log.d("SamsungRepository", "onException: websocket connection error: " + e.message)
                socketListener.onError(e)
            }

            override fun onCloseReceived(reason: Int) {
                Log.d("SamsungRepository", "onCloseReceived:come close websocket connection reason: $reason")
                socketListener.onError(null)
            }
        }
    }

    /**
     * The device list is cleared when discover() is called, not when the Observable is subscribed.
     * Each subscription adds another listener to the shared DiscoveryManager, removed when the
     * subscription is disposed. The stream never completes.
     */
    fun discover(deviceType: DeviceType, servicesMap: Map<String, String>): Observable<Device> {
        listDevice.clear()
        return Observable.create<Device> { emitter ->
            registerDeviceService(deviceType, servicesMap)
            val discoveryListener =  object : DiscoveryManagerListener {
                override fun onDeviceAdded(manager: DiscoveryManager?, device: ConnectableDevice) {
                    // A true result means a device that should be dropped, so nothing is emitted
                    // for it.
                    if (checkExistDevice(device)) {
                        return
                    }
                    Log.d("SamsungRepository", "onDeviceAdded: Device ${device.friendlyName}, ip: ${device.ipAddress}, serviceClass: ${device.getServiceClass()}, modelName: ${device.modelName}, modelNumber: ${device.modelNumber}, manufacturer: ${device.manufacturer}")
                    // Missing manufacturer, model number and model name become empty strings, and
                    // every Device is tagged SAMSUNG with port 8002 whatever its actual service
                    // class is.
                    emitter.onNext(
                        Device(
                            device.id,
                            device.friendlyName,
                            DeviceType.SAMSUNG,
                            device.ipAddress,
                            "8002",
                            device.manufacturer ?: "",
                            device.getServiceClass(),
                            device.modelNumber ?: "",
                            device.modelName ?: "",
                            device.toJSONObject()
                        )
                    )
                }

                override fun onDeviceUpdated(manager: DiscoveryManager?, device: ConnectableDevice) {
                    Log.d("SamsungRepository", "onDeviceUpdated: Device $device")
                }

                override fun onDeviceRemoved(manager: DiscoveryManager?, device: ConnectableDevice) {
                    Log.d("SamsungRepository", "onDeviceRemoved")
                }

                override fun onDiscoveryFailed(manager: DiscoveryManager?, error: ServiceCommandError?) {
                    Log.d("SamsungRepository", "onDiscoveryFailed: Discovery Failed: $error")
                }

            }

            // The listener is added before start() so that devices reported right after starting
            // are not missed. setCancellable removes it when the subscriber disposes.
            DiscoveryManager.getInstance().addListener(discoveryListener)
            emitter.setCancellable { DiscoveryManager.getInstance().removeListener(discoveryListener) }
            DiscoveryManager.getInstance().start()
        }
    }

    /**
     * Stops only the multiscreen Search; DiscoveryManager is not stopped here.
     */
    fun stopDiscover() {
        samsungSearch.stop()
    }

    /**
     * Picks the stored non-DIAL device whose IP matches device.address, and the last match wins.
     * If none matches, a blank ConnectableDevice is used. The Single gives true at once when
     * already connected, and otherwise gives true on ready or fails with ConnectFailedException.
     * Only the first result counts; later callbacks are ignored by the emitter.
     */
    fun connect(device: Device): Single<Boolean> {
        Log.d("SamsungRepository", "connect begin device: ${device.address}")
        return Single.create {
            // The blank ConnectableDevice is the fallback when no stored device matches. It is
            // then connected like any other.
            var connectableDevice = ConnectableDevice()
            if (listDevice.size != 0) {
                for (discoveredDevice in listDevice) {
                    // Matches by IP and skips DIAL entries. For example, if listDevice holds a
                    // DLNA entry and a DIAL entry for the same IP, the DLNA one is chosen.
                    if (discoveredDevice.ipAddress == device.address && discoveredDevice.getServiceClass() != "DIALService") {
                        Log.d("SamsungRepository", "device found: $discoveredDevice\nisConnected = ${discoveredDevice.isConnected}")
                        connectableDevice = discoveredDevice
                    }
                }
            }
            // Drop the current TV when connecting to one with another IP
            connectedDevice?.let {
                if (it.ipAddress != device.address) {
                    // All listeners are removed before disconnect(), so the old device's
                    // disconnect does not reach localConnectListener and no
                    // DeviceDisconnectedException is sent to deviceEmitter.
                    connectedDevice?.listeners?.forEach { listener -> connectedDevice?.removeListener(listener) }
                    connectedDevice?.disconnect()
                    videoPlayer = null
                }
            }
            // An already connected device skips the listener setup and resolves at once, after its
            // capabilities are reloaded.
            if (connectableDevice.isConnected) {
                connectedDevice = connectableDevice
                setUpServices(connectableDevice)
                it.onSuccess(true)
            } else {
                // Clears listeners left by earlier connect attempts, so that stale Single emitters
                // are not called again.
                connectableDevice.listeners.forEach { listener -> connectableDevice.removeListener(listener) }
                connectableDevice.addListener(localConnectListener)
                // This per-call listener ties the device's callbacks to this Single. Ready
                // resolves it and connection failure fails it.
                connectableDevice.addListener(object : ConnectableDeviceListener {
                    override fun onCapabilityUpdated(device: ConnectableDevice?, added: MutableList<String>?, removed: MutableList<String>?) { }

                    override fun onConnectionFailed(device: ConnectableDevice?, error: ServiceCommandError?) {
                        Log.d("SamsungRepository", "onConnectionFailed: $device")
                        // tryOnError does nothing if the Single has already succeeded or been
                        // disposed, so a late failure is dropped.
                        it.tryOnError(ConnectFailedException())
                    }

                    override fun onDeviceDisconnected(device: ConnectableDevice?) { }

                    override fun onDeviceReady(device: ConnectableDevice?) {
                        Log.d("SamsungRepository", "connect success: $device")
                        device?.let { value ->
                            connectedDevice = value
                            setUpServices(value)
                        }
                        // Resolves true even when the callback's device is null. In that case
                        // connectedDevice and the capability fields keep their earlier values.
                        it.onSuccess(true)
                    }

                    override fun onPairingRequired(
                        device: ConnectableDevice?,
                        service: DeviceService?,
                        pairingType: DeviceService.PairingType?,
                    ) { }
                })
                // The result comes later through the listeners above, so the Single stays pending
                // until ready or failure.
                connectableDevice.connect()
                Log.d("SamsungRepository", "start connect: $connectableDevice")
            }
        }
    }

    /**
     * Tears down playback and the device link when subscribed. Listeners are removed before
     * disconnect(), so no disconnect event is emitted, and polling stops. The Single always
     * resolves true.
     */
    fun disconnect(): Single<Boolean> {
        return Single.create {
            videoPlayer = null
            // connectedDevice itself is not cleared here.
            connectedDevice?.listeners?.forEach { listener -> connectedDevice?.removeListener(listener) }
            connectedDevice?.disconnect()
            stopUpdating()
            it.onSuccess(true)
        }
    }

    /**
     * Configures DiscoveryManager only when no device type was recorded yet. For SAMSUNG, pairing
     * is turned off and either DLNA over SSDP or the services named in serviceMap are registered.
     * Any other type turns pairing on and registers the library defaults.
     */
    private fun registerDeviceService(deviceType: DeviceType, serviceMap: Map<String, String>) {
        if (this.currentDeviceType == null) {
            when(deviceType) {
                DeviceType.SAMSUNG -> {
                    DiscoveryManager.getInstance().setPairingLevel(DiscoveryManager.PairingLevel.OFF)
                    // An empty map registers DLNAService with SSDPDiscoveryProvider.
                    if (serviceMap.isEmpty()) {
                        DiscoveryManager.getInstance().registerDeviceService(
                            Class.forName("com.connectsdk.service.DLNAService") as Class<out DeviceService>,
                            Class.forName("com.connectsdk.discovery.provider.SSDPDiscoveryProvider") as Class<out DiscoveryProvider>
                        )
                    } else {
                        // Each key names a class in com.connectsdk.service and each value names a
                        // provider class in com.connectsdk.discovery.provider. For example,
                        // {"DLNAService": "SSDPDiscoveryProvider"} gives the same setup as the
                        // empty-map case. An unknown name throws ClassNotFoundException, which
                        // Observable.create passes to the subscriber as an error.
                        for (entry in serviceMap) {
                            DiscoveryManager.getInstance().registerDeviceService(
                                Class.forName("com.connectsdk.service.${entry.key}") as Class<out DeviceService>,
                                Class.forName("com.connectsdk.discovery.provider.${entry.value}") as Class<out DiscoveryProvider>,
                            )
                        }
                    }
                }
                else -> {
                    DiscoveryManager.getInstance().setPairingLevel(DiscoveryManager.PairingLevel.ON)
                    DiscoveryManager.getInstance().registerDefaultDeviceTypes()
                }
            }
        }
        // Set even when the block was skipped, so the recorded type follows the latest call while
        // the registration keeps the first one.
        this.currentDeviceType = deviceType
    }


    /**
     * Loads the capability objects of the connected device into the fields used by every command
     * method, and pushes the current volume to Flutter once.
     */
    internal fun setUpServices(device: ConnectableDevice) {
        deviceKeyControl = device.getCapability(KeyControl::class.java)

        deviceVolumeControl = device.getCapability(VolumeControl::class.java)
        // The volume reply is sent to Flutter from the main looper. Errors are ignored, so Flutter
        // then gets no initial volume.
        deviceVolumeControl?.getVolume(object : VolumeControl.VolumeListener {
            override fun onError(error: ServiceCommandError?) {
            }

            override fun onSuccess(volume: Float?) {
                volume?.let {
                    Handler(Looper.getMainLooper()).post {
                        val volumeInfo = Community.VolumeInfo()
                        volumeInfo.volume = volume.toDouble()
                        flutterApi?.notifyVolumeState(volumeInfo) {
                            Log.i("SamsungRepository", "received reply notifyVolumeState")
                        }
                    }
                }
            }

        })

        deviceLauncher = device.getCapability(Launcher::class.java)
        deviceMediaPlayer = device.getCapability(MediaPlayer::class.java)
        deviceMediaControl = device.getCapability(MediaControl::class.java)
    }

    /**
     * Polling period in milliseconds for startUpdating.
     */
    private val REFRESH_INTERVAL_MS = 1000
    /**
     * Shared by the play-state listener, the video player callbacks and playPause, which uses it
     * to choose between pause and resume.
     */
    private var mPlayState = MediaControl.PlayStateStatus.Idle
    /**
     * -1 means the duration is unknown. It is filled by durationListener or onStreamingStarted and
     * sent with every position update.
     */
    private var totalMilliSeconds: Long = -1
    /**
     * Cancels any running timer and starts a new one, so only one polling loop exists.
     */
    private fun startUpdating() {
        if (refreshTimer != null) {
            refreshTimer!!.cancel()
            refreshTimer = null
        }
        refreshTimer = Timer()
        // First run with no delay, then every 1000 ms on the Timer's own thread. For example, 3.5
        // s of Playing before Paused gives polls at 0, 1, 2 and 3 s.
        refreshTimer?.schedule(object : TimerTask() {
            override fun run() {
                Log.d("SamsungRepository", "Updating information")
                // The position is requested only when a media control exists and the device lists
                // the Position capability; otherwise that tick does nothing.
                if (deviceMediaControl != null && connectedDevice != null &&
                    connectedDevice!!.hasCapability(MediaControl.Position)) {
                    deviceMediaControl?.getPosition(object : MediaControl.PositionListener {
                        override fun onError(error: ServiceCommandError?) {
                        }

                        override fun onSuccess(position: Long?) {
                            Log.d("SamsungRepository", "getPositionListener success: $position")
                            position?.let {
                                val seekInfo = Community.SeekingInfo()
                                // For example, a position of 12000 after a duration of 60000 sends
                                // position 12000 and total 60000. Before the duration is known the
                                // total is -1.
                                seekInfo.totalMilliSeconds = totalMilliSeconds
                                seekInfo.position = it
                                flutterApi?.notifyMediaSeeking(seekInfo) { Log.i("SamsungRepository", "received reply notifyMediaSeeking") }
                            }
                        }
                    })
                }
            }
        }, 0, REFRESH_INTERVAL_MS.toLong())
    }

    /**
     * Safe to call when no timer is running, because it returns early.
     */
    private fun stopUpdating() {
        if (refreshTimer == null) return
        refreshTimer!!.cancel()
        refreshTimer = null
    }

    /**
     * Returns an Observable that emits one Boolean and then completes, and never errors. It emits
     * true when there is no launch session or closing succeeds, and false when closing fails.
     */
    fun closeMedia(): Observable<Boolean> {
        // The video player is closed as soon as closeMedia() is called, before any subscription.
        // The launch session is closed only on subscribe.
        videoPlayer?.close()
        videoPlayer = null
        return Observable.create { emitter ->
            if (launchSession == null) {
                emitter.onNext(true)
                emitter.onComplete()
                return@create
            }
            // launchSession is cleared on both outcomes, so a failed close is not retried.
            launchSession?.close(object : ResponseListener<Any?> {
                override fun onError(error: ServiceCommandError?) {
                    launchSession = null
                    emitter.onNext(false)
                    emitter.onComplete()
                }

                override fun onSuccess(response: Any?) {
                    launchSession = null
                    emitter.onNext(true)
                    emitter.onComplete()
                }
            })
        }
    }

    /**
     * Closes both the video player and any launch session without waiting for the result.
     * playMedia uses it before starting new media.
     */
    private fun performCloseMedia() {
        videoPlayer?.close()
        videoPlayer = null
        launchSession?.close(object : ResponseListener<Any?> {
            override fun onError(error: ServiceCommandError?) {
                launchSession = null
            }

            override fun onSuccess(response: Any?) {
                launchSession = null
            }
        })
    }

    /**
     * Starts playback on the connected device when subscribed. Video MIME types use the
     * multiscreen VideoPlayer, and other types use the Connect SDK MediaPlayer. In both paths
     * success emits true; only the video path completes, after its second prepare succeeds.
     */
    fun playMedia(
        url: String,
        mimeType: String,
        title: String,
        description: String,
        icon: String,
        loop: Boolean,
        inPlaylist: Boolean? = false
    ): Observable<Boolean> {
        return Observable.create { emitter ->
            if (inPlaylist == null || !inPlaylist) {
                performCloseMedia()
                // Blocks the subscribing thread for 500 ms after the close requests are sent.
                Thread.sleep(500)
            }

            if (mimeType == MediaType.VIDEO.type) {
                // getSamsungService blocks until the service lookup answers. A missing
                // connectedDevice or a failed lookup throws here, and Observable.create turns that
                // into an error for the subscriber.
                videoPlayer = getSamsungService(connectedDevice!!.ipAddress).createVideoPlayer("Video")
                Log.d("SamsungRepository", "play begin device: ${videoPlayer?.isActive}")
                val mediaUri = Uri.parse(url)
                // The player calls are posted to the main looper, so they run after create()
                // returns and on the main thread.
                Handler(Looper.getMainLooper()).post {
                    // The first prepare's result decides the stream: success emits true, and an
                    // error clears videoPlayer and ends the stream with that message.
                    videoPlayer?.prepare(mediaUri, object : ServiceCallback<Boolean> {
                        override fun onError(error: ServiceError?) {
                            videoPlayer = null
                            if (!emitter.isDisposed) {
                                emitter.onError(Throwable(error?.message))
                            }
                        }

                        override fun onSuccess(response: Boolean?) {
                            if (!emitter.isDisposed) {
                                emitter.onNext(true)
                            }
                        }

                    })
                    // From here the player's start, play, pause and time callbacks reach this
                    // class's OnMediaPlayerListener methods.
                    videoPlayer?.setVideoPlayerListener(OnVideoPlayerListener(this))
                    // After one second prepare is called again with the same URI. Only its success
                    // matters, and it completes the stream; its error is ignored.
                    Handler(Looper.getMainLooper()).postDelayed({
                        videoPlayer?.prepare(mediaUri, object : ServiceCallback<Boolean> {
                            override fun onError(error: ServiceError?) {
                            }

                            override fun onSuccess(response: Boolean?) {
                                if (!emitter.isDisposed) {
                                    emitter.onComplete()
                                }
                            }

                        })
                    }, 1000)
                }

            } else {
                val mediaInfo = MediaInfo.Builder(url, mimeType)
                    .setTitle(title)
                    .setDescription(description)
                    .setIcon(icon)
                    .build()
                // When the device has no MediaPlayer capability, nothing is called and the
                // Observable emits nothing.
                deviceMediaPlayer?.playMedia(mediaInfo, loop, object : MediaPlayer.LaunchListener {
                    override fun onError(error: ServiceCommandError?) {
                        Log.e("SamsungRepository", "playMedia error: ${error?.message}")
                        launchSession = null
                        if (!emitter.isDisposed) {
                            emitter.onError(Throwable(error?.message))
                        }
                    }

                    override fun onSuccess(result: MediaPlayer.MediaLaunchObject?) {
                        Log.d("SamsungRepository", "playMedia success: $mimeType")
                        // The launch result replaces deviceMediaControl, and play-state updates
                        // from it drive polling through playStateListener.
                        launchSession = result?.launchSession
                        deviceMediaControl = result?.mediaControl
                        deviceMediaControl?.subscribePlayState(playStateListener)
                        if (!emitter.isDisposed) {
                            emitter.onNext(true)
                        }
                    }
                })
            }
        }
    }

    /**
     * Seeks through the video player when it is active, and otherwise through deviceMediaControl.
     * The outcome is not reported.
     */
    fun seek(position: Long) {
        Log.d("SamsungRepository", "seek position: $position  videoPlayer: ${videoPlayer?.isActive} deviceMediaControl: $deviceMediaControl")
        if (videoPlayer?.isActive == true) {
            // The Long is narrowed to Int for the video player, so positions beyond Int.MAX_VALUE
            // milliseconds, about 24.8 days, wrap.
            videoPlayer?.seek(position.toInt(), TimeUnit.MILLISECONDS)
            Log.d("SamsungRepository", "seek success")
        } else {
            // Both callbacks are empty, so a failed seek is silent.
            deviceMediaControl?.seek(position, object : ResponseListener<Any?> {
                override fun onError(error: ServiceCommandError?) {
                }

                override fun onSuccess(response: Any?) {
                }
            })
        }
    }

    fun setFlutterApi(flutterApi: Community.Api) {
        this.flutterApi = flutterApi
    }

    /**
     * Builds the REST base URI on port 8001 of the given IP, ending in "/api/v2/".
     */
    private fun formatApiSamsung(ip: String): String {
        return "http://$ip:8001/api/v2/"
    }

    /**
     * Blocks the calling thread until Service.create answers. blockingGet rethrows a callback
     * error wrapped in a RuntimeException, because the Throwable built here is not a
     * RuntimeException.
     */
    private fun getSamsungService(ip: String): Service {
        return Single.create<Service> { emitter ->
            Service.create(Uri.parse(formatApiSamsung(ip)), object : ServiceCallback<Service> {
                override fun onError(error: ServiceError?) {
                    emitter.onError(error?.let { Throwable(it.message) } ?: Throwable())
                }

                override fun onSuccess(service: Service) {
                    emitter.onSuccess(service)
                }
            })
        }.blockingGet()
    }

    /**
     * Opens the remote-control socket to the connected device. When the channel reports connect or
     * ready, it sends a deep-link launch of the URL to the browser app and closes the socket. A
     * socket error or close also calls close().
     */
    fun connectBroadcast(url: String) {
        // The callbacks reference ws, so it must be assigned before connect() runs. It is declared
        // first so the listener can capture it.
        var ws: WebSocketClient? = null
        ws = createSocketClient(connectedDevice!!.ipAddress, object : SocketListener {
            override fun onSuccess() {
                Log.d("SamsungRepository", "connectBroadcast: ")
                val launchUrl = Uri.parse(url).buildUpon()
                    .appendQueryParameter("oauthCallback", "http://127.0.0.1")
                    .appendQueryParameter("lnk", "1")
                    .build().toString()
                // The launch URL is inserted into the JSON metaTag field as raw text.
                ws!!.send(
                    "{\"method\":\"ms.channel.emit\",\"params\":{\"event\":\"ed.apps.launch\",\"to\":\"host\",\"data\": {\"action_type\":\"DEEP_LINK\",\"app_id\":\"org.tizen.browser\",\"metaTag\":\"$launchUrl\"}}}",
                )
                // The socket is closed right after sending, so each connectBroadcast call uses a
                // fresh connection.
                ws!!.close()
            }

            override fun onError(ex: Exception?) {
                ws!!.close()
            }

        })

        // When no SSL context could be built, the client keeps its default socket factory.
        val sslContext = createSSLContext()
        if (sslContext != null) {
            ws.setSSLSocketFactory(sslContext.socketFactory)
        }
        ws.connect()
    }

    /**
     * Launches the browser application by id through the multiscreen service of the connected
     * device. The lookup blocks the calling thread, and nothing happens when no device is
     * connected.
     */
    fun stopBroadcast() {
        connectedDevice?.let {
            val service = getSamsungService(it.ipAddress)
            Log.d("SamsungRepository", "connectBroadcast: ${connectedDevice?.ipAddress}")

            val app = service.createApplication("org.tizen.browser", "org.tizen.browser")
            app?.launch(object: ServiceCallback<Any> {
                override fun onSuccess(response: Any?) {
                    Log.d("SamsungRepository", "playMedia onSuccess: ")
                }

                override fun onError(error: ServiceError?) {
                }
            })
        }
    }

    /**
     * Sends the value to the device's VolumeControl. Both callbacks are empty and nothing happens
     * when the capability is missing.
     */
    fun setVolume(value: Float) {
        deviceVolumeControl?.setVolume(value, object : ResponseListener<Any?> {
            override fun onError(error: ServiceCommandError?) {

            }

            override fun onSuccess(response: Any?) {

            }

        })
    }

    /**
     * Maps each app command to a key or media-control call on the connected device. Commands with
     * no branch are ignored, and missing capabilities make calls no-ops.
     */
    fun postCommand(command: Command) {
        io.flutter.Log.d("SamsungRepository", "postCommand: $command")
        when(command){
            // PLAY, PAUSE and PLAY_PAUSE all toggle according to mPlayState, so PLAY while already
            // playing pauses.
            Command.PLAY -> {
                playPause()
            }
            Command.PAUSE -> {
                playPause()
            }
            Command.PLAY_PAUSE -> {
                playPause()
            }
            // The key calls pass a null listener, so their results are not observed.
            Command.LEFT -> {
                deviceKeyControl?.left(null)
            }
            Command.UP -> {
                deviceKeyControl?.up(null)
            }
            Command.DOWN -> {
                deviceKeyControl?.down(null)
            }
            Command.OK -> {
                deviceKeyControl?.ok(null)
            }
            Command.HOME -> {
                deviceKeyControl?.home(null)
            }
            Command.BACK -> {
                deviceKeyControl?.back(null)
            }
            Command.RIGHT -> {
                deviceKeyControl?.right(null)
            }
            Command.SEEK_FORWARD -> {
                deviceMediaControl?.fastForward(null)
            }
            Command.SEEK_BACKWARD -> {
                deviceMediaControl?.rewind(null)
            }
            Command.STOP -> {
                deviceMediaControl?.stop(null)
            }
            else -> {}
        }
    }

    /**
     * Video player start is treated as Playing. Flutter gets isPlaying true, and isFinish is left
     * at its default.
     */
    override fun onStart() {
        mPlayState = MediaControl.PlayStateStatus.Playing
        val stateInfo = Community.StateInfo()
        stateInfo.isPlaying = mPlayState == MediaControl.PlayStateStatus.Playing
        flutterApi?.notifyMediaPlayState(stateInfo) { Log.i("SamsungRepository", "received reply notifyMediaPlayState isFinish = ${stateInfo.isFinish}") }
    }

    /**
     * Stores the reported duration as the total used in later seek updates.
     */
    override fun onStreamingStarted(duration: Int) {
        totalMilliSeconds = duration.toLong()
    }

    /**
     * Marks the state Paused, so the next play/pause command resumes. Flutter gets isPlaying
     * false.
     */
    override fun onPause() {
        mPlayState = MediaControl.PlayStateStatus.Paused
        val stateInfo = Community.StateInfo()
        stateInfo.isPlaying = mPlayState == MediaControl.PlayStateStatus.Playing
        flutterApi?.notifyMediaPlayState(stateInfo) { Log.i("SamsungRepository", "received reply notifyMediaPlayState isFinish = ${stateInfo.isFinish}") }
    }

    override fun onPlay() {
        mPlayState = MediaControl.PlayStateStatus.Playing
        val stateInfo = Community.StateInfo()
        stateInfo.isPlaying = mPlayState == MediaControl.PlayStateStatus.Playing
        flutterApi?.notifyMediaPlayState(stateInfo) { Log.i("SamsungRepository", "received reply notifyMediaPlayState isFinish = ${stateInfo.isFinish}") }
    }

    /**
     * Acts only when mPlayState is Playing or Paused. For example, Playing with an active video
     * player calls pause(), and Paused without one calls play() on deviceMediaControl. Idle,
     * Buffering and Finished do nothing.
     */
    private fun playPause() {
        Log.d(
            "SamsungRepository",
            "playPause mPlayState: $mPlayState, deviceMediaControl: $deviceMediaControl, videoPlayer: $videoPlayer"
        )
        if (mPlayState == MediaControl.PlayStateStatus.Playing) {
            if (videoPlayer?.isActive == true) {
                videoPlayer?.pause()
            } else {
                deviceMediaControl?.pause(null)
            }
        } else if (mPlayState == MediaControl.PlayStateStatus.Paused) {
            if (videoPlayer?.isActive == true) {
                videoPlayer?.resume()
            } else {
                deviceMediaControl?.play(null)
            }
        }
    }

    /**
     * Pushes the player's current time together with the last known total, which is -1 if no
     * duration has arrived yet.
     */
    override fun onCurrentPlayTime(time: Int) {
        val seekInfo = Community.SeekingInfo()
        seekInfo.totalMilliSeconds = totalMilliSeconds
        seekInfo.position = time.toLong()
        flutterApi?.notifyMediaSeeking(seekInfo) { Log.i("SamsungRepository", "received reply notifyMediaSeeking") }
    }

    /**
     * Every lost service is reported to deviceEmitter as disconnected, with empty strings for
     * missing id, name or host.
     */
    override fun onLost(service: Service?) {
        // The video player is dropped only when the lost service's host matches the connected
        // device's IP.
        if (service?.uri?.host == connectedDevice?.ipAddress) {
            videoPlayer = null
        }
        deviceEmitter.onNext(
            Pair(Device(
                service?.id ?: "",
                service?.name ?: "",
                DeviceType.SAMSUNG,
                service?.uri?.host ?: "",
                "8002",
                "",
                "",
                JSONObject()
            ), DeviceDisconnectedException())
        )
    }

    /**
     * Stops the Samsung search, which needs initContext to have run, and the position polling.
     */
    fun onDestroy() {
        samsungSearch.stop()
        stopUpdating()
    }

    companion object {
        /**
         * PEM text of the single certificate that createSSLContext puts in its trust store for the
         * wss connection.
         */
        private val SAMSUNG_CERTIFICATE = """-----BEGIN CERTIFICATE-----
MIIDhjCCAm6gAwIBAgIJAPm7naJvG91yMA0GCSqGSIb3DQEBCwUAMFcxCzAJBgNV
BAYTAktSMRUwEwYDVQQKEwxTbWFydFZpZXdTREsxMTAvBgNVBAMTKFNtYXJ0Vmll
d1NESyBSb290IENlcml0aWZpY2F0ZSBBdXRob3JpdHkwHhcNMTYwNzI5MDUzNDEw
WhcNMzYwNzI5MDUzNDEwWjBXMQswCQYDVQQGEwJLUjEVMBMGA1UEChMMU21hcnRW
aWV3U0RLMTEwLwYDVQQDEyhTbWFydFZpZXdTREsgUm9vdCBDZXJpdGlmaWNhdGUg
QXV0aG9yaXR5MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArtBcclIW
EuObUkeTn+FW3m6Lm/YpwAOeABCtq6RKnBcq6jzEo3I433cSuVC2DrWGiiYi62Qm
iAzOHEtkvRctj+jEuK7ZKneKkxQ5261os0RsvWG7fONVb4m0ZRBydykgfu/PLwUB
MWeiF3PB6w7YCzN1MJzb9EISFlhEcqMxDHgwGWHZYo/CTWtIwBVZ07mhdrCQaV2r
LLJInA+4Wh9nXRO82qRnqYqFZfV7psIOW4MqfjWqNcKAHWWZ1gKrdZc9fPb2YVK4
OIlaT3Qq9DOCveeU5T8d3MGEoiFnXt4Lp5656nI7MbkAsPEFFRHFkBK3o8CE1HLp
sELQa6GBRe8WPQIDAQABo1UwUzASBgNVHRMBAf8ECDAGAQH/AgEAMB0GA1UdDgQW
BBRQyhCp74M+t2GwCiH3g3Aau0AX7DALBgNVHQ8EBAMCAQYwEQYJYIZIAYb4QgEB
BAQDAgAHMA0GCSqGSIb3DQEBCwUAA4IBAQAVIEeJo4vGsKPZBoY19hCXZnqB6Qcm
OnWZzAZ0am8OQHQ4/LbSJ+Vnxh7eFiLtPQwuSHJ1a95ODA7RlNgnpC8ymHsL5Wl5
UKOq5jOs3Jfa0aG99H9TsFKBysXlsBHfaHX+8/AoZUJDOksNeQigj3n4wCdLEPvt
UpI9qJEjuzXeKxVhwnDkc/AvOuSGUaPiSeCSxy+xpcyWCANc4uVXtOxJluQvy8aC
m6l0yG3Ucg09yCIkPzKtzG/kAadDRrTOYi/x4ZECtdamHQxncEnb3D881veLc6+s
ztEvDx0F77vRtadpeBxNZKivG2kJrymuf47pGIS0FlC5+/5ieV54+1/d
-----END CERTIFICATE-----"""
    }
}
