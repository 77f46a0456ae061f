/*
 * Drives a Fire TV for the Flutter side over two channels: Connect SDK, for discovery, device
 * events, media playback and play state, and an ADB shell link (DeviceConnection to port 5555) for
 * key events, text input, listing installed apps and launching them. initContext must run first,
 * because it sets the context and initializes DiscoveryManager. The expected order is then
 * discover, which fills listDevice; sendAdbConnect, which chooses connectingDevice and opens ADB;
 * and connect, which connects that same device through Connect SDK and caches its capabilities in
 * setUpServices. Shell output arrives in receivedData, is held per connection in consoleMap and
 * handed to the debouncer before it is parsed into package lists for listChannel subscribers.
 * playStateListener reports play state to flutterApi and starts or stops a one-second
 * position-polling timer; commandBuffer, currentCommandType and the stored emitters are state that
 * all these paths share.
 */
package co.garrebex.fluttv.service.firetv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import co.garrebex.fluttv.error.ConnectFailedException
import co.garrebex.fluttv.error.DeviceDisconnectedException
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.AnalyticEvent
import co.garrebex.fluttv.service.Command
import co.garrebex.fluttv.service.Device
import co.garrebex.fluttv.service.DeviceType
import co.garrebex.fluttv.service.getPort
import co.garrebex.fluttv.service.getServiceClass
import co.garrebex.fluttv.service.toDTODevice
import co.garrebex.fluttv.service.firetv.console.ConsoleBuffer
import co.garrebex.fluttv.service.firetv.debound.Debouncer
import co.garrebex.fluttv.service.firetv.devconn.DeviceConnection
import co.garrebex.fluttv.service.firetv.devconn.DeviceConnectionListener
import com.tananaev.adblib.AdbCrypto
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
import java.net.URLEncoder
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * deviceEmitter receives Connect SDK ready and disconnect events as (device, error) pairs.
 * listDevice is cleared at the start of each discover call and searched by sendAdbConnect.
 * Implementing DeviceConnectionListener routes the ADB connection's callbacks into this class.
 */
