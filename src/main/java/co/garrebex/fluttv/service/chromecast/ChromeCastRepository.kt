/*
 * Wraps Connect SDK device discovery and control in RxJava streams for a Flutter plugin, and
 * pushes device state back to Flutter through Community.Api. discover registers service and
 * provider classes, then streams found devices. connect picks or builds a ConnectableDevice, and
 * setUpServices then caches its capabilities into fields. The launch, media, key, volume, text and
 * web-app methods go through those fields and do nothing while a field is null. Ready and
 * disconnect events go out on deviceEmitter, and play-state updates start or stop a timer that
 * polls the playback position. initContext is expected to run before discover, stopDiscover or
 * onDestroy, because those use the DiscoveryManager singleton it initializes.
 */
package co.garrebex.fluttv.service.chromecast

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import co.garrebex.fluttv.error.ChannelOpenException
import co.garrebex.fluttv.error.DeviceDisconnectedException
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.Command
import co.garrebex.fluttv.service.chromecast.ChromeCastRepositoryKt.getChromeCastKey
import co.garrebex.fluttv.service.Device
import co.garrebex.fluttv.service.equalWith
import co.garrebex.fluttv.service.getPort
import co.garrebex.fluttv.service.getServiceClass
import co.garrebex.fluttv.service.toDTODevice

import com.connectsdk.core.MediaInfo
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.device.ConnectableDeviceListener
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.discovery.DiscoveryProvider
import com.connectsdk.service.DeviceService
import com.connectsdk.service.capability.KeyControl
import com.connectsdk.service.capability.Launcher
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.capability.MediaPlayer
import com.connectsdk.service.capability.TextInputControl
import com.connectsdk.service.capability.VolumeControl
import com.connectsdk.service.capability.WebAppLauncher
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.sessions.LaunchSession
import com.connectsdk.service.sessions.WebAppSession

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.TimerTask

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * deviceEmitter receives one pair per connection event, where the error is null when the device is
 * ready and a DeviceDisconnectedException when it drops. connect searches listDevice for the
 * requested device.
 */
