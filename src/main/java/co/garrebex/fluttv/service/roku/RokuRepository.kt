/*
 * Wraps Connect SDK discovery, connection and device control for Roku-style TVs behind RxJava
 * streams and callbacks to the Flutter side. Discovery fills the shared listDevice. The connect
 * method looks a device up there, swaps out any previously connected device, and caches its
 * capability handles through setUpServices. Remote keys, media, channel launches and text input
 * then go through those cached handles, or through raw HTTP posts to the device's address and
 * port. When a handle is null, the call quietly does nothing. Playback state is polled by a Timer
 * every second and mapped by playStateListener into state updates for Flutter. initContext is
 * where DiscoveryManager.init runs, so it needs to run before discover.
 */
package co.garrebex.fluttv.service.roku

import android.content.Context
import android.util.Log
import co.garrebex.fluttv.error.ChannelOpenException
import co.garrebex.fluttv.error.ConnectFailedException
import co.garrebex.fluttv.error.DeviceDisconnectedException
import co.garrebex.fluttv.error.DeviceNotFoundException
import co.garrebex.fluttv.error.DiscoveryException
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.AnalyticEvent
import co.garrebex.fluttv.service.Command
import co.garrebex.fluttv.service.roku.RokuRepositoryKt.getRokuKey
import co.garrebex.fluttv.service.Device
import co.garrebex.fluttv.service.DeviceType
import co.garrebex.fluttv.service.equalWith
import co.garrebex.fluttv.service.getPort
import co.garrebex.fluttv.service.getServiceClass
import co.garrebex.fluttv.service.toDTODevice
import com.connectsdk.core.AppInfo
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
import com.connectsdk.service.capability.TextInputControl
import com.connectsdk.service.capability.VolumeControl
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.sessions.LaunchSession
import io.reactivex.rxjava3.core.Emitter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * deviceEmitter receives a device paired with null when it becomes ready, or with
 * DeviceDisconnectedException when it drops. listDevice is shared mutable state:
 * checkSpecialDevice appends to it, connect searches it, and discovery removal and ConnectCallback
 * delete from it.
 */
class RokuRepository(val deviceEmitter: ObservableEmitter<Pair<Device, Throwable?>>, internal val listDevice: MutableList<ConnectableDevice>) {

    /**
     * A non-null session makes closeMedia and performCloseMedia close it through the media player.
     * Null makes both of them fall back to a HOME key press.
     */
    internal var launchSession: LaunchSession? = null
    /**
     * Set by connect when the found device is already connected, cleared by disconnect.
     * getPlayState and sendHttp build their URLs from its IP address and port.
     */
    internal var connectedDevice: ConnectableDevice? = null
    /**
     * At most one polling timer exists at a time, because startUpdating cancels the old one before
     * creating a new one.
     */
    private var refreshTimer : Timer? = null
    // local device connection listener
    private val localConnectListener : ConnectableDeviceListener = object : ConnectableDeviceListener {
        override fun onDeviceReady(connectableDevice: ConnectableDevice?) {
            // Only devices with localConnectListener attached report here, and connect attaches it
            // just before starting a fresh connection.
            connectableDevice?.let { deviceEmitter.onNext(Pair(connectableDevice.toDTODevice(), null)) }
        }

        override fun onPairingRequired(connectableDevice: ConnectableDevice?, deviceService: DeviceService?, pairingType: DeviceService.PairingType?) {}

        override fun onCapabilityUpdated(connectableDevice: ConnectableDevice?, added: MutableList<String>?, removed: MutableList<String>?) {}

        override fun onConnectionFailed(connectableDevice: ConnectableDevice?, serviceCommandError: ServiceCommandError?) {}

        override fun onDeviceDisconnected(connectableDevice: ConnectableDevice?) {
            // connect and disconnect strip all listeners before disconnecting on purpose, so this
            // reports only drops they did not start.
            connectableDevice?.let { deviceEmitter.onNext(Pair(connectableDevice.toDTODevice(), DeviceDisconnectedException())) }
        }
    }

    /**
     * Period of the play-state polling timer, in milliseconds; the first tick runs with zero
     * delay.
     */
    internal val REFRESH_INTERVAL_MS = 1000
    /**
     * While this is null, registerDeviceService registers services. After the first discover sets
     * it, later registrations are skipped.
     */
    private var currentDeviceType: DeviceType? = null

