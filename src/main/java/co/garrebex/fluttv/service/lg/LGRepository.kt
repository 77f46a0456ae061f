/*
 * Connects a Flutter remote-control layer to LG webOS TVs through Connect SDK. discover registers
 * services and streams matching devices into the shared listDevice. connect picks a listed device
 * or rebuilds one from stored JSON. Once the device is ready, setUpServices caches its capability
 * handles, and every later command, media, channel, text and volume call goes through those cached
 * fields. Connection state goes out on deviceEmitter as (Device, error) pairs, while volume, play
 * state and seek position go to flutterCommunityApi, so those notices are skipped until
 * setFlutterApi runs. initContext initialises the DiscoveryManager that every method here reaches
 * through getInstance.
 */
package co.garrebex.fluttv.service.lg

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import co.garrebex.fluttv.error.ChannelListException
import co.garrebex.fluttv.error.CommunicationException
import co.garrebex.fluttv.error.DeviceDisconnectedException
import co.garrebex.fluttv.error.PairViaPinCodeException
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.AnalyticEvent
import co.garrebex.fluttv.service.Channel
import co.garrebex.fluttv.service.Command
import co.garrebex.fluttv.service.Device
import co.garrebex.fluttv.service.DeviceType
import co.garrebex.fluttv.service.getServiceClass
import co.garrebex.fluttv.service.toDTODevice
import com.connectsdk.core.AppInfo
import com.connectsdk.core.MediaInfo
import com.connectsdk.core.TextInputStatusInfo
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
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.sessions.LaunchSession
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Single
import java.util.Timer
import java.util.TimerTask
import org.json.JSONException

private const val TAG = "LGRepository"

/**
 * Both constructor values come from the caller and are shared: discover appends to listDevice and
 * connect reads it, while the connect listeners push every connection event onto deviceEmitter.
 */
class LGRepository(val deviceEmitter: ObservableEmitter<Pair<Device, Throwable?>>, internal val listDevice: MutableList<ConnectableDevice>) {
    /**
     * Null until setFlutterApi; every notify call goes through ?. so Flutter notices are dropped
     * while it is null.
     */
    internal var flutterCommunityApi: Community.Api? = null
    /**
     * One shared listener, added to each device that connect has to connect. It builds the Device
     * by hand with DeviceType.LG and does not check isLGDevice, unlike the per-call listener,
     * which goes through deviceConverter.
     */
    private val connectListener: ConnectableDeviceListener = object : ConnectableDeviceListener {
        override fun onDeviceReady(device: ConnectableDevice?) {
            device?.let {
                deviceEmitter.onNext(Pair(
                    Device(
                        device.id,
                        device.friendlyName,
                        DeviceType.LG,
                        device.ipAddress,
                        "8060",
                        device.modelNumber ?: "",
                        device.modelName ?: "",
                        device.toJSONObject()), null))
            }
        }

        // Sends the same fields as onDeviceReady, paired with DeviceDisconnectedException, so the
        // receiver can tell a drop from a ready event by the second element.
        override fun onDeviceDisconnected(device: ConnectableDevice?) {
            device?.let {
                deviceEmitter.onNext(Pair(
                    Device(
                        device.id,
                        device.friendlyName,
                        DeviceType.LG,
                        device.ipAddress,
                        "8060",
                        device.modelNumber ?: "",
                        device.modelName ?: "",
                        device.toJSONObject()), DeviceDisconnectedException()))
            }
        }

        // Pairing, capability and failure events are handled by the listeners that connect adds
        // for each call, not by this shared one.
        override fun onPairingRequired(device: ConnectableDevice?, service: DeviceService?, pairingType: DeviceService.PairingType?) {

        }

        override fun onCapabilityUpdated(device: ConnectableDevice?, added: MutableList<String>?, removed: MutableList<String>?) {

        }

        override fun onConnectionFailed(device: ConnectableDevice?, error: ServiceCommandError?) {

        }
    }
    /**
     * Capability handles are filled by setUpServices from the connected device. Each one stays
     * null when the device lacks that capability, and callers use ?. or a null check, so a missing
     * capability turns the matching command into a no-op.
     */
    private var deviceTVControl: TVControl? = null
    private var devicePowerControl: PowerControl? = null
    internal var deviceKeyControl: KeyControl? = null
    private var deviceVolumeControl: VolumeControl? = null
    private var deviceLauncher: Launcher? = null
    /**
     * Besides setUpServices, playMedia replaces this with the media control returned by a
     * successful launch, so later play, pause and seek calls act on that media session.
     */
    internal var deviceMediaControl: MediaControl? = null
    private var deviceMediaPlayer: MediaPlayer? = null
    private var deviceTextInputControl: TextInputControl? = null

    /**
     * Null until the first discover call. registerDeviceService only registers services while it
     * is null, so later discover calls with another type or map change only this field.
     */
    private var currentDeviceType: DeviceType? = null
    /**
     * Makes initContext run DiscoveryManager.init at most once per repository.
     */
    private var wasInitialized: Boolean = false
    /**
     * Set only when connect starts a fresh connection. sendPairKey sends the PIN to this device,
     * and it is not cleared once the connection succeeds.
     */
    private var connectingDevice: ConnectableDevice? = null