class ChromeCastRepository(
    val deviceEmitter: ObservableEmitter<Pair<Device, Throwable?>>,
    internal val listDevice: MutableList<ConnectableDevice>
) {
    /**
     * Guards DiscoveryManager.init, so repeated initContext calls on one instance initialize it
     * only once.
     */
    private var wasInitialized = false
    /**
     * Period of the position polling in startUpdating; the first poll runs with zero delay, then
     * one runs every second.
     */
    private val REFRESH_INTERVAL_MS = 1000

    private var namespace: String? = null
    private var appID: String? = null

    /**
     * The capability fields stay null until connect reaches setUpServices, or when the device
     * lacks that capability, so every call made through them with ?. silently does nothing.
     */
    internal var deviceMediaControl: MediaControl? = null
    private var deviceLauncher: Launcher? = null
    private var deviceVolumeControl: VolumeControl? = null
    private var deviceMediaPlayer: MediaPlayer? = null
    private var deviceKeyControl: KeyControl? = null
    private var deviceTextInputControl: TextInputControl? = null
    private var deviceWebAppLauncher: WebAppLauncher? = null
    internal var deviceWebAppSession: WebAppSession? = null
    internal var connectedDevice: ConnectableDevice? = null
    /**
     * Volatile, so a value written on one thread is seen by sendData when it is called on another.
     */
    @Volatile
    internal var isLaunched = false
    internal var playingDurationMs: Long = 0
    /**
     * Last state reported by subscribePlayState, and playPause chooses between pause and play from
     * it. Starting at Idle means play/pause commands do nothing until a Playing or Paused state
     * arrives.
     */
    private var mPlayState = MediaControl.PlayStateStatus.Idle
    internal var flutterApi: Community.Api? = null

    /**
     * At most one timer is live, because startUpdating cancels any existing one before creating
     * another and stopUpdating cancels it and clears the field.
     */
    private var refreshTimer: Timer? = null
    internal var launchSession: LaunchSession? = null

    /**
     * One shared instance added in connect. It forwards only ready and disconnect events; pairing,
     * capability changes and connection failures are ignored here.
     */
    private val localConnectListener: ConnectableDeviceListener = object : ConnectableDeviceListener {
        override fun onDeviceReady(device: ConnectableDevice?) {
            device?.let { deviceEmitter.onNext(Pair(device.toDTODevice(), null)) }
        }

        override fun onDeviceDisconnected(device: ConnectableDevice?) {
            device?.let { deviceEmitter.onNext(Pair(device.toDTODevice(), DeviceDisconnectedException())) }
        }

        override fun onPairingRequired(device: ConnectableDevice?, service: DeviceService?, pairingType: DeviceService.PairingType?) {}

        override fun onCapabilityUpdated(device: ConnectableDevice?, added: MutableList<String>?, removed: MutableList<String>?) {}

        override fun onConnectionFailed(device: ConnectableDevice?, error: ServiceCommandError?) {}
    }

    /**
     * Returns true only for a DIALService device whose manufacturer contains "samsung" in any
     * case; for example "Samsung Electronics" gives true, while a null manufacturer or another
     * service class gives false.
     */
    internal fun checkSpecialDevice(device: ConnectableDevice): Boolean {
        if (device.getServiceClass() == "DIALService" && device.manufacturer != null) {
            if (device.manufacturer.lowercase().contains("samsung")) return true
        }

        return false
    }

    /**
     * stopUpdating runs as soon as closeMedia is called, not on subscription. The stop command is
     * sent with no listener, so the Observable emits true without waiting for the device, and it
     * does so even when there is no media control.
     */
    fun closeMedia(): Observable<Boolean> {
        stopUpdating()

        return Observable.create { emitter: ObservableEmitter<Boolean> ->
            deviceMediaControl?.stop(null)
            emitter.onNext(true)
            emitter.onComplete()
        }
    }

    fun connect(device: Device): Single<Boolean> {
        Log.d("ChromeCastRepository", "connect begin device: ${device.marshalled}")
        // The device search below uses three rules. An empty listDevice builds a device from the
        // marshalled string. Otherwise the loop has no break, so the last matching entry wins. If
        // nothing matches, the default-constructed ConnectableDevice created first is used.
        return Single.create { emitter: SingleEmitter<Boolean> ->
            Log.d("ChromeCastRepository", "connect listDevice: $listDevice")
            var connectableDevice = ConnectableDevice()
            if (listDevice.size == 0) {
                connectableDevice = ConnectableDevice(device.marshalled)
                Log.d("ChromeCastRepository", "connectableDevice: $connectableDevice")
            } else {
                for (i in listDevice.indices) {
                    val listedDevice = listDevice[i]
                    if (listedDevice.equalWith(device)) {
                        Log.d("ChromeCastRepository", "device found: $listedDevice\nisConnected = ${listedDevice.isConnected}")
                        connectableDevice = listedDevice
                    }
                }
            }

            // A previously connected device is stripped of its listeners and disconnected only
            // when it differs from the requested one, so reconnecting to the same device keeps the
            // link.
            if (connectedDevice != null && !connectedDevice!!.equalWith(device)) {
                for (listener in connectedDevice!!.listeners) connectedDevice?.removeListener(listener)

                connectedDevice!!.disconnect()
            }

            // An already connected device is adopted at once, its services are set up and the
            // Single succeeds synchronously; otherwise the result comes later from
            // ConnectDeviceListener, which holds the emitter.
            if (connectableDevice.isConnected) {
                connectedDevice = connectableDevice
                setUpServices(connectableDevice)
                emitter.onSuccess(true)
            } else {
                // Clearing the old listeners first keeps listeners from earlier connect attempts,
                // and their emitters, from receiving this connection's events.
                for (listener in connectableDevice.listeners) connectableDevice.removeListener(listener)

                connectableDevice.addListener(localConnectListener)
                connectableDevice.addListener(ConnectDeviceListener(this, emitter))

                Log.d("ChromeCastRepository", "start connect: $connectableDevice")
                connectableDevice.connect()
            }
        }
    }

    /**
     * Returns nothing, and does nothing when the device gave no WebAppLauncher capability. The
     * outcome reaches Flutter only through notifyWebAppState and WebAppLaunchListener.
     */
    fun connectBroadcast(url: String) {
        deviceWebAppLauncher?.launchWebApp("YOUR_CAST_APP_ID", object : WebAppSession.LaunchListener {
            override fun onError(error: ServiceCommandError?) {
                Log.e("ChromeCastRepository", "Error connecting to web app | error = $error")
                flutterApi?.notifyWebAppState(Community.WebAppState().apply {
                    launched = false
                    hasError = true
                }) { Log.i("ChromeCastRepository", "received reply notifyWebAppState") }
            }

            override fun onSuccess(webAppSession: WebAppSession?) {
                // On launch success, the session connects through WebAppLaunchListener with
                // the url. A launch error is reported to Flutter as launched false with hasError
                // true.
                webAppSession?.connect(WebAppLaunchListener(this@ChromeCastRepository, webAppSession, url))
            }
        })
    }

    /**
     * Gives true when the given device is the connected one, otherwise false.
     */
    fun disconnect(device: Device): Single<Boolean> {
        // Listeners are removed before host.disconnect, so localConnectListener is no longer
        // attached to forward this disconnect to deviceEmitter; connectedDevice keeps its
        // reference afterwards.
        return Single.create { emitter: SingleEmitter<Boolean> ->
            connectedDevice?.let { host ->
                if (host.equalWith(device)) {
                    for (listener in host.listeners) connectedDevice?.removeListener(listener)

                    stopUpdating()
                    host.disconnect()
                    emitter.onSuccess(true)
                    return@create
                }
            }
            emitter.onSuccess(false)
        }
    }

    fun discover(services: Map<String, String>): Observable<Device> {
        registerDeviceService(services)
        // Each subscription adds its own DiscoveryListener, while service registration happens once
        // per discover call.
        return Observable.create { emitter: ObservableEmitter<Device> ->
            DiscoveryManager.getInstance()
                .addListener(DiscoveryListener(this, emitter).also { listener ->
                    emitter.setCancellable { DiscoveryManager.getInstance().removeListener(listener) }
                }
            )

            // start runs on every subscription. Disposing a subscription removes only its own
            // listener, and discovery keeps running until stopDiscover or onDestroy.
            DiscoveryManager.getInstance().start()
        }
    }

    /**
     * A device error becomes ChannelOpenException through onError. With no MediaPlayer capability
     * the Observable never emits or completes.
     */
    fun displayImage(url: String, mimeType: String): Observable<Boolean> {
        return Observable.create { emitter: ObservableEmitter<Boolean> ->
            val mediaInfo = MediaInfo.Builder(url, mimeType).build()
            deviceMediaPlayer?.displayImage(mediaInfo, object : MediaPlayer.LaunchListener {
                override fun onError(error: ServiceCommandError?) {
                    Log.e("ChromeCastRepository", "playMedia error: ${error?.message}")
                    emitter.onError(ChannelOpenException())
                }
                override fun onSuccess(mediaLaunchObject: MediaPlayer.MediaLaunchObject?) {
                    emitter.onNext(true)
                    emitter.onComplete()
                }
            })
        }
    }

    fun initContext(context: Context) {
        if (!wasInitialized) {
            // Passes the application context, so the DiscoveryManager singleton keeps the
            // application-wide context rather than the one handed in.
            DiscoveryManager.init(context.applicationContext)
            wasInitialized = true
        }
    }

    /**
     * Key hold and release go over HTTP rather than KeyControl, using the keydown and keyup paths
     * with the key name that getChromeCastKey maps from the command.
     */
    fun keyHold(command: Command) {
        sendHttp("keydown", getChromeCastKey(command))
    }

    fun keyRelease(command: Command) {
        sendHttp("keyup", getChromeCastKey(command))
    }

    fun listChannel(): Observable<List<Any>> {
        Log.d("ChromeCastRepository", "listChannel : listDevice $listDevice")
        // AppListListener receives the emitter and this repository and produces the channel list.
        // With no Launcher capability nothing is ever emitted.
        return Observable.create { emitter: ObservableEmitter<List<Any>> ->
            Log.d("ChromeCastRepository", "launcher = $deviceLauncher")
            deviceLauncher?.getAppList(AppListListener(emitter, this))
        }
    }

    /**
     * Stops position polling and discovery but leaves the connected device connected.
     */
    fun onDestroy() {
        stopUpdating()
        DiscoveryManager.getInstance().stop()
    }

    /**
     * The default "google.com" applies only when the argument is omitted; an explicit null is
     * passed on to launchBrowser. openBrowser and the open methods below share one pattern: an
     * error becomes ChannelOpenException, and success emits a single true and then completes.
     */
    fun openBrowser(url: String? = "google.com"): Observable<Boolean> {
        return Observable.create { emitter: ObservableEmitter<Boolean> ->
            deviceLauncher?.launchBrowser(url, object : Launcher.AppLaunchListener {
                override fun onError(error: ServiceCommandError?) {
                    Log.e("ChromeCastRepository", "openBrowser error: ${error?.message}")
                    emitter.onError(ChannelOpenException())
                }
                override fun onSuccess(launchSession: LaunchSession?) {
                    emitter.onNext(true)
                    emitter.onComplete()
                }
            })
        }
    }

    fun openChannel(channelID: String): Observable<Boolean> {
        return Observable.create { emitter: ObservableEmitter<Boolean> ->
            deviceLauncher?.launchApp(channelID, object : Launcher.AppLaunchListener {
                override fun onError(error: ServiceCommandError?) {
                    Log.e("ChromeCastRepository", "openChannel error: ${error?.message}")
                    emitter.onError(ChannelOpenException())
                }
                override fun onSuccess(launchSession: LaunchSession?) {
                    emitter.onNext(true)
                    emitter.onComplete()
                }
            })
        }
    }

    /**
     * Omitting contentID sends an empty string, and the same default applies to openNetflix and
     * openYoutube.
     */
    fun openHulu(contentID: String? = ""): Observable<Boolean> {
        return Observable.create { emitter: ObservableEmitter<Boolean> ->
            deviceLauncher?.launchHulu(contentID, object : Launcher.AppLaunchListener {
                override fun onError(error: ServiceCommandError?) {
                    Log.e("ChromeCastRepository", "openHulu error: ${error?.message}")
                    emitter.onError(ChannelOpenException())
                }
                override fun onSuccess(launchSession: LaunchSession?) {
                    emitter.onNext(true)
                    emitter.onComplete()
                }
            })
        }
    }

    fun openNetflix(contentID: String? = ""): Observable<Boolean> {
        return Observable.create { emitter: ObservableEmitter<Boolean> ->
            deviceLauncher?.launchNetflix(contentID, object : Launcher.AppLaunchListener {
                override fun onError(error: ServiceCommandError?) {
                    Log.e("ChromeCastRepository", "openNetflix error: ${error?.message}")
                    emitter.onError(ChannelOpenException())
                }
                override fun onSuccess(launchSession: LaunchSession?) {
                    emitter.onNext(true)
                    emitter.onComplete()
                }
            })
        }
    }

    fun openYoutube(contentID: String? = "", beginTime: Float = 0f): Observable<Boolean> {
        return Observable.create { emitter: ObservableEmitter<Boolean> ->
            deviceLauncher?.launchYouTube(contentID , beginTime , object : Launcher.AppLaunchListener {
                override fun onError(error: ServiceCommandError?) {
                    Log.e("ChromeCastRepository", "openYoutube error: ${error?.message}")
                    emitter.onError(ChannelOpenException())
                }
                override fun onSuccess(launchSession: LaunchSession?) {
                    emitter.onNext(true)
                    emitter.onComplete()
                }
            })
        }
    }

    fun pair(device: Device): Observable<Boolean> {
        return Observable.create { emitter: ObservableEmitter<Boolean> ->}
    }

    /**
     * Synchronous form of closeMedia, used inside playMedia's subscription where no extra
     * Observable is wanted.
     */
    private fun performCloseMedia() {
        stopUpdating()

        deviceMediaControl?.stop(null)
    }

    fun playMedia(url: String, mimeType: String, title: String, description: String, icon: String, loop: Boolean, inPlaylist: Boolean? = false): Observable<Boolean> {
        // Stop any position update timer that may still be running
        stopUpdating()

        return Observable.create { emitter: ObservableEmitter<Boolean> ->
            if (inPlaylist != true) {
                performCloseMedia()
                Thread.sleep(500) // half a second
            }

            val mediaInfo = MediaInfo.Builder(url, mimeType)
                .setTitle(title)
                .setDescription(description)
                .setIcon(icon)
                .build()
            // PlayMediaLaunchListener receives the mime type, this repository and the emitter, and
            // it settles the Observable.
            deviceMediaPlayer?.playMedia(mediaInfo, loop, PlayMediaLaunchListener(mimeType, this, emitter))
        }
    }

    /**
     * Toggles only from Playing to pause and from Paused to play; Buffering, Idle, Finished and
     * any other state leave playback unchanged.
     */
    private fun playPause() {
        if (mPlayState == MediaControl.PlayStateStatus.Playing)
            deviceMediaControl?.pause(null)
        else if (mPlayState == MediaControl.PlayStateStatus.Paused)
            deviceMediaControl?.play(null)
    }

    /**
     * PLAY and PAUSE both toggle rather than force a state, so PLAY while Playing pauses. Any
     * command not listed falls back to an HTTP keypress using command.cmd.
     */
    fun postCommand(command: Command) {
        io.flutter.Log.d("ChromeCastRepository", "postCommand: $command")
        when (command) {
            Command.LEFT -> deviceKeyControl?.left(null)
            Command.RIGHT -> deviceKeyControl?.right(null)
            Command.UP -> deviceKeyControl?.up(null)
            Command.DOWN -> deviceKeyControl?.down(null)
            Command.OK -> deviceKeyControl?.ok(null)
            Command.BACK -> deviceKeyControl?.back(null)
            Command.HOME -> deviceKeyControl?.home(null)
            Command.PLAY_PAUSE, Command.PLAY, Command.PAUSE -> playPause()
            Command.STOP -> deviceMediaControl?.stop(null)
            Command.SEEK_BACKWARD -> deviceMediaControl?.rewind(null)
            Command.SEEK_FORWARD -> deviceMediaControl?.fastForward(null)
            else -> sendHttp("keypress", command.cmd)
        }
    }

    /**
     * Sets pairing level ON on every call. An empty map registers Cast only. Otherwise each key is
     * a class name under com.connectsdk.service and its value a class under
     * com.connectsdk.discovery.provider; for example "DIALService" to "SSDPDiscoveryProvider"
     * loads com.connectsdk.service.DIALService. An unknown name makes Class.forName throw
     * ClassNotFoundException out of discover.
     */
    private fun registerDeviceService(services: Map<String, String>) {
        DiscoveryManager.getInstance().setPairingLevel(DiscoveryManager.PairingLevel.ON)
        if (services.isEmpty()) {
            DiscoveryManager.getInstance().registerDeviceService(
                Class.forName("com.connectsdk.service.CastService") as Class<DeviceService>,
                Class.forName("com.connectsdk.discovery.provider.CastDiscoveryProvider") as Class<DiscoveryProvider>
            )
        } else {
            for ((serviceClass, providerClass) in services.entries) {
                DiscoveryManager.getInstance().registerDeviceService(
                    Class.forName("com.connectsdk.service.$serviceClass") as Class<DeviceService>,
                    Class.forName("com.connectsdk.discovery.provider.$providerClass") as Class<DiscoveryProvider>
                )
            }
        }
    }

    /**
     * Reads every capability from the device, asks once for the current volume and subscribes to
     * play state; connect calls it before the other methods can act.
     */
    internal fun setUpServices(device: ConnectableDevice) {
        deviceKeyControl = device.getCapability(KeyControl::class.java)

        deviceVolumeControl = device.getCapability(VolumeControl::class.java)
        deviceVolumeControl?.getVolume(object : VolumeControl.VolumeListener {
            override fun onError(error: ServiceCommandError?) { }

            override fun onSuccess(volume: Float?) {
                if (volume != null) {
                    // The volume is posted to the main looper because Flutter platform channel
                    // messages have to be sent from the platform's main thread.
                    val mainHandler = Handler(Looper.getMainLooper())
                    mainHandler.post(Runnable {
                        val volumeInfo = Community.VolumeInfo().apply {
                            this.volume = volume.toDouble()
                        }
                        flutterApi?.notifyVolumeState(volumeInfo) { Log.i("ChromeCastRepository", "received reply notifyVolumeState") }
                    })
                }
            }
        })

        deviceLauncher = device.getCapability(Launcher::class.java)
        deviceMediaControl = device.getCapability(MediaControl::class.java)
        deviceMediaPlayer = device.getCapability(MediaPlayer::class.java)
        deviceTextInputControl = device.getCapability(TextInputControl::class.java)
        deviceWebAppLauncher = device.getCapability(WebAppLauncher::class.java)

        // Each state report updates mPlayState and tells Flutter isPlaying (true for Playing or
        // Buffering) and isFinish (true only for Finished).
        deviceMediaControl?.subscribePlayState(object : MediaControl.PlayStateListener {
            override fun onError(error: ServiceCommandError?) {
                Log.e("ChromeCastRepository", "playMedia PlayStateListener error: ${error?.message}")
            }
            override fun onSuccess(state: MediaControl.PlayStateStatus?) {
                Log.d("ChromeCastRepository", "playMedia PlayStateListener success: $state")
                state?.let {
                    mPlayState = state
                    val stateInfo = Community.StateInfo().apply {
                        isPlaying = state == MediaControl.PlayStateStatus.Playing || state == MediaControl.PlayStateStatus.Buffering
                        isFinish = state == MediaControl.PlayStateStatus.Finished
                    }
                    flutterApi?.notifyMediaPlayState(stateInfo) { Log.i("ChromeCastRepository", "received reply notifyMediaPlayState") }

                    // Playing restarts polling and fetches the duration when the device supports
                    // it. Finished stops polling and sends -1 for both the position and the total.
                    // Every other state, including Buffering and Paused, only stops polling.
                    when (state) {
                        MediaControl.PlayStateStatus.Playing -> {
                            startUpdating()

                            if (deviceMediaControl != null &&
                                connectedDevice != null && connectedDevice!!.hasCapability(MediaControl.Duration)) {
                                deviceMediaControl?.getDuration(SetUpServicesDurationListener(this@ChromeCastRepository))
                            }
                        }
                        MediaControl.PlayStateStatus.Finished -> {
                            stopUpdating()

                            val seekingInfo = Community.SeekingInfo().apply {
                                totalMilliSeconds = -1
                                position = -1
                            }
                            flutterApi?.notifyMediaSeeking(seekingInfo) { Log.i("ChromeCastRepository", "received reply notifyMediaSeeking") }
                        }
                        else -> stopUpdating()
                    }
                }
            }
        })
    }

    /**
     * Runs on the Timer's own thread and requests the position once per tick; the Position
     * capability is checked each tick, so ticks without it simply skip the request.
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

                if (deviceMediaControl != null && connectedDevice != null &&
                    connectedDevice!!.hasCapability(MediaControl.Position)) {
                    deviceMediaControl?.getPosition(StartUpdatingPositionListener(this@ChromeCastRepository))
                }
            }
        }, 0, REFRESH_INTERVAL_MS.toLong())
    }

    /**
     * Does nothing when no timer exists, so callers invoke it without checking first.
     */
    private fun stopUpdating() {
        if (refreshTimer == null)
            return

        refreshTimer!!.cancel()
        refreshTimer = null
    }

    fun seek(position: Long) {
        deviceMediaControl?.seek(position, SeekResponseListener())
    }

    /**
     * Data is dropped silently unless a web app session exists and isLaunched is true;
     * WebAppLaunchListener receives this repository when the session connects.
     */
    fun sendData(data: String) {
        if (isLaunched) deviceWebAppSession?.sendMessage(data, SendDataResponseListener())
    }

    fun sendHttp(action: String, command: String) {
        // run in a background thread
        GlobalScope.launch {
            // With no device connected, or the TV unreachable, the failure is only logged.
            try {
                val url = URL("http://${connectedDevice?.ipAddress}:${connectedDevice?.getPort()}/$action/$command")
                with(url.openConnection() as HttpURLConnection) {
                    try {
                        setRequestMethod("POST")
                        setRequestProperty("Content-Type", "application/json; utf-8")

                        // Reading responseCode is what actually sends the request, because the
                        // calls above only configure the connection; without this read no POST
                        // goes out.
                        io.flutter.Log.d("ChromeCastRepository", "sendHTTP: responseCode: $responseCode")
                    } finally {
                        // disconnect in finally releases the connection even when reading the
                        // response throws.
                        disconnect()
                    }
                }
            } catch (e: IOException) {
                Log.e("ChromeCastRepository", "sendHTTP error: ${e.message}")
            }
        }
    }

    /**
     * A null text is sent as an empty string rather than skipped.
     */
    fun sendText(text: String?) {
        if (text == null) {
            deviceTextInputControl?.sendText("")
        } else {
            deviceTextInputControl?.sendText(text)
        }
    }

    /**
     * Until this is called, every notify call to Flutter is skipped through ?.
     */
    fun setFlutterApi(flutterApi: Community.Api) {
        this.flutterApi = flutterApi
    }

    fun setVolume(volume: Float) {
        // The value is passed on unchanged, and SetVolumeResponseListener handles the reply.
        deviceVolumeControl?.setVolume(volume, SetVolumeResponseListener())
    }

    /**
     * Clears the flag and the session even when none existed, so sendData stops sending at once.
     */
    fun stopBroadcast() {
        deviceWebAppSession?.disconnectFromWebApp()

        isLaunched = false
        deviceWebAppSession = null
    }

    fun stopDiscover() {
        // Stops discovery but leaves the registered listeners in place; they are removed only when
        // their subscriptions are disposed.
        DiscoveryManager.getInstance().stop()
    }
}