    /**
     * Capability handles, all replaced together by setUpServices. Each is null when the device
     * lacks that capability. Calls made through ?. are then skipped, and Observables built on them
     * never emit.
     */
    private var deviceKeyControl: KeyControl? = null
    private var deviceMediaControl: MediaControl? = null
    internal var deviceMediaPlayer: MediaPlayer? = null
    private var deviceLauncher: Launcher? = null
    private var deviceVolumeControl: VolumeControl? = null
    private var deviceTextInputControl: TextInputControl? = null
    /**
     * When null, notifyConnectionError and any other Flutter callbacks are dropped.
     */
    internal var flutterApi: Community.Api? = null
    private var wasInitialized = false

    fun setFlutterApi(flutterApi: Community.Api) {
        this.flutterApi = flutterApi
    }

    fun initContext(context: Context) {
        // Repeated calls are no-ops, so DiscoveryManager.init runs once per repository instance.
        if (wasInitialized) return
        // The application context is passed so the process-wide manager does not hold on to an
        // Activity.
        DiscoveryManager.init(context.applicationContext)
        wasInitialized = true
    }

    /**
     * DiscoveryManager is a process-wide singleton, so this stops discovery for every user of it.
     * The play-state polling stops too.
     */
    fun onDestroy() {
        // Polling stops first, so no timer tick queries the device while discovery shuts down.
        stopUpdating()
        DiscoveryManager.getInstance().stop()
    }

    /**
     * services maps a Connect SDK service class simple name to a discovery provider simple name.
     * An empty map registers RokuService with SSDPDiscoveryProvider.
     */
    fun discover(deviceType: DeviceType, services: Map<String, String>): Observable<Device> {
        // Each subscription registers services and adds its own listener before starting the
        // shared DiscoveryManager; the listener comes off when the subscription ends.
        return Observable.create<Device> {emitter ->
            registerDeviceService(deviceType, services)
            val discoveryManagerListener: DiscoveryManagerListener = DiscoveryListener(this, emitter)
            DiscoveryManager.getInstance().addListener(discoveryManagerListener)
            // Only the listener is removed on dispose; the shared DiscoveryManager keeps running
            // until stopDiscover or onDestroy.
            emitter.setCancellable { DiscoveryManager.getInstance().removeListener(discoveryManagerListener) }
            // start is called on every subscription, even if another subscriber already started
            // discovery.
            DiscoveryManager.getInstance().start()
        }
    }

    fun pair(device: Device): Observable<Boolean> {
        return Observable.create<Boolean>{}
    }

    fun connect(device: Device): Single<Boolean> {
        Log.d("RokuRepository", "connect begin device: $device")
        // Nothing below runs until subscription, and every subscription repeats the lookup and
        // connection steps.
        return Single.create<Boolean>{ emitter ->
            Log.d("RokuRepository", "connect listDevice: $listDevice")
            // The first entry that equalWith matches is used. The device must have been discovered
            // into listDevice beforehand.
            val foundDevice = listDevice.find {
                it.equalWith(device)
            }
            // Undiscovered devices fail right away, with their address in the message.
            if (foundDevice == null) {
                emitter.onError(DeviceNotFoundException("no such device: ${device.address}"))
                return@create
            }

            connectedDevice?.let {
                // Reconnecting to the same device leaves the current connection and its listeners
                // alone.
                if(!it.equalWith(device)) {
                    // Listeners come off before disconnect so the old device's disconnect event
                    // doesn't reach the local listener or an old ConnectDeviceListener and get reported
                    // as a failure of this connect.
                    it.listeners.forEach { listener -> connectedDevice?.removeListener(listener) }
                    it.disconnect()
                }
            }

            // An already connected device succeeds at once. No listener is attached and nothing is
            // sent on deviceEmitter in this path.
            if (foundDevice.isConnected) {
                connectedDevice = foundDevice
                setUpServices(foundDevice)
                emitter.onSuccess(true)
                return@create
            }

            // All old listeners are cleared first so that repeated connect calls don't stack
            // listeners on one device.
            foundDevice.listeners.forEach { listener -> foundDevice.removeListener(listener) }
            foundDevice.addListener(localConnectListener)
            foundDevice.addListener(ConnectDeviceListener(this, emitter))
            // connect is asynchronous, and the Single is completed later from a listener callback,
            // not here.
            foundDevice.connect()
            Log.d("RokuRepository", "start connect: $foundDevice")
        }
    }