    /**
     * Holds the session of the last app, media or browser launch. closeMedia, performCloseMedia
     * and stopBroadcast close it, or fall back to the HOME or BACK key when it is null.
     */
    internal var launchSession: LaunchSession? = null
    /**
     * Set only for the voice app, through OpenChannelListener. openChannel closes it before
     * launching that app again.
     */
    internal var searchSession: LaunchSession? = null
    internal var connectedDevice: ConnectableDevice? = null
    /**
     * Holds the last non-null state seen by playStateListener. playPause reads it, and it acts
     * only for Playing or Paused, so from the initial Idle a PLAY_PAUSE does nothing.
     */
    private var mPlayState: MediaControl.PlayStateStatus? = MediaControl.PlayStateStatus.Idle
    /**
     * Period of the position poll in startUpdating; the first poll runs with no delay.
     */
    private val REFRESH_INTERVAL_MS = 1000
    /**
     * Stays -1 until durationListener gets a non-null duration. It is sent with every polled
     * position, so positions polled before the duration arrives carry -1 as their total.
     */
    internal var totalMilliSeconds: Long = -1L
    private var refreshTimer: Timer? = null

    /**
     * Starts true, so a MUTE pressed before getMute answers in setUpServices sends setMute(true).
     */
    private var isMute = true
    private var isPlaying = true


    /**
     * With no session, this sends HOME and emits true before completing. With a session, it closes
     * that session and clears launchSession whether the close succeeds or fails. A successful
     * close completes without emitting any value.
     */
    fun closeMedia(): Observable<Boolean> {
        return Observable.create { emitter ->
            if (launchSession == null) {
                postCommand(Command.HOME)
                emitter.onNext(true)
                emitter.onComplete()
                return@create
            }
            if (launchSession != null) {
                launchSession!!.close(object : ResponseListener<Any?> {
                    override fun onSuccess(`object`: Any?) {
                        launchSession = null
                        emitter.onComplete()
                    }

                    override fun onError(error: ServiceCommandError) {
                        launchSession = null
                        emitter.onError(error)
                    }
                })
            }
        }
    }

    /**
     * The Single gives true when the device is already connected or becomes ready, and false on
     * disconnect or when pairing is required. A connection failure ends it with an error. Several
     * listeners may signal the same emitter, but RxJava keeps only the first signal a Single
     * receives.
     */
    fun connect(device: Device): Single<Boolean> {
        Log.d(TAG, "connect begin device: " + device.marshalled)
        return Single.create { emitter ->
            Log.d(TAG, "connect listDevice: " + listDevice)
            // With nothing discovered yet, the device is rebuilt from its marshalled JSON, and its
            // service from its one "services" entry, so a stored device can connect without a
            // discovery pass. Otherwise the last matching WebOS entry with the same address wins,
            // because the loop does not stop at the first match. If nothing matches, a fresh
            // ConnectableDevice() is used.
            val connectableDevice = if (listDevice.size == 0) {
                val cDevice = ConnectableDevice(device.marshalled)
                val lgService = DeviceService
                    .getService(device.marshalled.getJSONObject("services").let { it.getJSONObject(it.keys().next()) })
                cDevice.addService(lgService)
                Log.d(TAG, "connectableDevice: $cDevice")
                cDevice
            } else {
                var tempDevice = ConnectableDevice()
                for (mDevice in listDevice) {
                    if (mDevice.ipAddress == device.address
                        && mDevice.getServiceClass() == "WebOSTVService"
                    ) {
                        Log.d(TAG, "device found: $mDevice\nisConnected = ${mDevice.isConnected()}")
                        tempDevice = mDevice
                    }
                }
                tempDevice
            }
            // When a different address was connected, its listeners are removed before the
            // disconnect, so its disconnect callback reaches no older emitter. The same address is
            // left connected.
            if (connectedDevice != null) {
                if (connectedDevice!!.ipAddress != device.address) {
                    for (listener in connectedDevice!!.listeners) {
                        connectedDevice?.removeListener(listener)
                    }
                    connectedDevice!!.disconnect()
                }
            }
            // An already connected device is reused as is: no listeners are added and no pairing
            // is started.
            if (connectableDevice.isConnected()) {
                connectedDevice = connectableDevice
                setUpServices(connectableDevice)
                emitter.onSuccess(true)
            } else {
                // PIN_CODE pairing means the TV asks for a PIN. The user's code reaches it later
                // through sendPairKey, which uses connectingDevice.
                connectableDevice.pairingType = DeviceService.PairingType.PIN_CODE
                connectingDevice = connectableDevice
                // Listeners from earlier connect calls are removed so their emitters are not
                // signalled again. After this, connectListener and this call's listener both
                // report to deviceEmitter; ConnectDeviceListener tells Flutter of PIN requests
                // and failures.
                for (listener in connectableDevice.listeners) {
                    connectableDevice.removeListener(listener)
                }
                connectableDevice.addListener(connectListener)
                connectableDevice.addListener(object : ConnectableDeviceListener {
                    override fun onDeviceReady(device: ConnectableDevice?) {
                        device?.let {
                            // Events from a device that fails isLGDevice are ignored, so this
                            // Single is left waiting for a signal from another listener.
                            if (isLGDevice(it)) {
                                deviceEmitter.onNext(Pair(deviceConverter(it), null))
                                connectedDevice = it
                                setUpServices(it)
                                emitter.onSuccess(true)
                            }
                        }
                    }

                    override fun onDeviceDisconnected(device: ConnectableDevice?) {
                        device?.let {
                            if (isLGDevice(it)) {
                                deviceEmitter.onNext(Pair(deviceConverter(it), DeviceDisconnectedException()))
                                emitter.onSuccess(false)
                            }
                        }
                    }

                    override fun onPairingRequired(
                        device: ConnectableDevice?,
                        service: DeviceService?,
                        pairingType: DeviceService.PairingType?,
                    ) {
                        device?.let {
                            if (isLGDevice(it)){
                                // Pairing required ends the Single with false. Pairing then
                                // continues outside this Single, through sendPairKey.
                                deviceEmitter.onNext(Pair(deviceConverter(it), CommunicationException()))
                                emitter.onSuccess(false)
                            }
                        }
                    }

                    override fun onCapabilityUpdated(
                        device: ConnectableDevice?,
                        added: MutableList<String>?,
                        removed: MutableList<String>?,
                    ) {

                    }

                    override fun onConnectionFailed(device: ConnectableDevice?, error: ServiceCommandError?) {
                        device?.let {
                            if (isLGDevice(it)){
                                // Only this exact error text maps to PairViaPinCodeException;
                                // every other failure becomes CommunicationException. The same
                                // exception goes to deviceEmitter and, while still open, to the Single.
                                val ex = if (error.toString() == "(f) Failed to pair"){
                                    PairViaPinCodeException()
                                }else{
                                    CommunicationException()
                                }
                                deviceEmitter.onNext(Pair(deviceConverter(it),ex))
                                if (!emitter.isDisposed) emitter.onError(ex)
                            }
                        }
                    }

                })
                connectableDevice.addListener(ConnectDeviceListener(this, emitter))
                // connect() is called only after all listeners are attached, so even an immediate
                // ready or failure callback reaches them.
                connectableDevice.connect()
                Log.d(TAG, "start connect: $connectableDevice")
            }
        }
    }