class FireTVRepository(
    val deviceEmitter: ObservableEmitter<Pair<Device, Throwable?>>,
    internal val listDevice: MutableList<ConnectableDevice>
) : DeviceConnectionListener {
    /**
     * The single live ADB link; sendAdbConnect closes it and replaces it. Each sender uses a safe
     * call, so commands queued while it is null go nowhere.
     */
    var connection: DeviceConnection? = null
    /**
     * Assigned only by initContext; loadAdbCrypto reads it, so an ADB connection started before
     * initContext fails with UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    /**
     * Chosen by sendAdbConnect and picked up by connect; notifyConnectionFailed also uses it to
     * describe the failing device to Dart.
     */
    private var connectingDevice: ConnectableDevice? = null
    /**
     * Set by connect when connectingDevice is already connected; disconnect tears the link down
     * but leaves this reference in place.
     */
    internal var connectedDevice: ConnectableDevice? = null
    /**
     * Makes initContext idempotent, so DiscoveryManager.init and the key check run once per
     * repository.
     */
    private var wasInitialized = false
    /**
     * Capability handles filled by setUpServices from the connected device; every use below goes
     * through a safe call or a null check.
     */
    private var deviceTVControl: TVControl? = null
    private var devicePowerControl: PowerControl? = null
    private var deviceKeyControl: KeyControl? = null
    private var deviceVolumeControl: VolumeControl? = null
    private var deviceLauncher: Launcher? = null
    internal var deviceMediaControl: MediaControl? = null
    private var deviceMediaPlayer: MediaPlayer? = null
    private var deviceTextInputControl: TextInputControl? = null
    private var deviceWebAppLauncher: WebAppLauncher? = null
    private var deviceWebAppSession: WebAppSession? = null
    @Volatile
    private var isLaunched: Boolean = false
    /**
     * registerDeviceService registers discovery services only while this is null, so registration
     * happens once and later discover calls only update the type.
     */
    private var currentDeviceType: DeviceType? = null
    internal var launchSession: LaunchSession? = null
    /**
     * Set by getDeviceToConnect, or from the device itself when there are no discovery results.
     * It is the address that sendAdbConnect dials.
     */
    private var currentConnectedIP: String = ""
    /**
     * Shared scratch for shell lines: every sender appends one newline-terminated command, queues
     * it, then resets the length to 0 so the next command starts empty.
     */
    private val commandBuffer = StringBuilder()
    /**
     * Capacity given to each ConsoleBuffer created in notifyConnectionEstablished.
     */
    private val TERM_LENGTH = 64000
    /**
     * Used twice: as the debounce interval for parsing shell output and as the period of the
     * position-polling timer.
     */
    private val REFRESH_INTERVAL_MS = 1000
    /**
     * Holds the sendAdbConnect subscriber. notifyConnectionEstablished completes it and
     * notifyConnectionFailed errors it; the stream never emits a value.
     */
    private var adbConnectEmitter: ObservableEmitter<Boolean>? = null
    internal var flutterApi: Community.Api? = null
    /**
     * Emitter of the latest listChannel subscription; each new subscription overwrites it, so only
     * the newest subscriber gets package lists.
     */
    private var channelsEmitter: ObservableEmitter<List<Any>>? = null
    /**
     * Tells receivedData whether the screen currently holds package-list output (LISTAPP) or
     * output from another command (NONE).
     */
    private var currentCommandType: CommandType = CommandType.NONE
    /**
     * One ConsoleBuffer per ADB connection. It is added when the connection is established,
     * removed when its stream closes or fails, and cleared by disconnect.
     */
    private val consoleMap = HashMap<DeviceConnection, ConsoleBuffer>()
    private val debouncer = Debouncer()
    /**
     * Last state reported by playStateListener. playPause reads it, so PLAY_PAUSE does nothing
     * until the device has reported Playing or Paused.
     */
    private var mPlayState: MediaControl.PlayStateStatus = MediaControl.PlayStateStatus.Idle
    /**
     * -1 means the duration is unknown; durationListener overwrites it once the device answers.
     */
    internal var totalMilliSeconds: Long = -1L
    private var isPlaying = true
    private var refreshTimer: Timer? = null
    private lateinit var appID: String

    /**
     * Turns Connect SDK device events into Device DTOs on deviceEmitter. A disconnect travels with
     * a DeviceDisconnectedException, null devices are skipped, and the remaining callbacks are
     * ignored.
     */
    private val localConnectListener = object : ConnectableDeviceListener {
        override fun onDeviceReady(device: ConnectableDevice?) {
            if (device != null) {
                val dto = Device(
                    device.id,
                    device.friendlyName,
                    DeviceType.FIRETV,
                    device.ipAddress,
                     device.getPort(),
                    device.modelNumber ?: "",
                    device.modelName ?: "",
                    device.toJSONObject()
                )
                deviceEmitter.onNext(Pair(dto, null))
            }
        }

        override fun onDeviceDisconnected(device: ConnectableDevice?) {

            if (device != null) {
                val dto = Device(
                    device.id,
                    device.friendlyName,
                    DeviceType.FIRETV,
                    device.ipAddress,
                    device.getPort(),
                    device.modelNumber ?: "",
                    device.modelName ?: "",
                    device.toJSONObject()

                )
                val error = DeviceDisconnectedException()
                deviceEmitter.onNext(Pair(dto, error))
            }

        }

        override fun onConnectionFailed(device: ConnectableDevice?, error: ServiceCommandError?) {
        }

        override fun onPairingRequired(
            device: ConnectableDevice?,
            service: DeviceService?,
            pairingType: DeviceService.PairingType?
        ) {
        }

        override fun onCapabilityUpdated(
            device: ConnectableDevice?,
            added: MutableList<String>?,
            removed: MutableList<String>?
        ) {
        }
    }


    /**
     * Subscribed in setUpServices; each reported state is forwarded to Dart first, then controls
     * the position-polling timer.
     */
    private val playStateListener = object : MediaControl.PlayStateListener {
        override fun onError(error: ServiceCommandError?) {
            Log.e("FireTVRepository", "playMedia PlayStateListener error: ${error?.message}")
        }

        override fun onSuccess(playState: MediaControl.PlayStateStatus?) {
            Log.d("FireTVRepository", "playMedia PlayStateListener success: $playState")
            if (playState == null) return
            mPlayState = playState
            val stateInfo = Community.StateInfo()
            // Dart sees Buffering as playing, yet the else branch below stops polling for it. Only
            // Playing starts the timer.
            stateInfo.isPlaying = (playState == MediaControl.PlayStateStatus.Playing ||
                    playState == MediaControl.PlayStateStatus.Buffering)
            stateInfo.isFinish = (playState == MediaControl.PlayStateStatus.Finished)
            flutterApi?.notifyMediaPlayState(stateInfo) {
                Log.i("FireTVRepository","received reply notifyMediaPlayState isFinish = ${stateInfo.isFinish}")
            }
            when (playState) {
                MediaControl.PlayStateStatus.Playing -> {
                    // startUpdating cancels any running timer first, so repeated Playing reports
                    // leave a single timer.
                    startUpdating()
                    if (deviceMediaControl != null && connectedDevice != null) {
                        // The duration is requested on each Playing report, and only when the
                        // device advertises the Duration capability.
                        if (connectedDevice!!.hasCapability(MediaControl.Duration)) {
                            deviceMediaControl!!.getDuration(durationListener)
                        }
                    }
                }

                MediaControl.PlayStateStatus.Finished -> {
                    stopUpdating()
                    val seekInfo = Community.SeekingInfo()
                    seekInfo.totalMilliSeconds = -1L
                    seekInfo.position = -1L
                    // -1/-1, the values used for "no position and no duration", are reported one
                    // second later on the main thread, without blocking the callback thread.
                    Handler(Looper.getMainLooper()).postDelayed({
                        flutterApi?.notifyMediaSeeking(seekInfo) {
                            Log.i("FireTVRepository",
                                "received reply notifyMediaSeeking")
                        }
                    }, 1000L)

                }

                else -> stopUpdating()
            }

        }
    }

    /**
     * Stores the device's reported duration in totalMilliSeconds; a null answer keeps the previous
     * value, and errors are only logged.
     */
    private val durationListener = object : MediaControl.DurationListener {
        override fun onError(error: ServiceCommandError?) {
            Log.e("FireTVRepository", "playMedia DurationListener error: ${error?.message}")
        }

        override fun onSuccess(duration: Long?) {
            Log.d("FireTVRepository", "playMedia DurationListener success: $totalMilliSeconds")
            if (duration == null) return
            totalMilliSeconds = duration
        }
    }

    /**
     * True only for DIALService devices whose manufacturer, lowercased with Locale.ROOT, contains
     * one of four names. For example, "Amazon.com Services" becomes "amazon.com services", which
     * contains "amazon", so the result is true. A null manufacturer gives false.
     */
    private fun checkSpecialDevice(device: ConnectableDevice): Boolean {
        if (device.getServiceClass() == "DIALService") {
            if (device.manufacturer != null) {
                val manufacturer = device.manufacturer.lowercase(Locale.ROOT)
                return (
                        manufacturer.contains("vizio") || manufacturer.contains("google") ||
                                manufacturer.contains("amazon") || manufacturer.contains("samsung"))
            }
        }
        return false
    }

    /**
     * Without a launch session there is nothing to close, so the ADB HOME key event is sent and
     * true is emitted at once. Otherwise CloseMediaListener receives the session's close result
     * together with the emitter.
     */
    fun closeMedia(): Observable<Boolean> {
        return Observable.create {
            if (launchSession == null) {
                postCommand(Command.HOME)
                it.onNext(true)
                it.onComplete()
                return@create
            }
            launchSession!!.close(CloseMediaListener(this, it))
        }
    }

    /**
     * Reuses the device that sendAdbConnect stored in connectingDevice; the Single succeeds
     * immediately if it is already connected, otherwise ConnectListener completes it.
     */
    fun connect(device: Device): Single<Boolean> {
        Log.d("FireTVRepository", "connect begin device: ${device.marshalled}")
        return Single.create {
            Log.d("FireTVRepository","connect listDevice: ${listDevice}")
            if (connectedDevice != null) {
                // A previous device at a different address is detached and disconnected first, so
                // its callbacks stop reaching the emitters; a device at the same address is kept.
                if (connectedDevice!!.ipAddress != device.address) {
                    connectedDevice!!.listeners.forEach(connectedDevice!!::removeListener)
                    connectedDevice!!.disconnect()
                }
            }
            connectingDevice?.let { connecting ->
                if (connecting.isConnected) {
                    // An already-connected device is adopted as-is: its capabilities are cached
                    // and play-state events start flowing right away.
                    connectedDevice = connecting
                    setUpServices(connecting)
                    it.onSuccess(true)
                    return@create
                }
                // Stale listeners from earlier attempts are dropped before the two fresh ones are
                // added, so only this Single's ConnectListener answers this attempt.
                connecting.listeners.forEach(connecting::removeListener)
                connecting.addListener(localConnectListener)
                connecting.addListener(ConnectListener(this, it))
                connecting.connect()
                Log.d("FireTVRepository", "start connect: $connectedDevice")
            }
        }

    }


    /**
     * Unlike the DTOs in localConnectListener, this uses the ten-field Device form, with a fixed
     * port "8060" plus the manufacturer and service class.
     */
    internal fun deviceConverter(device: ConnectableDevice): Device {
        return Device(
            device.id,
            device.friendlyName,
            DeviceType.FIRETV,
            device.ipAddress,
            "8060",
            device.manufacturer ?: "",
            device.getServiceClass(),
            device.modelNumber ?: "",
            device.modelName ?: "",
            device.toJSONObject()
        )
    }

    /**
     * Gives true when a device is connected, else false. connectedDevice itself stays set
     * afterwards.
     */
    fun disconnect(device: Device): Single<Boolean> {
        return Single.create {
            connectedDevice?.let { connected ->
                connected.listeners.forEach(connected::removeListener)
                // With the buffers gone, receivedData drops all further output until
                // notifyConnectionEstablished registers a new buffer.
                consoleMap.clear()
                connected.disconnect()
                connection?.close()
                stopUpdating()
                it.onSuccess(true)
            } ?: it.onSuccess(false)
        }
    }

    /**
     * Registration happens before the Observable is subscribed, and so does clearing listDevice;
     * the device list is emptied even if nobody subscribes.
     */
    fun discover(device: DeviceType, services: Map<String, String>): Observable<Device> {
        registerDeviceService(device, services)
        // Clearing the list means listDevice holds only devices found by this discovery run. Each
        // subscription adds a discovery listener until it is disposed.
        listDevice.clear()
        return Observable.create {
            // One discovery listener per subscription; setCancellable removes it on dispose, and
            // start is called only after the listener is attached.
            val listener = DiscoverListener(this, it)
            DiscoveryManager.getInstance().addListener(listener)
            it.setCancellable { DiscoveryManager.getInstance().removeListener(listener) }
            DiscoveryManager.getInstance().start()
        }
    }

    /**
     * Two passes over devices with a matching friendly name. The first sets currentConnectedIP
     * from any entry that is not a FireTVService, with the last match winning. The second returns
     * the first FireTVService entry. For example, with a DIAL entry at address A and a
     * FireTVService entry, both named "Den", ADB dials A and the FireTVService device is returned.
     */
    private fun getDeviceToConnect(device: Device): ConnectableDevice {
        listDevice.forEach {
            if (it.friendlyName == device.name ) {
                if(it.getServiceClass() != "FireTVService"){
                    currentConnectedIP = it.ipAddress
                    Log.d("FireTVRepository", "connect IP: ${it.getServiceClass()}/$currentConnectedIP" )
                }
            }
        }
        listDevice.forEach {
            if (it.friendlyName == device.name ) {
                if(it.getServiceClass() == "FireTVService"){
                    Log.d("FireTVRepository", it.friendlyName.toString())
                    return it
                }
            }
        }
        // Reached when no FireTVService entry matches. The caller then gets an empty
        // ConnectableDevice, and currentConnectedIP keeps whatever value it already had.
        return ConnectableDevice()
    }

    /**
     * Builds a form-encoded query string with UTF-8 URLEncoder: [("q","a b"),("t","x&y")] gives
     * "q=a+b&t=x%26y". An empty list gives "".
     */
    private fun getQuery(params: List<NameValuePair>): String {
        val result = StringBuilder()
        var first = true
        for (pair in params) {
            if (first) first = false
            else result.append("&")
            result.append(URLEncoder.encode(pair.name, "UTF-8"))
            result.append("=")
            result.append(URLEncoder.encode(pair.value, "UTF-8"))
        }
        return result.toString()
    }

    fun initContext(context: Context) {
        if (wasInitialized) return
        // When no stored ADB key pair exists, a new one is written on a separate thread;
        // initContext does not wait for that write.
        val crypto = AdbUtils.readCryptoConfig(context.filesDir)
        if (crypto == null) {
            Thread {
                AdbUtils.writeNewCryptoConfig(context.filesDir)
            }.start()
        }
        this.context = context
        // DiscoveryManager is initialized with the application context rather than the passed
        // context.
        DiscoveryManager.init(context.applicationContext)
        wasInitialized = true
    }

    /**
     * Subscribing only stores the emitter. Values come later from receivedData when LISTAPP output
     * is parsed, and this code never completes the stream.
     */
    fun listChannel(): Observable<List<Any>> {
        Log.d("FireTVRepository", "listChannel : listDevice $listDevice")
        return Observable.create { emitter ->
            channelsEmitter = emitter
        }
    }

    /**
     * Reads the key pair from filesDir on every connection attempt; it needs context set by
     * initContext.
     */
    override fun loadAdbCrypto(connection: DeviceConnection?): AdbCrypto? {
        return AdbUtils.readCryptoConfig(context.filesDir)
    }

    override fun notifyConnectionEstablished(connection: DeviceConnection?) {
        // The buffer must exist before output arrives, since receivedData ignores connections
        // missing from consoleMap.
        connection?.let { consoleMap[it] = ConsoleBuffer(TERM_LENGTH) }

        if (!connection!!.isClosed) {
            // Completing here ends the sendAdbConnect stream successfully. The app-list command is
            // then queued automatically, flagged LISTAPP so its output is parsed into packages.
            adbConnectEmitter?.onComplete()
            currentCommandType = CommandType.LISTAPP
            // pm list packages -3 lists third-party packages only, and -f adds each package's APK
            // path, giving lines such as package:/data/app/…/base.apk=name.
            commandBuffer.append("pm list packages -3 -f")
            commandBuffer.append("\n")
            this.connection?.queueCommand(commandBuffer.toString())
            commandBuffer.setLength(0)
        }
    }

    /**
     * Reports the failure to Dart as a CONNECTION_FAIL ConnectionError, with the exception message
     * and the device being connected when known.
     */
    override fun notifyConnectionFailed(connection: DeviceConnection?, ex: Exception?) {
        val error = Community.ConnectionError()
        error.category = AnalyticEvent.CONNECTION_FAIL
        ex?.let {
            error.cause = ex.message
            Log.e("FireTVRepository", "notifyConnectionFailed ${ex.message}")
        }
        connectingDevice?.let {
            error.device = it.toDTODevice().toCommunityDevice()
            error.serviceType = it.getServiceClass()
        }
        // Calls on flutterApi go through a Flutter platform channel and are posted to the main
        // thread, since ADB callbacks arrive on another thread.
        Handler(Looper.getMainLooper()).post {
            flutterApi?.notifyConnectionError(error) {
                Log.i("FireTVRepository","received reply notifyConnectionError")
            }
        }
        // Failing the sendAdbConnect stream lets FluttvPlugin.connect tell Dart notifyConnectionFailed.
        adbConnectEmitter?.tryOnError(ex ?: ConnectFailedException())
    }

    override fun notifyStreamClosed(connection: DeviceConnection?) {
        // Removing the buffer makes receivedData drop any later data for this connection.
        consoleMap.remove(connection)
    }

    override fun notifyStreamFailed(connection: DeviceConnection?, ex: Exception?) {
        consoleMap.remove(connection)
    }

    fun onDestroy() {
        stopUpdating()
        DiscoveryManager.getInstance().stop()
    }

    /**
     * Launches an app by package name through monkey, sending one LAUNCHER-category event. It
     * emits true once the command is queued, without waiting for the device, and never completes.
     */
    fun openChannel(channelID: String): Observable<Boolean> {
        return Observable.create {
            // NONE keeps the launch output from being parsed as a package list.
            currentCommandType = CommandType.NONE
            // Quote the package name for the remote shell
            val quotedID = channelID.replace("'", "'\\''")
            commandBuffer.append("monkey -p '$quotedID' -c android.intent.category.LAUNCHER 1")
            commandBuffer.append("\n")
            connection?.queueCommand(commandBuffer.toString())
            commandBuffer.setLength(0)
            it.onNext(true)
        }
    }

    fun playMedia(
        url: String,
        mimeType: String,
        title: String,
        description: String,
        icon: String,
        loop: Boolean,
        inPlaylist: Boolean? = false
    ): Observable<Boolean> {
        // Runs when playMedia is called, before any subscription, so polling stops even if the
        // Observable is never subscribed.
        stopUpdating()
        return Observable.create {
            // A null inPlaylist counts as false. Outside a playlist, the current session is closed
            // and the subscribing thread sleeps 500 ms before the new media starts.
            if (inPlaylist == null || !inPlaylist) {
                performCloseMedia()
                Thread.sleep(500)
            }

            Log.e("FireTVRepository", "playMedia start")
            // PlayMediaListener gets the MIME type, this repository and the emitter, and reports
            // the playback result.
            deviceMediaPlayer?.playMedia(
                MediaInfo.Builder(url, mimeType)
                    .setTitle(title)
                    .setDescription(description)
                    .setIcon(icon).build(),
                loop,
                PlayMediaListener(mimeType, this, it))
        }
    }

    /**
     * Values passed to sendAdbCommand are Android KeyEvent codes, for example 3 HOME, 19–22 D-pad
     * up/down/left/right, 66 ENTER, 4 BACK, 67 DEL, 87/88 media next/previous. PLAY_PAUSE goes
     * through Connect SDK media control instead of ADB.
     */
    fun postCommand(command: Command) {
        Log.i("FireTVCastRepository", "postCommand ${command.cmd}")
        when (command) {
            Command.PLAY_PAUSE -> {
                playPause()
                return
            }
            Command.HOME -> sendAdbCommand("3")
            Command.LEFT -> sendAdbCommand("21")
            Command.RIGHT -> sendAdbCommand("22")
            Command.UP -> sendAdbCommand("19")
            Command.DOWN ->  sendAdbCommand("20")
            Command.ENTER -> sendAdbCommand("66")
            Command.BACK ->  sendAdbCommand("4")
            Command.KEY_MENU -> sendAdbCommand("1")
            Command.SEEK_BACKWARD -> sendAdbCommand("88")
            Command.SEEK_FORWARD -> sendAdbCommand("87")
            Command.DELETE -> sendAdbCommand("67")
            else -> sendAdbCommand("")
        }
    }

    /**
     * The close runs asynchronously; launchSession becomes null whether it succeeds or fails. The
     * caller's 500 ms sleep is the only wait.
     */
    private fun performCloseMedia() {
        launchSession?.close(object : ResponseListener<Any> {
            override fun onError(error: ServiceCommandError?) {
                launchSession = null
            }

            override fun onSuccess(`object`: Any?) {
                launchSession = null
            }
        })
    }

    /**
     * Toggles only from Playing (pause) or Paused (play); in Idle, Buffering, Finished or any
     * other state it does nothing. isPlaying changes only after the device confirms.
     */
    private fun playPause() {
        if (mPlayState == MediaControl.PlayStateStatus.Playing) {
            deviceMediaControl?.pause(object : ResponseListener<Any> {
                // A failed press is reported to Dart as PRESS_REMOTE_FAIL, with the connected
                // device attached when there is one.
                override fun onError(error: ServiceCommandError?) {
                    Log.d("FireTVRepository", error?.message.toString())
                    val connectionError = Community.ConnectionError()
                    connectionError.category = AnalyticEvent.PRESS_REMOTE_FAIL
                    error?.let { connectionError.cause = it.message }
                    connectedDevice?.let {
                        connectionError.device = it.toDTODevice().toCommunityDevice()
                        connectionError.serviceType = it.getServiceClass()
                    }
                    flutterApi?.notifyConnectionError(connectionError) {
                        Log.i("FireTVRepository","received reply notifyConnectionError")
                    }
                }

                override fun onSuccess(`object`: Any?) {
                    isPlaying = false
                }
            })
        } else if (mPlayState == MediaControl.PlayStateStatus.Paused) {
            deviceMediaControl?.play(object : ResponseListener<Any> {
                override fun onError(error: ServiceCommandError?) {
                    Log.d("FireTVRepository", error?.message.toString())
                    val connectionError = Community.ConnectionError()
                    connectionError.category = AnalyticEvent.PRESS_REMOTE_FAIL
                    error?.let { connectionError.cause = it.message }
                    connectedDevice?.let {
                        connectionError.device = it.toDTODevice().toCommunityDevice()
                        connectionError.serviceType = it.getServiceClass()
                    }
                    flutterApi?.notifyConnectionError(connectionError) {
                        Log.i("FireTVRepository","received reply notifyConnectionError")
                    }
                }

                override fun onSuccess(`object`: Any?) {
                    isPlaying = true
                }
            })
        }


    }

    override fun receivedData(
        connection: DeviceConnection?,
        data: ByteArray,
        offset: Int,
        length: Int
    ) {
        // Output for a connection without a buffer (not yet established, closed, failed or after
        // disconnect) is dropped.
        consoleMap[connection]?.let { consoleBuffer ->
            consoleBuffer.append(
                data, offset, if (data[offset + length - 1] == 7.toByte()) length - 1 else length
            )
            // The parse reads the buffer's screen text through update() when it runs, not the
            // bytes of this one chunk.
            val performUpdate = Runnable {
                val screenText: String = consoleBuffer.update()
                val list: MutableList<String> = screenText.lines().toMutableList()
                // Only lines starting with this prefix are kept: package:/data/app/x/base.apk=x
                // passes, while prompts and blank lines do not.
                val packagePrefix = "package:/data/app"
                val empty = list.isEmpty()
                Log.d("FireTVRepository", "listApp : ${list} $currentCommandType ${!empty} ${channelsEmitter?.isDisposed}")
                // The screen is parsed as a package list only while the last queued command was
                // the LISTAPP one. Key events and app launches reset the type to NONE, so their
                // output never reaches channelsEmitter; text input leaves the type as it is.
                if (currentCommandType == CommandType.LISTAPP && !empty && null != channelsEmitter && !channelsEmitter!!.isDisposed) {
                    val newList = arrayListOf<String>()
                    list.forEach {
                        if (it.startsWith(packagePrefix)) {
                            newList.add(it)
                        }
                    }
                    // A screen with no package lines emits nothing, so a subscriber never sees an
                    // empty list.
                    if (newList.size > 0){
                        channelsEmitter?.onNext(newList)
                    }
                }
            }
            // Every chunk goes to the debouncer under the same key, Void::class.java, with the
            // 1000 ms interval.
            debouncer.debounce(
                Void::class.java,
                performUpdate,
                REFRESH_INTERVAL_MS.toLong(),
                TimeUnit.MILLISECONDS
            )
        }
    }

    /**
     * Runs the registration body only while currentDeviceType is null, and turns pairing off. An
     * empty map registers the Fire TV service and provider. Otherwise each key is a class name in
     * com.connectsdk.service and each value one in com.connectsdk.discovery.provider; an unknown
     * name throws ClassNotFoundException.
     */
    private fun registerDeviceService(deviceType: DeviceType, map: Map<String, String>) {
        if (currentDeviceType == null) {
            DiscoveryManager.getInstance().pairingLevel = DiscoveryManager.PairingLevel.OFF
            if (map.isEmpty()) {
                DiscoveryManager.getInstance().registerDeviceService(
                    Class.forName("com.connectsdk.service.FireTVService") as Class<out DeviceService>,
                    Class.forName("com.connectsdk.discovery.provider.FireTVDiscoveryProvider") as Class<out DiscoveryProvider>
                )
            } else {
                for ((key, value) in map) {
                    DiscoveryManager.getInstance().registerDeviceService(
                        Class.forName("com.connectsdk.service.$key") as Class<out DeviceService>,
                        Class.forName("com.connectsdk.discovery.provider.$value") as Class<out DiscoveryProvider>
                    )
                }
            }
        }
        currentDeviceType = deviceType
    }

    /**
     * Builds, for example, "input keyevent 3\n" for HOME. Setting NONE keeps the key's output from
     * being read as a package list.
     */
    private fun sendAdbCommand(keyEvent: String) {
        currentCommandType = CommandType.NONE
        commandBuffer.append("input keyevent $keyEvent")
        commandBuffer.append("\n")
        connection?.queueCommand(commandBuffer.toString())
        commandBuffer.setLength(0)
    }

    /**
     * Without discovery results, the device is rebuilt from its marshalled JSON, which must
     * contain a "services" object. In that branch ADB dials the device's own address. 5555 is the
     * standard ADB TCP port.
     */
    fun sendAdbConnect(device: Device): Observable<Boolean> {
        return Observable.create {
            // Storing the emitter lets notifyConnectionEstablished or notifyConnectionFailed end
            // this stream later.
            adbConnectEmitter = it
            val connectableDevice: ConnectableDevice
            if (listDevice.size == 0){
                connectableDevice = ConnectableDevice(device.marshalled)
                // The first key of the "services" object picks the service JSON from which
                // DeviceService.getService builds the device's service.
                connectableDevice.addService(DeviceService.getService(device.marshalled.getJSONObject("services").let { it.getJSONObject(it.keys().next()) }))
                currentConnectedIP = device.address
                Log.d("FireTVRepository","connectableDevice: $connectableDevice")
            }else{
                connectableDevice = getDeviceToConnect(device)
            }
            // The old link is closed before a new one is created, so at most one DeviceConnection
            // stays referenced.
            connection?.close()
            connectingDevice = connectableDevice
            connection = DeviceConnection(this, currentConnectedIP, 5555)
            // The outcome arrives asynchronously through this class's DeviceConnectionListener
            // callbacks, not through a return value.
            connection?.startConnect()
        }
    }

    /**
     * Caches every capability handle from the device and subscribes playStateListener, so that
     * state changes drive Dart notifications and position polling.
     */
    internal fun setUpServices(device: ConnectableDevice) {
        deviceTVControl = device.getCapability(TVControl::class.java)
        devicePowerControl = device.getCapability(PowerControl::class.java)
        deviceKeyControl = device.getCapability(KeyControl::class.java)
        deviceVolumeControl = device.getCapability(VolumeControl::class.java)
        deviceLauncher = device.getCapability(Launcher::class.java)
        deviceMediaControl = device.getCapability(MediaControl::class.java)
        deviceMediaPlayer = device.getCapability(MediaPlayer::class.java)
        deviceTextInputControl = device.getCapability(TextInputControl::class.java)
        deviceWebAppLauncher = device.getCapability(WebAppLauncher::class.java)
        deviceMediaControl?.subscribePlayState(playStateListener)
    }

    /**
     * Replaces any running timer. The new Timer's thread asks for the position at once and then
     * every 1000 ms, and only when MediaControl and a connected device with the Position
     * capability exist.
     */
    private fun startUpdating() {
        // Cancel the existing timer
        if (refreshTimer != null) {
            refreshTimer!!.cancel()
            refreshTimer = null
        }

        refreshTimer = Timer()
        refreshTimer!!.schedule(object : TimerTask() {
            override fun run() {
                Log.d("LG", "Updating information")
                if (deviceMediaControl != null && connectedDevice != null) {
                    if (connectedDevice!!.hasCapability(MediaControl.Position)) {
                        deviceMediaControl!!.getPosition(MediaPositionListener(this@FireTVRepository))
                    }
                }
            }
        }, 0, REFRESH_INTERVAL_MS.toLong())
    }

    /**
     * Does nothing when no timer is running, so playMedia, disconnect and onDestroy call it
     * regardless of state.
     */
    private fun stopUpdating() {
        if (refreshTimer != null) {
            refreshTimer!!.cancel()
            refreshTimer = null
        }
    }

    /**
     * The position is passed unchanged to Connect SDK; with no MediaControl the call does nothing,
     * and SeekListener handles the reply.
     */
    fun seek(position: Long) {
        Log.d("FireTVRepository", "seek position: $position")
        deviceMediaControl?.seek(position,SeekListener())
    }

    /**
     * Null text is ignored. The text is single-quoted for the remote shell, so "it's" becomes
     * input text 'it'\''s'.
     */
    fun sendText(text: String?) {
        if (text != null){
            // Escape single quotes for the remote shell
            val quotedText = text.replace("'", "'\\''")
            commandBuffer.append("input text '$quotedText'")
            commandBuffer.append("\n")
            connection?.queueCommand(commandBuffer.toString())
            commandBuffer.setLength(0)
        }

    }

    /**
     * Dart callbacks throughout this class skip silently until this has been called.
     */
    fun setFlutterApi(flutterApi: Community.Api) {
        this.flutterApi = flutterApi
    }

    fun stopDiscover() {
        DiscoveryManager.getInstance().stop()
    }

}