    /**
     * Gives true when the given device is the connected one; for any other device, or none
     * connected, it gives false.
     */
    fun disconnect(device: Device): Single<Boolean> {
        // Polling stops after connectedDevice is cleared, so a pending tick finds no device and
        // skips getPlayState.
        return Single.create { emitter ->
            connectedDevice?.let {
                if (it.equalWith(device)) {
                    it.listeners.forEach { listener -> connectedDevice?.removeListener(listener) }
                    it.disconnect()
                    connectedDevice = null
                    stopUpdating()
                    emitter.onSuccess(true)
                    return@create
                }
            }
            emitter.onSuccess(false)
        }
    }

    /**
     * Set from MediaInfo in PlayMediaAction and by each play-state poll (fetchPlayState), and
     * copied into every StateInfo.
     */
    internal var isLive = false
    fun playMedia(url: String, mimeType: String, title: String, description: String, icon:String, loop: Boolean, inPlaylist: Boolean? = false): Observable<Boolean> {
        return Observable.create<Boolean> { emitter ->
            val closeMedia = mimeType.startsWith("video") || inPlaylist != true
            // performCloseMedia may sleep for a second on the subscribing thread before playback
            // starts.
            performCloseMedia(closeMedia, PlayMediaAction(url, mimeType, title, description, icon, this, loop, emitter))
        }
    }

    // Sends a remote key press to the connected device
    fun postCommand(command: Command) {
        // One listener serves every key command sent through a capability. Successes are only
        // logged, and failures go to Flutter as a connection error of category PRESS_REMOTE_FAIL.
        val callback = object : ResponseListener<Any>{
            override fun onSuccess(response: Any?) {
                Log.i("ChromeCastRepository", "postCommand success")
            }

            override fun onError(error: ServiceCommandError?) {
                val toastError = Community.ConnectionError()
                toastError.category = AnalyticEvent.PRESS_REMOTE_FAIL
                // The cause is set only when the SDK supplies an error. Device and service type
                // are set only while a device is connected.
                error?.let {
                    toastError.cause = it.message
                }
                connectedDevice?.let {
                    toastError.device = it.toDTODevice().toCommunityDevice()
                    toastError.serviceType = it.getServiceClass()
                }
                flutterApi?.notifyConnectionError(toastError) {
                    Log.i("ChromeCastRepository", "received reply notifyConnectionError")
                }
            }
        }

        // Navigation keys, HOME and media keys go through cached capabilities. Every other command
        // is posted over HTTP.
        when (command) {
            Command.LEFT -> deviceKeyControl?.left(callback)
            Command.RIGHT -> deviceKeyControl?.right(callback)
            Command.UP -> deviceKeyControl?.up(callback)
            Command.DOWN -> deviceKeyControl?.down(callback)
            Command.OK -> deviceKeyControl?.ok(callback)
            Command.BACK -> deviceKeyControl?.back(callback)
            Command.HOME -> deviceKeyControl?.home(callback)
            // Sends play and restarts polling, so the new play state reaches Flutter within the
            // next tick.
            Command.PLAY_PAUSE -> {
                deviceMediaControl?.play(callback)
                startUpdating()
            }
            Command.SEEK_BACKWARD -> deviceMediaControl?.rewind(callback)
            Command.SEEK_FORWARD -> deviceMediaControl?.fastForward(callback)
            else -> sendHttp("keypress", getRokuKey(command))
        }
    }

    /**
     * The URL is read from connectedDevice on the calling thread, and the fetch runs on a
     * background coroutine.
     */
    fun getPlayState() {
        val url = "http://${connectedDevice?.ipAddress}:${connectedDevice?.getPort()}/query/media-player"
        GlobalScope.launch {
            fetchPlayState(url, this@RokuRepository)
        }
    }