    /**
     * Starts from toDTODevice and forces DeviceType.LG only when isLGDevice holds. Any other
     * device keeps whatever type toDTODevice gave it.
     */
    internal fun deviceConverter(device: ConnectableDevice): Device {
        val isLGDevice = isLGDevice(device)
        val tempDevice = device.toDTODevice()
        if(isLGDevice) tempDevice.deviceType = DeviceType.LG
        return tempDevice
    }

    /**
     * If nothing is connected, or the address differs, the Single gives false.
     */
    fun disconnect(device: Device): Single<Boolean> {
        return Single.create { emitter ->
            if (connectedDevice == null) {
                emitter.onSuccess(false)
                return@create
            }
            if (connectedDevice!!.ipAddress == device.address) {
                // Listeners are removed first, so the disconnect sends nothing to deviceEmitter or
                // to earlier Singles. stopUpdating ends position polling before the device goes
                // away.
                for (listener in connectedDevice!!.listeners) {
                    connectedDevice?.removeListener(listener)
                }
                stopUpdating()
                connectedDevice!!.disconnect()
                emitter.onSuccess(true)
            } else {
                emitter.onSuccess(false)
            }
        }
    }

    /**
     * Services are registered before discovery starts. Each subscription adds another listener to
     * the shared DiscoveryManager, removed when the subscription is disposed. listDevice holds each
     * device once, but a device reported again is still emitted again.
     */
    fun discover(deviceType: DeviceType, servicesMap: Map<String, String>): Observable<Device> {
        return Observable.create { emitter ->
            registerDeviceService(deviceType, servicesMap)
            DiscoveryManager.getInstance()
                .addListener(object : DiscoveryManagerListener {
                    override fun onDeviceAdded(manager: DiscoveryManager?, device: ConnectableDevice?) {
                        device?.let {
                            if (isLGDevice(it)) {
                                // listDevice uses ConnectableDevice equality to avoid a second
                                // entry, but the device is still emitted each time it is added.
                                if (!listDevice.contains(it)) listDevice.add(it)
                                emitter.onNext(deviceConverter(it))
                            }
                        }
                    }

                    override fun onDeviceUpdated(manager: DiscoveryManager?, device: ConnectableDevice?) {
                    }

                    override fun onDeviceRemoved(manager: DiscoveryManager?, device: ConnectableDevice?) {
                    }

                    override fun onDiscoveryFailed(manager: DiscoveryManager?, error: ServiceCommandError?) {
                    }
                }.also { listener ->
                    emitter.setCancellable { DiscoveryManager.getInstance().removeListener(listener) }
                })
            DiscoveryManager.getInstance().start()
        }
    }

    /**
     * Both checks must pass. The manufacturer match is case-insensitive and matches any substring:
     * "LG Electronics" gives true, and a null manufacturer gives false.
     */
    internal fun isLGDevice(device: ConnectableDevice):Boolean{
        return device.getServiceClass() == "WebOSTVService"
            && device.manufacturer?.lowercase()?.contains("lg") == true
    }