    /**
     * Last reported state. It starts as Idle, so an Idle report before any playback sends no
     * notifyMediaPlayState.
     */
    private var mPlayState = MediaControl.PlayStateStatus.Idle
    internal var totalMilliSeconds = -1L
    private var isMute = true
    private var isPlaying = true
    /**
     * Restarts polling: any running timer is cancelled, the device is queried at once, and a new
     * timer queries every REFRESH_INTERVAL_MS.
     */
    internal fun startUpdating () {
        val timer = refreshTimer
        if (timer != null) {
            timer.cancel()
            refreshTimer = null
        }
        if (connectedDevice != null) {
            getPlayState()
        }
        // java.util.Timer runs its task on its own background thread. Each tick only launches a
        // coroutine, so a slow query does not delay the next tick.
        refreshTimer = Timer()
        refreshTimer?.schedule(object : TimerTask() {
            override fun run() {
                Log.d("Roku", "Updating media player information")
                if (connectedDevice != null) {
                    getPlayState()
                }
            }
        }, 0, REFRESH_INTERVAL_MS.toLong())
    }

    /**
     * Safe to call repeatedly, since with no timer it returns at once.
     */
    private fun stopUpdating() {
        val timer = refreshTimer
        if (timer == null) return
        timer.cancel()
        refreshTimer = null
    }

    /**
     * Maps SDK play states to StateInfo. Buffering counts as playing. Idle and Finished run
     * sendSeekingUpdate on every report, while notifyMediaPlayState runs only when the state changes.
     */
    internal val playStateListener = object : MediaControl.PlayStateListener {
        override fun onSuccess(playState: MediaControl.PlayStateStatus?) {
            Log.d("RokuRepository", "playMedia PlayStateListener success: $playState")
            // A null state is ignored entirely, and mPlayState keeps its previous value.
            playState?.let {
                val stateInfo = Community.StateInfo()
                // Paused counts as not playing and not idling. Only Finished sets the finish flag.
                stateInfo.setIsPlaying(playState == MediaControl.PlayStateStatus.Playing || playState == MediaControl.PlayStateStatus.Buffering)
                stateInfo.setIsFinish(playState == MediaControl.PlayStateStatus.Finished)
                stateInfo.setIsLive(isLive)
                stateInfo.setIsIdling(playState == MediaControl.PlayStateStatus.Idle)

                if (playState == MediaControl.PlayStateStatus.Idle || playState == MediaControl.PlayStateStatus.Finished) {
                    // Flutter callbacks are dispatched to the main thread, because this listener
                    // may run on an SDK or timer thread.
                    GlobalScope.launch (Dispatchers.Main) {
                        sendSeekingUpdate(this@RokuRepository)
                    }
                }

                // The states are enum constants, so comparing identity works the same as equality
                // here. For example, Playing, Playing, Paused notifies on the first and third
                // reports only.
                if (mPlayState !== playState) {
                    GlobalScope.launch (Dispatchers.Main) {
                        notifyMediaPlayState(this@RokuRepository, stateInfo)
                    }
                    // Polling stops only on the transition into Finished; repeated Finished
                    // reports do nothing more.
                    if (playState == MediaControl.PlayStateStatus.Finished) {
                        stopUpdating()
                    }
                }
                // Stored even when unchanged, so the next report is compared with the latest one.
                mPlayState = playState
            }
        }

        override fun onError(serviceCommandError: ServiceCommandError?) {
            // Errors are only logged, and they leave mPlayState and the polling timer as they
            // were.
            Log.e("RokuRepository", "playMedia PlayStateListener error: ${serviceCommandError?.message}")
        }
    }

    fun displayImage(url: String, mimeType: String) : Observable<Boolean> {
        // The media info carries only URL and MIME type, with no title, icon or state listener.
        return Observable.create<Boolean> { emitter ->
            val mediaInfo = MediaInfo.Builder(url, mimeType)
                    .build()
            deviceMediaPlayer?.displayImage(mediaInfo, DisplayImageCallback(emitter, this))
        }
    }

    fun listChannel(): Observable<List<Any>> {
        // This log runs when the Observable is built; the app list request runs only on
        // subscription.
        Log.d("RokuRepository", "listChannel : listDevice $listDevice")
        return Observable.create<List<Any>> { emitter ->
            Log.d("RokuRepository", "launcher = $deviceLauncher")
            deviceLauncher?.getAppList(ChannelListAppListListener(emitter, this))
        }
    }

    fun openChannel(channelID: String): Observable<Boolean> {
        return Observable.create<Boolean>{ emitter ->
            deviceLauncher?.launchApp(channelID, OpenChannelLaunchListener(this, emitter))
        }
    }