    /**
     * Needs a connected device, because deviceLauncher is set only by setUpServices. While it is
     * null, the call is skipped and the Observable never emits or terminates.
     */
    fun listChannel(): Observable<List<Any>> {
        Log.d(TAG, "listChannel : listDevice $listDevice")
        return Observable.create { emitter ->
            Log.d(TAG, "launcher = $deviceLauncher")
            deviceLauncher?.getAppList(object : Launcher.AppListListener {
                override fun onError(error: ServiceCommandError?) {
                    Log.e(TAG, "openChannel error: " + error?.message)
                    if (!emitter.isDisposed) {
                        // The SDK error shows only in the log. Subscribers always receive
                        // ChannelListException, and only while they are still subscribed.
                        emitter.onError(ChannelListException())
                    }
                }

                override fun onSuccess(list: MutableList<AppInfo>?) {
                    Log.d(TAG, "listChannel success: $list")
                    val channelList = mutableListOf<Channel>()
                    if (list != null && list.size != 0) {
                        list.forEach { appInfo ->
                            if (appInfo.rawData != null) {
                                try {
                                    Log.d(TAG, " channel: " + appInfo.rawData)
                                    // largeIcon is preferred, and an empty value falls back to
                                    // icon. If either key is missing, getString throws, so that
                                    // app is left out of the list while the others are still
                                    // emitted.
                                    var icon = appInfo.rawData.getString("largeIcon")
                                    if(icon.isEmpty()){
                                        icon = appInfo.rawData.getString("icon")
                                    }
                                    val channelInfo = Channel(appInfo.id, appInfo.name, icon)
                                    channelList.add(channelInfo)
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                        emitter.onNext(channelList)
                    } else {
                        // A null or empty app list gives an empty list, and the Observable then
                        // completes just as it does with a full list.
                        emitter.onNext(emptyList())
                    }
                    emitter.onComplete()
                }
            })
        }
    }

    /**
     * Stops polling and stops discovery on the shared manager. The capability handles and
     * connectedDevice are left as they are.
     */
    fun onDestroy() {
        stopUpdating()
        DiscoveryManager.getInstance().stop()
    }

    fun openChannel(channelID: String): Observable<Boolean> {
        return Observable.create { emitter ->
            // The voice search app keeps its own session, which is closed before relaunching
            if (channelID == "com.webos.app.voice") {
                if (searchSession != null) {
                    searchSession?.close(object : ResponseListener<Any?> {
                        override fun onError(error: ServiceCommandError?) {
                            Log.e(TAG, "error " + error?.message)
                        }

                        override fun onSuccess(nullResponse: Any?) {
                            Log.e(TAG, "close search success")
                        }
                    })
                    // searchSession is cleared without waiting for the close callback. The 500 ms
                    // sleep then blocks the subscribing thread before the voice app is launched
                    // again.
                    searchSession = null
                    Thread.sleep(500)
                }
            }
            // The voice app's session goes to searchSession through OpenChannelListener.
            deviceLauncher?.launchApp(
                channelID,
                if (channelID == "com.webos.app.voice") OpenChannelListener(this, emitter) else object : Launcher.AppLaunchListener {
                    // Stores the session so closeMedia or stopBroadcast can close this app later,
                    // then emits true and completes.
                    override fun onSuccess(session: LaunchSession?) {
                        launchSession = session
                        emitter.onNext(true)
                        emitter.onComplete()
                    }

                    override fun onError(error: ServiceCommandError) {
                        Log.e(TAG, "openChannel error: " + error.message)
                        if (!emitter.isDisposed) {
                            emitter.onError(error)
                        }
                    }
                }
            )
        }

    }

    /**
     * Fire-and-forget form of closeMedia, used by playMedia: no result is reported, and
     * launchSession is cleared whether the close succeeds or fails.
     */
    private fun performCloseMedia() {
        if (launchSession == null) {
            postCommand(Command.HOME)
            return
        }
        if (launchSession != null) {
            launchSession!!.close(object : ResponseListener<Any?> {
                override fun onSuccess(`object`: Any?) {
                    launchSession = null
                }

                override fun onError(error: ServiceCommandError) {
                    launchSession = null
                }
            })
        }
    }
    /**
     * stopUpdating runs when playMedia is called, not on subscription. Only inPlaylist = true
     * keeps the current media open; false and null both close it, so the default null closes it
     * too.
     */
    fun playMedia(url: String, mimeType: String, title: String,description: String,icon: String, loop: Boolean,inPlaylist: Boolean? = false): Observable<Boolean> {
        stopUpdating()
        return Observable.create { emitter ->
            if (inPlaylist != true) {
                performCloseMedia()
                // The sleep blocks for 500 ms after the close request; it does not wait for the
                // close callback.
                Thread.sleep(500)
            }
            val media = MediaInfo.Builder(url, mimeType)
                .setTitle(title)
                .setDescription(description)
                .setIcon(icon).build()
            val playMediaListener = object : MediaPlayer.LaunchListener{
                override fun onSuccess(`object`: MediaPlayer.MediaLaunchObject?) {
                    // The new launch session and media control replace the previous ones. The
                    // play-state subscription then drives polling and Flutter state through
                    // playStateListener, and the Observable completes without emitting a value.
                    launchSession = `object`!!.launchSession
                    deviceMediaControl = `object`.mediaControl
                    if(deviceMediaControl != null) {
                        deviceMediaControl!!.subscribePlayState(playStateListener)
                        //get total duration
                        if (connectedDevice != null) {
                            if (connectedDevice!!.hasCapability(MediaControl.Duration)) {
                                deviceMediaControl!!.getDuration(durationListener)
                            }
                        }
                    }
                    emitter.onComplete()
                }

                override fun onError(error: ServiceCommandError?) {
                    Log.e(TAG, "playMedia error: ${error?.message}")
                    if (!emitter.isDisposed) {
                        emitter.onError(error ?: Throwable("playMedia failed"))
                    }
                    // On a failed launch, BACK is sent to the TV after the error goes to any
                    // subscriber that is still subscribed.
                    postCommand(Command.BACK)
                }
            }
            // With no media player capability, nothing is launched and the Observable never
            // terminates.
            if (deviceMediaPlayer != null) {
                deviceMediaPlayer!!.playMedia(media, loop, playMediaListener)
            }
        }

    }

    /**
     * Chooses between pause and play from the last reported mPlayState, not from isPlaying. Errors
     * are ignored here, unlike the PLAY and PAUSE commands, which report errors to Flutter.
     */
    private fun playPause(){
        if(mPlayState == MediaControl.PlayStateStatus.Playing){
            deviceMediaControl?.pause(object : ResponseListener<Any?> {
                override fun onSuccess(`object`: Any?) {
                    isPlaying = false
                }

                override fun onError(error: ServiceCommandError) {

                }
            })
        }else if(mPlayState == MediaControl.PlayStateStatus.Paused){
            deviceMediaControl?.play(object : ResponseListener<Any?> {
                override fun onSuccess(`object`: Any?) {
                    isPlaying = true
                }

                override fun onError(error: ServiceCommandError) {

                }
            })
        }
    }

    fun pair(device: Device): Observable<Void> {
        return Observable.create { emitter ->
        }
    }

    /**
     * Map keys are simple class names under com.connectsdk.service and values are names under
     * com.connectsdk.discovery.provider. So {"WebOSTVService": "SSDPDiscoveryProvider"} registers
     * the same pair as the empty-map default. An unknown name makes Class.forName throw, which
     * becomes the discover Observable's error.
     */
    private fun registerDeviceService(
        deviceType: DeviceType,
        deviceServices: Map<String, String>,
    ) {
        if (currentDeviceType == null) {
            when (deviceType) {
                DeviceType.LG -> {
                    DiscoveryManager.getInstance()
                        .setPairingLevel(DiscoveryManager.PairingLevel.ON)
                    if (deviceServices.isEmpty()) {
                        DiscoveryManager.getInstance().registerDeviceService(
                            Class.forName("com.connectsdk.service.WebOSTVService") as Class<DeviceService>,
                            Class.forName("com.connectsdk.discovery.provider.SSDPDiscoveryProvider") as Class<DiscoveryProvider>
                        )
                    } else {
                        deviceServices.forEach { service ->
                            DiscoveryManager.getInstance().registerDeviceService(
                                Class.forName("com.connectsdk.service." + service.key) as Class<DeviceService>,
                                Class.forName("com.connectsdk.discovery.provider." + service.value) as Class<DiscoveryProvider>
                            )
                        }
                    }
                }
                else -> {
                    DiscoveryManager.getInstance()
                        .setPairingLevel(DiscoveryManager.PairingLevel.ON)
                    // Any type other than LG registers the SDK's default device types, ignoring
                    // deviceServices. Pairing level is ON in both branches.
                    DiscoveryManager.getInstance().registerDefaultDeviceTypes()
                }
            }
        }
        // Updated on every call, even when registration is skipped.
        currentDeviceType = deviceType
    }

    /**
     * Runs when a device becomes ready or is found already connected, and replaces every
     * capability handle. The volume reply is posted to the main looper before it goes to Flutter.
     */
    internal fun setUpServices(device: ConnectableDevice) {
        deviceTVControl = device.getCapability(TVControl::class.java)
        devicePowerControl = device.getCapability(PowerControl::class.java)
        deviceKeyControl = device.getCapability(KeyControl::class.java)
        deviceVolumeControl = device.getCapability(VolumeControl::class.java)
        if (deviceVolumeControl != null) {
            deviceVolumeControl!!.getVolume(object : VolumeControl.VolumeListener {
                override fun onSuccess(volume: Float?) {
                    if(volume != null) {
                        Handler(Looper.getMainLooper()).post {
                            val volumeInfo = Community.VolumeInfo()
                            volumeInfo.volume = volume.toDouble()
                            flutterCommunityApi?.notifyVolumeState(
                                volumeInfo,
                            ) {
                                Log.i(TAG, "received reply notifyVolumeState")
                            }
                        }
                    }
                }

                override fun onError(error: ServiceCommandError?) {
                }
            })
        }

        deviceLauncher = device.getCapability(Launcher::class.java)
        deviceMediaControl = device.getCapability(MediaControl::class.java)
        deviceMediaPlayer = device.getCapability(MediaPlayer::class.java)
        deviceTextInputControl = device.getCapability(TextInputControl::class.java)
        // Reads the TV's mute state once, so the first MUTE press matches it rather than the
        // initial isMute value.
        if (deviceVolumeControl != null) {
            deviceVolumeControl!!.getMute(object : VolumeControl.MuteListener {
                override fun onSuccess(isMuted: Boolean?) {
                    if (isMuted == null) return
                    // isMute holds the value the next MUTE command sends, not the TV's current
                    // state, so it is stored inverted. If the TV reports muted (isMuted = true),
                    // isMute becomes false and the next MUTE sends setMute(false), which unmutes.
                    isMute = !isMuted
                }

                override fun onError(error: ServiceCommandError?) {
                }
            })
        }
    }

    /**
     * isPlaying is reported for Playing and Buffering; isFinish only for Finished. Playing starts
     * position polling and refreshes the duration. Finished stops polling and, 1 s later on the
     * main thread, sends position and total of -1. Every other state stops polling. A null state
     * changes nothing.
     */
    internal val playStateListener: MediaControl.PlayStateListener = object : MediaControl.PlayStateListener {
        override fun onSuccess(playState: MediaControl.PlayStateStatus?) {
            Log.d(TAG, "playMedia PlayStateListener success: " + playState)
            if (playState == null) {
                return
            }
            // Stored before Flutter is told, so a PLAY_PAUSE handled after this point acts on the
            // new state.
            mPlayState = playState
            val stateInfo = Community.StateInfo()
            stateInfo.isPlaying =  playState == MediaControl.PlayStateStatus.Playing || playState == MediaControl.PlayStateStatus.Buffering
            stateInfo.isFinish = playState == MediaControl.PlayStateStatus.Finished
            flutterCommunityApi?.notifyMediaPlayState(
                stateInfo,
            ) {
                Log.i(TAG, "received reply notifyMediaPlayState isFinish = ${stateInfo.isFinish}")
            }
            when (playState) {
                MediaControl.PlayStateStatus.Playing -> {
                    startUpdating()

                    // The duration is fetched again on each Playing state, so totalMilliSeconds
                    // follows the media that is playing.
                    if (deviceMediaControl != null) {
                        if (connectedDevice != null) {
                            if (connectedDevice!!.hasCapability(MediaControl.Duration)) {
                                deviceMediaControl!!.getDuration(durationListener)
                            }
                        }
                    }
                }
                MediaControl.PlayStateStatus.Finished -> {
                    stopUpdating()
                    val seekingInfo = Community.SeekingInfo()
                    seekingInfo.totalMilliSeconds = -1
                    seekingInfo.position = -1
                    // The 1 s delay runs on the main looper, after polling has already been
                    // stopped above.
                    Handler(Looper.getMainLooper()).postDelayed({
                        flutterCommunityApi?.notifyMediaSeeking(
                            seekingInfo
                        ) {
                            Log.i(TAG, "received reply notifyMediaSeeking")
                        }
                    }, 1000)
                }
                else -> {
                    stopUpdating()
                }
            }
        }

        override fun onError(error: ServiceCommandError?) {
            Log.e(TAG, "playMedia PlayStateListener error: " + error?.message)
        }
    }

    /**
     * A non-null duration replaces totalMilliSeconds; a null one leaves the old value. The log
     * line runs before the update.
     */
    private val durationListener: MediaControl.DurationListener =
        object : MediaControl.DurationListener {
            override fun onError(error: ServiceCommandError?) {
                Log.e(TAG, "playMedia DurationListener error: " + error?.message)
            }

            override fun onSuccess(duration: Long?) {
                Log.d(TAG, "playMedia DurationListener success: $totalMilliSeconds")
                if (duration != null) totalMilliSeconds = duration
            }
        }

    /**
     * Any running timer is cancelled first, so at most one poll is scheduled. Ticks run on the
     * Timer's own thread every REFRESH_INTERVAL_MS, starting at once. Each tick skips when there
     * is no control, no device or no Position capability, and each position is posted to the main
     * looper with the current totalMilliSeconds.
     */
    private fun startUpdating() {
        if (refreshTimer != null) {
            refreshTimer!!.cancel()
            refreshTimer = null
        }
        refreshTimer = Timer()
        refreshTimer?.schedule(object : TimerTask() {
            override fun run() {
                Log.d("LG", "Updating information")
                if (deviceMediaControl == null) return

                if (connectedDevice == null) return

                if (connectedDevice!!.hasCapability(MediaControl.Position)) {
                    deviceMediaControl?.getPosition(object : MediaControl.PositionListener {
                        override fun onSuccess(position: Long?) {
                            if (position == null) return
                            val seekingInfo = Community.SeekingInfo()
                            seekingInfo.totalMilliSeconds = totalMilliSeconds
                            seekingInfo.position = position
                            Handler(Looper.getMainLooper()).post {
                                flutterCommunityApi?.notifyMediaSeeking(
                                    seekingInfo
                                ) {
                                    Log.i(TAG, "received reply notifyMediaSeeking")
                                }
                            }
                        }

                        override fun onError(error: ServiceCommandError?) {
                        }
                    })
                }
            }
        }, 0, REFRESH_INTERVAL_MS.toLong())
    }

    /**
     * Does nothing without a timer. Timer.cancel lets a tick that is already running finish, but
     * no further ticks start.
     */
    private fun stopUpdating() {
        if (refreshTimer == null) {
            return
        }
        refreshTimer!!.cancel()
        refreshTimer = null
    }

    /**
     * Uses the application context, so DiscoveryManager does not keep the caller's Activity. Calls
     * after the first are ignored.
     */
    fun initContext(context: Context) {
        if (wasInitialized) {
            return
        }
        DiscoveryManager.init(context.applicationContext)
        wasInitialized = true
    }

    fun isSupportBrowser(): Boolean {

        if (connectedDevice == null) return false
        // True only for a device that is still connected and advertises browser launching with
        // parameters.
        return connectedDevice!!.isConnected && connectedDevice!!.hasCapability(Launcher.Browser_Params)
    }

    /**
     * Works only on a connected device and goes through its launcher directly, not through
     * deviceLauncher. The browser session is stored in launchSession for stopBroadcast, errors are
     * only logged, and nothing happens when not connected.
     */
    fun connectBroadcast(url: String) {
        if (connectedDevice != null) {
            if (connectedDevice!!.isConnected) {
                connectedDevice!!.launcher
                    .launchBrowser(url, object : Launcher.AppLaunchListener {
                        override fun onSuccess(session: LaunchSession?) {
                            launchSession = session
                        }

                        override fun onError(error: ServiceCommandError?) {

                            Log.d(TAG, "connectBroadcast : " + error?.message)
                        }
                    })
            }
        }
    }

    fun postCommand(command: Command) {
        // Shared by most commands: failures go to Flutter as a ConnectionError with category
        // PRESS_REMOTE_FAIL, the error message and, when known, the connected device and its
        // service class. MUTE, PLAY and PAUSE use their own listeners so they can also update
        // state on success.
        val responseListener: ResponseListener<Any?> = object : ResponseListener<Any?> {
            override fun onSuccess(response: Any?) {
                Log.i("ChromeCastRepository", "postCommand success")
            }

            override fun onError(error: ServiceCommandError?) {
                val connectError = Community.ConnectionError()
                connectError.category = AnalyticEvent.PRESS_REMOTE_FAIL
                if (error != null) {
                    connectError.cause = error.message
                }
                if(connectedDevice != null) {
                    connectError.device = connectedDevice!!.toDTODevice().toCommunityDevice()
                    connectError.serviceType = connectedDevice!!.getServiceClass()
                }
                flutterCommunityApi?.notifyConnectionError(
                    connectError,
                ) {
                    Log.i("ChromeCastRepository", "received reply notifyConnectionError")
                }
            }
        }
        when (command) {
            Command.POWER -> devicePowerControl?.powerOff(responseListener)
            // Sends the stored isMute and flips it only on success. With isMute = true the TV is
            // muted and isMute becomes false, so the next press unmutes. After a failed press, the
            // next press sends the same value again.
            Command.MUTE -> deviceVolumeControl?.setMute(
                isMute,
                object : ResponseListener<Any?> {
                    override fun onSuccess(responseObject: Any?) {
                        isMute = !isMute
                    }

                    override fun onError(error: ServiceCommandError?) {
                        val connectError = Community.ConnectionError()
                        connectError.category = AnalyticEvent.PRESS_REMOTE_FAIL
                        if (error != null) {
                            connectError.cause = error.message
                        }
                        if(connectedDevice != null) {
                            connectError.device = connectedDevice!!.toDTODevice().toCommunityDevice()
                            connectError.serviceType = connectedDevice!!.getServiceClass()
                        }
                        flutterCommunityApi?.notifyConnectionError(
                            connectError,
                        ) {
                            Log.i("ChromeCastRepository", "received reply notifyConnectionError")
                        }
                    }
                }
            )
            Command.VOLUME_UP -> deviceVolumeControl?.volumeUp(responseListener)
            Command.VOLUME_DOWN -> deviceVolumeControl?.volumeDown(responseListener)
            Command.CH_DOWN -> deviceTVControl?.channelDown(responseListener)
            Command.CH_UP -> deviceTVControl?.channelUp(responseListener)
            Command.BACK -> deviceKeyControl?.back(responseListener)
            Command.HOME -> deviceKeyControl?.home(responseListener)
            Command.PLAY -> deviceMediaControl?.play(object : ResponseListener<Any?> {
                override fun onSuccess(responseObject: Any?) {
                    isPlaying = true
                }

                override fun onError(error: ServiceCommandError?) {
                    val connectError = Community.ConnectionError()
                    connectError.category = AnalyticEvent.PRESS_REMOTE_FAIL
                    if (error != null) {
                        connectError.cause = error.message
                    }
                    if(connectedDevice != null) {
                        connectError.device = connectedDevice!!.toDTODevice().toCommunityDevice()
                        connectError.serviceType = connectedDevice!!.getServiceClass()
                    }
                    flutterCommunityApi?.notifyConnectionError(
                        connectError,
                    ) {
                        Log.i("ChromeCastRepository", "received reply notifyConnectionError")
                    }
                }
            })
            Command.PAUSE -> deviceMediaControl?.pause(object : ResponseListener<Any?> {
                override fun onSuccess(responseObject: Any?) {
                    isPlaying = false
                }

                override fun onError(error: ServiceCommandError?) {
                    val connectError = Community.ConnectionError()
                    connectError.category = AnalyticEvent.PRESS_REMOTE_FAIL
                    if (error != null) {
                        connectError.cause = error.message
                    }
                    if(connectedDevice != null) {
                        connectError.device = connectedDevice!!.toDTODevice().toCommunityDevice()
                        connectError.serviceType = connectedDevice!!.getServiceClass()
                    }
                    flutterCommunityApi?.notifyConnectionError(
                        connectError,
                    ) {
                        Log.i("ChromeCastRepository", "received reply notifyConnectionError")
                    }
                }
            })
            // PLAY_PAUSE goes through playPause, whose errors are not reported to Flutter.
            Command.PLAY_PAUSE -> playPause()
            Command.LEFT -> deviceKeyControl?.left(responseListener)
            Command.RIGHT -> deviceKeyControl?.right(responseListener)
            Command.UP -> deviceKeyControl?.up(responseListener)
            Command.DOWN -> deviceKeyControl?.down(responseListener)
            Command.OK -> deviceKeyControl?.ok(responseListener)
            Command.SEEK_BACKWARD -> deviceMediaControl?.rewind(responseListener)
            Command.SEEK_FORWARD -> deviceMediaControl?.fastForward(responseListener)
            Command.ENTER -> deviceKeyControl?.sendKeyCode(
                KeyControl.KeyCode.ENTER,
                responseListener
            )
            Command.KEY_NUMBER_1 -> deviceKeyControl?.sendKeyCode(
                KeyControl.KeyCode.NUM_1,
                responseListener
            )
            Command.KEY_NUMBER_2 -> deviceKeyControl?.sendKeyCode(
                KeyControl.KeyCode.NUM_2,
                responseListener
            )
            Command.KEY_NUMBER_3 -> deviceKeyControl?.sendKeyCode(
                KeyControl.KeyCode.NUM_3,
                responseListener
            )
            Command.KEY_NUMBER_4 -> deviceKeyControl?.sendKeyCode(
                KeyControl.KeyCode.NUM_4,
                responseListener
            )
            Command.KEY_NUMBER_5 -> deviceKeyControl?.sendKeyCode(
                KeyControl.KeyCode.NUM_5,
                responseListener
            )
            Command.KEY_NUMBER_6 -> deviceKeyControl?.sendKeyCode(
                KeyControl.KeyCode.NUM_6,
                responseListener
            )
            Command.KEY_NUMBER_7 -> deviceKeyControl?.sendKeyCode(
                KeyControl.KeyCode.NUM_7,
                responseListener
            )
            Command.KEY_NUMBER_8 -> deviceKeyControl?.sendKeyCode(
                KeyControl.KeyCode.NUM_8,
                responseListener
            )
            Command.KEY_NUMBER_9 -> deviceKeyControl?.sendKeyCode(
                KeyControl.KeyCode.NUM_9,
                responseListener
            )
            Command.KEY_NUMBER_0 -> deviceKeyControl?.sendKeyCode(
                KeyControl.KeyCode.NUM_0,
                responseListener
            )
            Command.KEY_MENU -> deviceKeyControl?.sendKeyCode(
                KeyControl.KeyCode.MENU,
                responseListener
            )
            Command.KEY_RED -> deviceKeyControl?.sendKeyCode(
                KeyControl.KeyCode.RED,
                responseListener
            )
            Command.KEY_GREEN -> deviceKeyControl?.sendKeyCode(
                KeyControl.KeyCode.GREEN,
                responseListener
            )
            Command.KEY_YELLOW -> deviceKeyControl?.sendKeyCode(
                KeyControl.KeyCode.YELLOW,
                responseListener
            )
            Command.KEY_BLUE -> deviceKeyControl?.sendKeyCode(
                KeyControl.KeyCode.BLUE,
                responseListener
            )

            Command.KEY_3D -> deviceTVControl?.set3DEnabled(true, responseListener)
            Command.KEY_SMART -> deviceTVControl?.set3DEnabled(false, responseListener)
            else -> {}
        }
    }

    /**
     * The position is passed to the media control unchanged, and the result is only logged.
     * Without a media control the call is skipped.
     */
    fun seek(position: Long) {
        Log.d(TAG, "seek position: $position")
        deviceMediaControl?.seek(position, object : ResponseListener<Any?> {
            override fun onSuccess(response: Any?) {
                Log.d(TAG, "seek success")
            }

            override fun onError(error: ServiceCommandError?) {
                Log.e(TAG, "seek error: " + error?.message)
            }
        })
    }

    /**
     * Only reaches a device that connect started connecting; if connect never took that path, this
     * does nothing.
     */
    fun sendPairKey(key: String) {
        Log.d(TAG, "sendPairingKey")
        connectingDevice?.sendPairingKey(key)
    }

    /**
     * A new text-input status subscription, with empty callbacks, is made on every call before the
     * text is sent. A null text is sent as "".
     */
    fun sendText(text: String?) {
        deviceTextInputControl?.subscribeTextInputStatus(object : TextInputControl.TextInputStatusListener {
            override fun onSuccess(status: TextInputStatusInfo?) {
            }

            override fun onError(error: ServiceCommandError?) {
            }
        })
        if (text == null) {
            deviceTextInputControl?.sendText("")
        } else {
            deviceTextInputControl?.sendText(text)
        }
    }

    fun setFlutterApi(api: Community.Api) {
        flutterCommunityApi = api
    }

    /**
     * The volume is passed straight to the TV, and both success and failure are ignored.
     */
    fun setVolume(volume: Float) {
        deviceVolumeControl?.setVolume(volume, object : ResponseListener<Any?> {
            override fun onSuccess(response: Any?) {
            }

            override fun onError(error: ServiceCommandError?) {
            }
        })
    }

    /**
     * A connected device with a session closes that app: success clears the session, failure sends
     * BACK. With no session, BACK is sent. A session on a disconnected device is left untouched.
     */
    fun stopBroadcast() {
        if (connectedDevice == null) return
        if (connectedDevice!!.isConnected && launchSession != null) {
            connectedDevice!!.launcher
                .closeApp(launchSession, object : ResponseListener<Any?> {
                    override fun onSuccess(response: Any?) {
                        launchSession = null
                    }

                    override fun onError(error: ServiceCommandError?) {
                        Log.d(TAG, "connectBroadcast : " + error?.message)
                        postCommand(Command.BACK)
                    }
                })
        }else if(launchSession == null){
            postCommand(Command.BACK)
        }
    }

    /**
     * Stops the shared manager for every subscriber, but the discover listeners stay attached
     * until their subscriptions are disposed.
     */
    fun stopDiscover() {
        DiscoveryManager.getInstance().stop()
    }

}