    /**
     * The default opens google.com. On failure the SDK message is only logged, and subscribers get
     * ChannelOpenException, the same as a failed channel launch.
     */
    fun openBrowser(url: String? = "google.com") : Observable<Boolean> {
        return Observable.create<Boolean>{ emitter ->
            deviceLauncher?.launchBrowser(url, object : Launcher.AppLaunchListener {
                override fun onSuccess(session: LaunchSession?) {
                    emitter.onNext(true)
                    emitter.onComplete()
                }

                override fun onError(error: ServiceCommandError?) {
                    Log.e("RokuRepository", "openBrowser error: ${error?.message}")
                    emitter.onError(ChannelOpenException())
                }
            })
        }

    }

    /**
     * An empty content ID asks the launcher to open the app without specific content; the same
     * holds for openHulu and openYoutube.
     */
    fun openNetflix(contentID: String? = "") : Observable<Boolean> {
        return Observable.create<Boolean>{ emitter ->
            deviceLauncher?.launchNetflix(contentID, OpenNetflixLaunchListener(this, emitter))
        }
    }

    fun openHulu(contentID: String? = "") : Observable<Boolean> {
        return Observable.create<Boolean>{ emitter ->
            deviceLauncher?.launchHulu(contentID, OpenHuluLaunchListener(this, emitter))
        }
    }

    /**
     * beginTime is passed through to the YouTube launch as the start position.
     */
    fun openYoutube(contentID: String? = "", beginTime: Float = 0.0f): Observable<Boolean>{
        return Observable.create<Boolean>{ emitter ->
            deviceLauncher?.launchYouTube(contentID, beginTime, OpenYoutubeListener(this, emitter))
        }

    }

    fun stopDiscover() {
        // Existing discover subscriptions keep their listeners until they are disposed.
        DiscoveryManager.getInstance().stop()
    }

    fun closeMedia(): Observable<Boolean> {
        // These two steps run when closeMedia is called, before and even without any subscription.
        playStateListener.onSuccess(MediaControl.PlayStateStatus.Idle)
        stopUpdating()

        return Observable.create<Boolean> { emitter ->
            if (launchSession == null) {
                // Emits true without waiting for the HOME key result, since failures go to Flutter
                // through postCommand's error path.
                postCommand(Command.HOME)
                emitter.onNext(true)
                emitter.onComplete()
            } else {
                // The media player is asked to close and the session is also closed. The emitter
                // depends only on the session close.
                deviceMediaPlayer?.closeMedia(launchSession, PerformCloseMediaListener())
                launchSession?.close(CloseMediaListener(this, emitter))
            }
        }
    }

    // Resets the play state, optionally closes what is playing, then waits a second before onDone
    private fun performCloseMedia(closeMedia: Boolean, onDone: () -> Unit) {
        // Forcing Idle through the listener notifies Flutter if the last state differed, and
        // starts seeking updates.
        playStateListener.onSuccess(MediaControl.PlayStateStatus.Idle)
        if (!closeMedia) {
            onDone()
            return
        }

        if (launchSession == null) {
            Log.d("RokuRepository", "close media: post HOME")
            postCommand(Command.HOME)
            // Blocks the current thread for one second so the device can leave the old media
            // first.
            Thread.sleep(1000)
            onDone()
            return
        }

        Log.d("RokuRepository", "close media: close launchSession")
        deviceMediaPlayer?.closeMedia(launchSession, PerformCloseMediaListener())
        // Success and failure both clear the session and continue, so a failed close does not stop
        // new media from playing. The sleep blocks the SDK callback thread.
        launchSession?.close(object: ResponseListener<Any>{
            override fun onSuccess(response: Any?) {
                launchSession = null
                Thread.sleep(1000)
                onDone()
            }

            override fun onError(error: ServiceCommandError?) {
                launchSession = null
                Thread.sleep(1000)
                onDone()
            }
        })
    }

    fun sendText(text: String?) {
        if(text == null) {
            // A null text is sent as an empty string.
            deviceTextInputControl?.sendText("")
        } else {
            deviceTextInputControl?.sendText(text)
        }
    }

    /**
     * keyHold and keyRelease send keydown and keyup for the same key name; a held key lasts until
     * keyRelease.
     */
    fun keyHold(command: Command) {
        sendHttp("keydown", getRokuKey(command))
    }

    fun keyRelease(command: Command) {
        sendHttp("keyup", getRokuKey(command))
    }

    /**
     * The request runs on a background coroutine because Android forbids network I/O on the main
     * thread. Reading responseCode is what sends the POST, which has no body. The response, or the
     * failure (no device connected, TV unreachable), is only logged.
     */
    fun sendHttp(action: String, command: String) {
        GlobalScope.launch {
            var urlConnection: HttpURLConnection? = null
            try {
                // action and command become the path, so keyHold on a command posts to /keydown/
                // followed by that command's key name.
                val url = URL("http://${connectedDevice?.ipAddress}:${connectedDevice?.getPort()}/$action/$command")
                Log.d("RokuRepository", "sendHTTP: request: $url")
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "POST"
                Log.d("RokuRepository", "sendHTTP: responseCode: ${urlConnection.responseCode}")
            } catch (e: IOException) {
                Log.e("RokuRepository", "sendHTTP: ${e.message}")
            } finally {
                // Runs after both success and IOException, so the connection is released either
                // way.
                urlConnection?.disconnect()
            }
        }
    }

    /**
     * Service and provider classes are loaded by name through reflection. An unknown name throws
     * inside discover's Observable.create, which fails that subscription. currentDeviceType is
     * then still null, so the next discover tries registration again.
     */
    private fun registerDeviceService(newDeviceType: DeviceType, services: Map<String, String>) {
        if (currentDeviceType == null) {
            // Pairing is switched off for the shared manager before any service is registered.
            DiscoveryManager.getInstance().pairingLevel = DiscoveryManager.PairingLevel.OFF
            if(services.isEmpty()) {
                DiscoveryManager.getInstance().registerDeviceService(Class.forName("com.connectsdk.service.RokuService") as Class<out DeviceService>, Class.forName("com.connectsdk.discovery.provider.SSDPDiscoveryProvider") as Class<out DiscoveryProvider>)
            } else {
                services.forEach {
                    DiscoveryManager.getInstance().registerDeviceService(Class.forName("com.connectsdk.service.${it.key}") as Class<out DeviceService>, Class.forName("com.connectsdk.discovery.provider.${it.value}") as Class<out DiscoveryProvider>)
                }
            }
        }
        // Later discover calls change the recorded type but never add services, so discovery keeps
        // the first registration.
        currentDeviceType = newDeviceType
    }

    /**
     * Every handle is overwritten, so handles from a previously connected device never linger. A
     * missing capability yields null.
     */
    internal fun setUpServices(newDevice: ConnectableDevice) {
        deviceKeyControl = newDevice.getCapability(KeyControl::class.java)
        deviceVolumeControl = newDevice.getCapability(VolumeControl::class.java)
        deviceLauncher = newDevice.getCapability(Launcher::class.java)
        deviceMediaControl = newDevice.getCapability(MediaControl::class.java)
        deviceMediaPlayer = newDevice.getCapability(MediaPlayer::class.java)
        deviceTextInputControl = newDevice.getCapability(TextInputControl::class.java)
    }

    // DIAL devices from these manufacturers are skipped; any other device is remembered
    internal fun checkSpecialDevice(device: ConnectableDevice): Boolean {
        if (device.getServiceClass() == "DIALService" && device.manufacturer != null) {
            when {
                device.manufacturer.lowercase().contains("vizio") -> {
                    return true
                }
                device.manufacturer.lowercase().contains("google") -> {
                    return true
                }
                device.manufacturer.lowercase().contains("samsung") -> {
                    return true
                }
            }
        }
        // There is no duplicate check here, so each discovery report of a device appends another
        // entry.
        listDevice.add(device)
        return false
    }

    companion object {
        /**
         * Completes connect when the device is ready, or fails it with ConnectFailedException when
         * the connection fails. A disconnect before then is reported as DeviceNotFoundException.
         */
        private class ConnectCallback(private val repo: RokuRepository, private val emitter: SingleEmitter<Boolean>): ConnectableDeviceListener {
            /**
             * A null device fails the connection as not found, and nothing is stored.
             */
            override fun onDeviceReady(device: ConnectableDevice?) {
                if (device == null) {
                    emitter.onError(DeviceNotFoundException())
                    return
                }
                // Removes every other entry equal to the connected device from the shared list; the
                // device itself stays, so connect finds it again after a disconnect.
                repo.listDevice.removeIf {
                    it !== device && it.equalWith(device)
                }
                repo.connectedDevice = device
                repo.setUpServices(device)
                emitter.onSuccess(true)
            }

            override fun onPairingRequired(device: ConnectableDevice?, service: DeviceService?, pairingType: DeviceService.PairingType?) {}
            override fun onCapabilityUpdated(connectableDevice: ConnectableDevice?, added: MutableList<String>?, removed: MutableList<String>?) {}
            /**
             * onError, unlike tryOnError, hands the error to RxJava's global handler if the Single
             * has already finished.
             */
            override fun onConnectionFailed(connectableDevice: ConnectableDevice?, serviceCommandError: ServiceCommandError?) {
                emitter.onError(ConnectFailedException())
            }

            override fun onDeviceDisconnected(device: ConnectableDevice?) {
                // tryOnError does nothing if the Single already succeeded, so a later disconnect
                // doesn't raise an undeliverable error.
                emitter.tryOnError(DeviceNotFoundException())
            }

        }

        /**
         * Plays media as PlayMediaAction does, but loops only audio and emits on the main thread.
         * The play state listener is attached so SDK state events reach playStateListener.
         */
        private class PlayMediaCallback(val url: String, val mimeType: String,
                                        val title: String, val description: String,
                                        val icon:String, val repo: RokuRepository,
                                        val loop: Boolean, val emitter: ObservableEmitter<Boolean>): () -> Unit {
            /**
             * The play state listener is attached to the media info, so state events reach
             * playStateListener, which drives notifications to Flutter.
             */
            override fun invoke() {
                val mediaInfo = MediaInfo.Builder(url, mimeType)
                        .setTitle(title)
                        .setDescription(description)
                        .setIcon(icon)
                        .setShouldLoop(loop)
                        .setMediaEventListener(repo.playStateListener)
                        .build()
                // Stored before playback starts, so the first state report already carries the
                // live flag.
                repo.isLive = mediaInfo.isLive()
                repo.deviceMediaPlayer?.playMedia(mediaInfo, mimeType.startsWith("audio"), object : MediaPlayer.LaunchListener {
                    override fun onError(error: ServiceCommandError?) {
                        Log.e("RokuRepository", "playMedia listener error: ${error?.message}")
                        // Errors are delivered on the SDK callback thread, not on the main thread.
                        emitter.onError(Throwable(error?.message))
                    }

                    override fun onSuccess(mediaLaunchObject: MediaPlayer.MediaLaunchObject?) {
                        Log.d("RokuRepository", "playMedia listener success: ${mediaLaunchObject}")
                        // Polling starts before the session is stored. A tick that runs first only
                        // queries the device, which does not read the session.
                        repo.startUpdating()
                        repo.launchSession = mediaLaunchObject?.launchSession
                        GlobalScope.launch(Dispatchers.Main) {
                            emitter.onNext(true)
                            emitter.onComplete()
                        }
                    }
                })
            }
        }
        
        /**
         * The session is cleared only on success. After an error it stays set, so closeMedia tries
         * to close it again next time.
         */
        private class CloseMediaCallback(val repo: RokuRepository, val emitter: ObservableEmitter<Boolean>): ResponseListener<Any> {
            override fun onSuccess(response: Any?) {
                repo.launchSession = null
                emitter.onNext(true)
                emitter.onComplete()
            }

            override fun onError(error: ServiceCommandError?) {
                emitter.onError(Throwable(error?.message))
            }
        }

        /**
         * The launch session returned by the launch is not stored, so closeMedia cannot close it.
         */
        private class OpenNetflixCallback(val repo: RokuRepository, val emitter: ObservableEmitter<Boolean>): Launcher.AppLaunchListener {
            override fun onSuccess(appSession: LaunchSession?) {
                emitter.onNext(true)
                emitter.onComplete()
            }

            override fun onError(e: ServiceCommandError?) {
                emitter.onError(ChannelOpenException())
            }
        }

        /**
         * The app list is emitted as List<Any>. A null list becomes an empty one, so subscribers
         * always get one value before completion.
         */
        private class ListChannelCallback(val repo: RokuRepository, val emitter: ObservableEmitter<List<Any>>) : Launcher.AppListListener {
            override fun onError(error: ServiceCommandError?) {
                Log.d("RokuRepository", "Get list channel error: ${error.toString()}")
                emitter.onError(Throwable(error?.message))
            }

            override fun onSuccess(applist: List<AppInfo>?) {
                Log.d("RokuRepository", "Get list channel success: ${applist?.size}")
                emitter.onNext(applist ?: listOf())
                emitter.onComplete()
            }
        }

        /**
         * Failures of any kind become ChannelOpenException, and the SDK message is only logged.
         */
        private class OpenHuluCallback(val repo: RokuRepository, val emitter: ObservableEmitter<Boolean>) : Launcher.AppLaunchListener {
            override fun onSuccess(appSession: LaunchSession?) {
                Log.d("RokuRepository", "openHulu success: ${appSession}")
                emitter.onNext(true)
                emitter.onComplete()
            }

            override fun onError(error: ServiceCommandError?) {
                Log.d("RokuRepository", "openHulu error: ${error?.message}")
                emitter.onError(ChannelOpenException())
            }
        }

        /**
         * Like the Hulu callback, except for the log text; the session is not kept.
         */
        private class OpenYoutubeCallback(val repo: RokuRepository, val emitter: ObservableEmitter<Boolean>) : Launcher.AppLaunchListener {
            override fun onSuccess(appSession: LaunchSession?) {
                Log.d("RokuRepository", "openYoutube success: ${appSession}")
                emitter.onNext(true)
                emitter.onComplete()
            }

            override fun onError(error: ServiceCommandError?) {
                Log.d("RokuRepository", "openYoutube error: ${error?.message}")
                emitter.onError(ChannelOpenException())
            }
        }

        /**
         * Success emits true even when the session is null; errors lose the SDK message apart from
         * the log.
         */
        private class OpenChannelCallback(val repo: RokuRepository, val emitter : ObservableEmitter<Boolean>) : Launcher.AppLaunchListener {
            override fun onSuccess(appSession: LaunchSession?) {
                emitter.onNext(true)
                emitter.onComplete()
            }

            override fun onError(error: ServiceCommandError?) {
                Log.d("RokuRepository", "openChannel error: ${error?.message}")
                emitter.onError(ChannelOpenException())
            }
        }

        /**
         * On success the image launch object is only logged and not kept, so closeMedia does not
         * close the image.
         */
        private class DisplayImageCallback(val emitter: ObservableEmitter<Boolean>, val repo: RokuRepository) : MediaPlayer.LaunchListener {
            override fun onSuccess(mediaLaunchObject: MediaPlayer.MediaLaunchObject?) {
                Log.d("RokuRepository", "displayImage: $mediaLaunchObject")
                emitter.onNext(true)
                emitter.onComplete()
            }

            override fun onError(error: ServiceCommandError?) {
                Log.e("RokuRepository", "displayImage: ${error?.message}")
                // The SDK error itself is passed on as the Throwable; when it is absent, a bare
                // Throwable is sent.
                emitter.onError(error ?: Throwable())
            }

        }

        private class DiscoveryCallback(private val repo: RokuRepository, private val emitter: Emitter<Device>) : DiscoveryManagerListener {
            override fun onDeviceAdded(manager: DiscoveryManager?, device: ConnectableDevice?) {
                // The null check comes first, because checkSpecialDevice appends non-skipped
                // devices to listDevice as a side effect.
                if (device == null || repo.checkSpecialDevice(device)) return
                    emitter.onNext(device.toDTODevice())
            }

            /**
             * Updates are ignored, so entries in listDevice keep the fields they had when added.
             */
            override fun onDeviceUpdated(manager: DiscoveryManager?, device: ConnectableDevice?) {}

            override fun onDeviceRemoved(manager: DiscoveryManager?, device: ConnectableDevice?) {
                // Matched by IP address only. Just the first match is removed, so duplicates
                // appended by checkSpecialDevice can remain.
                val foundDevice = repo.listDevice.find {
                    device?.ipAddress == it.ipAddress
                }
                foundDevice?.let {
                    repo.listDevice.remove(it)
                }
            }

            override fun onDiscoveryFailed(manager: DiscoveryManager?, error: ServiceCommandError?) {
                // An error ends the device stream; subscribers must subscribe to discover again to
                // keep receiving devices.
                emitter.onError(DiscoveryException(error?.message))
            }

        }
    }
}
