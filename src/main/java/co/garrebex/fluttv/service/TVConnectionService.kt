/*
 * Routes TV-control calls from one caller to whichever of six per-brand repositories matches the
 * device type currently in use, plus an optional all-brand repository used only for discovery. All
 * six brand repositories are built when the class is constructed. They share the same event
 * emitter and the same device list instance. A private current-type field decides where most calls
 * go. connectDevice sets it, as does discoverDevices for any single type, and disconnectDevice
 * clears it to NONE. Calls for a type with no matching branch do nothing: they return an empty
 * Observable, Single.just(false) or null.
 */
package co.garrebex.fluttv.service

import android.content.Context
import android.util.Log

import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.all.AllRepository
import co.garrebex.fluttv.service.chromecast.ChromeCastRepository
import co.garrebex.fluttv.service.firetv.FireTVRepository
import co.garrebex.fluttv.service.lg.LGRepository
import co.garrebex.fluttv.service.roku.RokuRepository
import co.garrebex.fluttv.service.samsung.SamsungRepository
import co.garrebex.fluttv.service.vizio.VizioRepository

import com.connectsdk.device.ConnectableDevice
import com.connectsdk.discovery.DiscoveryManager

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Single

/**
 * deviceEmitter is handed unchanged to each brand repository, so device events from any brand
 * reach this one emitter as a device paired with an optional error.
 */
class TVConnectionService(val deviceEmitter: ObservableEmitter<Pair<Device, Throwable?>>) :
    ConnectionService {

    /**
     * The same list instance goes to every brand repository and to AllRepository, so any entry one
     * of them stores is visible to all the others.
     */
    private val listDevice = mutableListOf<ConnectableDevice>()
    private var rokuRepo = RokuRepository(deviceEmitter, listDevice)
    /**
     * Starts as NONE, so every call routed on this field falls to its else branch until
     * connectDevice or discoverDevices sets a brand.
     */
    private var _deviceType: DeviceType = DeviceType.NONE
    private var chromecastRepo: ChromeCastRepository = ChromeCastRepository(deviceEmitter, listDevice)
    private var samsungRepo: SamsungRepository = SamsungRepository(deviceEmitter, listDevice)
    private var lgRepo: LGRepository = LGRepository(deviceEmitter, listDevice)
    private var vizioRepo: VizioRepository = VizioRepository(deviceEmitter, listDevice)
    private var fireTVRepo: FireTVRepository = FireTVRepository(deviceEmitter, listDevice)
    /**
     * Stays null until initAllRepositoryContext runs; besides backing ALL discovery, whether it is
     * non-null decides if connectDevice changes the DiscoveryManager pairing level.
     */
    private var allRepository: AllRepository? = null

    /**
     * For NONE, ALL or any unlisted type this returns Observable.empty(), which completes without
     * emitting, so a subscriber receives neither true nor false.
     */
    override fun closeMedia(): Observable<Boolean> {
        return when (_deviceType) {
            DeviceType.ROKU -> rokuRepo.closeMedia()
            DeviceType.CHROMECAST -> chromecastRepo.closeMedia()
            DeviceType.SAMSUNG -> samsungRepo.closeMedia()
            DeviceType.LG -> lgRepo.closeMedia()
            DeviceType.VIZIO -> vizioRepo.closeMedia()
            DeviceType.FIRETV -> fireTVRepo.closeMedia()
            else -> Observable.empty()
        }
    }

    /**
     * A null url is ignored, and only Samsung, LG and Chromecast get the call; for any other
     * current type it silently does nothing.
     */
    fun connectBroadcast(url: String?) {
        url?.let {
            when (_deviceType) {
                DeviceType.SAMSUNG -> {
                    samsungRepo.connectBroadcast(url)
                }
                DeviceType.LG -> {
                    lgRepo.connectBroadcast(url)
                }
                DeviceType.CHROMECAST -> {
                    chromecastRepo.connectBroadcast(url)
                }
                else -> {}
            }
        }
    }

    override fun connectDevice(device: Device): Single<Boolean> {
        // The current type is assigned before the type is checked, so connecting with an
        // unsupported type still replaces the previous type and then yields false. The new type
        // also stays even if the returned Single later fails.
        _deviceType = device.deviceType
        return when (device.deviceType) {
            DeviceType.ROKU -> {
                // The pairing level is only touched after initAllRepositoryContext has run. Roku
                // sets it OFF, while Chromecast, Samsung, LG and FireTV set it ON.
                if (allRepository != null) {
                    DiscoveryManager.getInstance().pairingLevel = DiscoveryManager.PairingLevel.OFF
                }
                rokuRepo.connect(device)
            }
            DeviceType.CHROMECAST -> {
                if (allRepository != null) {
                    DiscoveryManager.getInstance().pairingLevel = DiscoveryManager.PairingLevel.ON
                }
                chromecastRepo.connect(device)
            }
            DeviceType.SAMSUNG -> {
                if (allRepository != null) {
                    DiscoveryManager.getInstance().pairingLevel = DiscoveryManager.PairingLevel.ON
                }
                samsungRepo.connect(device)
            }
            DeviceType.LG -> {
                if (allRepository != null) {
                    DiscoveryManager.getInstance().pairingLevel = DiscoveryManager.PairingLevel.ON
                }
                lgRepo.connect(device)
            }
            // Vizio leaves the pairing level as it is, so it keeps whatever the previous connect
            // set.
            DeviceType.VIZIO -> {
                vizioRepo.connect(device)
            }
            DeviceType.FIRETV -> {
                if (allRepository != null) {
                    DiscoveryManager.getInstance().pairingLevel = DiscoveryManager.PairingLevel.ON
                }
                fireTVRepo.connect(device)
            }
            else -> Single.just(false)
        }
    }

    /**
     * The branch is chosen from the argument's type, not from the current type. For example,
     * disconnecting a Roku while a Chromecast is current still resets the current type to NONE.
     */
    override fun disconnectDevice(device: Device): Single<Boolean> {
        return when (device.deviceType) {
            DeviceType.ROKU -> {
                _deviceType = DeviceType.NONE
                rokuRepo.disconnect(device)
            }
            DeviceType.CHROMECAST -> {
                _deviceType = DeviceType.NONE
                chromecastRepo.disconnect(device)
            }
            DeviceType.SAMSUNG -> {
                _deviceType = DeviceType.NONE
                // Unlike the other brands, the Samsung repository's disconnect takes no device
                // argument.
                samsungRepo.disconnect()
            }
            DeviceType.LG -> {
                _deviceType = DeviceType.NONE
                lgRepo.disconnect(device)
            }
            DeviceType.VIZIO -> {
                _deviceType = DeviceType.NONE
                vizioRepo.disconnect(device)
            }
            DeviceType.FIRETV -> {
                _deviceType = DeviceType.NONE
                fireTVRepo.disconnect(device)
            }
            else -> Single.just(false)
        }
    }

    /**
     * The method declares ClassNotFoundException for callers, although none of the shown calls
     * throws it here.
     */
    @Throws(ClassNotFoundException::class)
    override fun discoverDevices(
        deviceType: DeviceType,
        services: Map<String, String>
    ): Observable<Device> {
        Log.d(
            "ConnectionService", "discoverDevices: " + deviceType.type
        )
        // ALL leaves the current type untouched, so calls after an all-brand discovery still go to
        // the last single brand used.
        if (deviceType != DeviceType.ALL) {
            _deviceType = deviceType
        }
        return when (deviceType) {
            DeviceType.ROKU -> rokuRepo.discover(deviceType, services)
            // The Chromecast repository's discover receives only the service map, not the device
            // type.
            DeviceType.CHROMECAST -> chromecastRepo.discover(services)
            DeviceType.SAMSUNG -> samsungRepo.discover(deviceType, services)
            DeviceType.LG -> lgRepo.discover(deviceType, services)
            DeviceType.VIZIO -> vizioRepo.discover(deviceType, services)
            DeviceType.FIRETV -> fireTVRepo.discover(deviceType, services)
            // The non-null assertion throws NullPointerException if initAllRepositoryContext has
            // not been called first.
            DeviceType.ALL -> allRepository!!.discover(deviceType, services)
            else -> Observable.empty()
        }
    }

    /**
     * Returns null rather than an empty Observable for types other than Roku, Chromecast and LG,
     * so callers must check for null.
     */
    fun displayImage(url: String, mimeType: String): Observable<Boolean>? {
        return when (_deviceType) {
            DeviceType.ROKU -> rokuRepo.displayImage(url, mimeType)
            DeviceType.CHROMECAST -> chromecastRepo.displayImage(url, mimeType)
            // LG has no image call here, so the image is sent through playMedia with empty title,
            // description and icon, loop false and inPlaylist true.
            DeviceType.LG -> lgRepo.playMedia(url, mimeType, "", "", "", false, true)
            else -> null
        }
    }

    /**
     * Only the first call builds the repository; later calls, even with a different context, keep
     * the first instance and its context.
     */
    fun initAllRepositoryContext(context: Context) {
        if (allRepository == null) {
            allRepository = AllRepository(listDevice)
            allRepository!!.initContext(context)
        }
    }

    /**
     * Only the six brand repositories get the context; AllRepository receives its context solely
     * through initAllRepositoryContext.
     */
    override fun initContext(context: Context) {
        rokuRepo.initContext(context)
        chromecastRepo.initContext(context)
        samsungRepo.initContext(context)
        lgRepo.initContext(context)
        vizioRepo.initContext(context)
        fireTVRepo.initContext(context)
    }

    /**
     * The answer depends on the string argument, compared against each DeviceType's type, not on
     * the current type. LG asks its repository, Samsung and Chromecast always give true, and every
     * other string gives false.
     */
    fun isSupportBrowser(deviceType: String): Boolean {
        var isSupportBrowser = false
        if (deviceType == DeviceType.LG.type) {
            isSupportBrowser = lgRepo.isSupportBrowser()
        } else if (deviceType == DeviceType.SAMSUNG.type || deviceType == DeviceType.CHROMECAST.type) {
            isSupportBrowser = true
        }
        return isSupportBrowser
    }

    /**
     * Only Roku and Chromecast get key holds; for every other current type the command is dropped
     * without notice.
     */
    override fun keyHold(command: Command) {
        if (_deviceType == DeviceType.ROKU) {
            rokuRepo.keyHold(command)
        }
        else if (_deviceType == DeviceType.CHROMECAST) {
            chromecastRepo.keyHold(command)
        }
    }

    /**
     * Pairs with keyHold, covering the same two brands, so a hold and its release go to the same
     * repository while the current type is unchanged.
     */
    override fun keyRelease(command: Command) {
        if (_deviceType == DeviceType.ROKU) {
            rokuRepo.keyRelease(command)
        } else if (_deviceType == DeviceType.CHROMECAST) {
            chromecastRepo.keyRelease(command)
        }
    }

    /**
     * Only Roku, Chromecast, LG and FireTV list channels; other types get an empty Observable that
     * completes without a list.
     */
    override fun listChannel(): Observable<List<Any>> {
        return when (_deviceType) {
            DeviceType.ROKU -> rokuRepo.listChannel()
            DeviceType.CHROMECAST -> chromecastRepo.listChannel()
            DeviceType.LG -> lgRepo.listChannel()
            DeviceType.FIRETV -> fireTVRepo.listChannel()
            else -> Observable.empty()
        }
    }

    /**
     * AllRepository is not destroyed here; only the six brand repositories are.
     */
    override fun onDestroy() {
        rokuRepo.onDestroy()
        chromecastRepo.onDestroy()
        samsungRepo.onDestroy()
        lgRepo.onDestroy()
        vizioRepo.onDestroy()
        fireTVRepo.onDestroy()
    }

    /**
     * Only Roku and Chromecast can open the browser, even though isSupportBrowser also reports
     * true for Samsung.
     */
    override fun openBrowser(contentID: String?): Observable<Boolean> {
        return when (_deviceType) {
            DeviceType.ROKU -> rokuRepo.openBrowser(contentID)
            DeviceType.CHROMECAST -> chromecastRepo.openBrowser(contentID)
            else -> Observable.empty()
        }
    }

    /**
     * Covers the same four brands as listChannel, so a channel ID listed by one brand can be
     * opened on that brand.
     */
    override fun openChannel(channelID: String): Observable<Boolean> {
        return when (_deviceType) {
            DeviceType.ROKU -> rokuRepo.openChannel(channelID)
            DeviceType.CHROMECAST -> chromecastRepo.openChannel(channelID)
            DeviceType.LG -> lgRepo.openChannel(channelID)
            DeviceType.FIRETV -> fireTVRepo.openChannel(channelID)

            else -> Observable.empty()
        }
    }

    /**
     * Like openNetflix and openYoutube, this supports only Roku and Chromecast; a null contentID
     * is passed on unchanged.
     */
    override fun openHulu(contentID: String?): Observable<Boolean> {
        return when (_deviceType) {
            DeviceType.ROKU -> rokuRepo.openHulu(contentID)
            DeviceType.CHROMECAST -> chromecastRepo.openHulu(contentID)
            else -> Observable.empty()
        }
    }

    override fun openNetflix(contentID: String?): Observable<Boolean> {
        return when (_deviceType) {
            DeviceType.ROKU -> rokuRepo.openNetflix(contentID)
            DeviceType.CHROMECAST -> chromecastRepo.openNetflix(contentID)
            else -> Observable.empty()
        }
    }

    /**
     * startTime is forwarded as given; no unit conversion or range check happens here.
     */
    override fun openYoutube(contentID: String?, startTime: Float): Observable<Boolean> {
        return when (_deviceType) {
            DeviceType.ROKU -> rokuRepo.openYoutube(contentID, startTime)
            DeviceType.CHROMECAST -> chromecastRepo.openYoutube(contentID, startTime)
            else -> Observable.empty()
        }
    }

    /**
     * Routed by the argument's type, not the current type, and the current type is not changed;
     * only Roku and Chromecast pair here.
     */
    override fun pair(device: Device): Observable<Boolean> {
        return if (device.deviceType == DeviceType.ROKU) {
            rokuRepo.pair(device)
        }
        else if (device.deviceType == DeviceType.CHROMECAST) {
            chromecastRepo.pair(device)
        }
        else {
            Observable.empty()
        }
    }

    /**
     * All six brands receive identical arguments, and a null inPlaylist is forwarded as null
     * without a default.
     */
    override fun playMedia(
        url: String,
        mimeType: String,
        title: String,
        description: String,
        icon: String,
        loop: Boolean,
        inPlaylist: Boolean?
    ): Observable<Boolean> {
        return when (_deviceType) {
            DeviceType.ROKU -> {
                rokuRepo.playMedia(
                    url,
                    mimeType,
                    title,
                    description,
                    icon,
                    loop,
                    inPlaylist
                )
            }
            DeviceType.CHROMECAST -> {
                chromecastRepo.playMedia(
                    url,
                    mimeType,
                    title,
                    description,
                    icon,
                    loop,
                    inPlaylist
                )
            }
            DeviceType.SAMSUNG -> {
                samsungRepo.playMedia(
                    url,
                    mimeType,
                    title,
                    description,
                    icon,
                    loop,
                    inPlaylist
                )
            }
            DeviceType.LG -> {
                lgRepo.playMedia(
                    url,
                    mimeType,
                    title,
                    description,
                    icon,
                    loop,
                    inPlaylist
                )
            }
            DeviceType.VIZIO -> {
                vizioRepo.playMedia(
                    url,
                    mimeType,
                    title,
                    description,
                    icon,
                    loop,
                    inPlaylist
                )
            }
            DeviceType.FIRETV -> {
                fireTVRepo.playMedia(
                    url,
                    mimeType,
                    title,
                    description,
                    icon,
                    loop,
                    inPlaylist
                )
            }
            else -> Observable.empty()
        }
    }

    /**
     * Each of the six brands receives commands. NONE and ALL drop the command, and there is no
     * return value to show that.
     */
    override fun postCommand(command: Command) {
        when (_deviceType) {
            DeviceType.ROKU -> {
                rokuRepo.postCommand(command)
            }
            DeviceType.CHROMECAST -> {
                chromecastRepo.postCommand(command)
            }
            DeviceType.LG -> {
                lgRepo.postCommand(command)
            }
            DeviceType.VIZIO -> {
                vizioRepo.postCommand(command)
            }
            DeviceType.FIRETV -> {
                fireTVRepo.postCommand(command)
            }
            DeviceType.SAMSUNG -> {
                samsungRepo.postCommand(command)
            }
            else -> {}
        }
    }

    /**
     * Roku is not covered, so seeking while a Roku is current does nothing.
     */
    override fun seek(position: Long) {
        when (_deviceType) {
            DeviceType.CHROMECAST -> {
                chromecastRepo.seek(position)
            }
            DeviceType.LG -> {
                lgRepo.seek(position)
            }
            DeviceType.VIZIO -> {
                vizioRepo.seek(position)
            }
            DeviceType.SAMSUNG -> {
                samsungRepo.seek(position)
            }
            DeviceType.FIRETV -> {
                fireTVRepo.seek(position)
            }
            else -> {}
        }
    }

    /**
     * Always goes to the FireTV repository, whatever the argument's type or the current type is.
     */
    override fun sendAdbConnect(device: Device): Observable<Boolean> {
        return fireTVRepo.sendAdbConnect(device)
    }


    /**
     * Raw data is forwarded only for Chromecast and dropped for every other current type.
     */
    override fun sendData(data: String) {
        if (_deviceType == DeviceType.CHROMECAST) {
            chromecastRepo.sendData(data)
        }
    }

    /**
     * Only LG receives the pairing key; with any other current type the key is discarded.
     */
    override fun sendPairKey(key: String) {
        if (_deviceType == DeviceType.LG) {
            lgRepo.sendPairKey(key)
        }
    }

    /**
     * Samsung is not covered, although it does receive postCommand; a null text is forwarded
     * unchanged.
     */
    override fun sendText(text: String?) {
        when (_deviceType) {
            DeviceType.ROKU -> {
                rokuRepo.sendText(text)
            }
            DeviceType.CHROMECAST -> {
                chromecastRepo.sendText(text)
            }
            DeviceType.LG -> {
                lgRepo.sendText(text)
            }
            DeviceType.VIZIO -> {
                vizioRepo.sendText(text)
            }
            DeviceType.FIRETV -> {
                fireTVRepo.sendText(text)
            }
            else -> {}
        }
    }

    /**
     * All six brand repositories receive the same Flutter API instance; AllRepository does not
     * receive it.
     */
    override fun setFlutterApi(flutterApi: Community.Api) {
        chromecastRepo.setFlutterApi(flutterApi)
        rokuRepo.setFlutterApi(flutterApi)
        samsungRepo.setFlutterApi(flutterApi)
        lgRepo.setFlutterApi(flutterApi)
        vizioRepo.setFlutterApi(flutterApi)
        fireTVRepo.setFlutterApi(flutterApi)
    }

    /**
     * Roku and FireTV are not covered, so setting the volume on them does nothing.
     */
    override fun setVolume(volume: Float) {
        when (_deviceType) {
            DeviceType.CHROMECAST -> {
               chromecastRepo.setVolume(volume)
            }
            DeviceType.LG -> {
                lgRepo.setVolume(volume)
            }
            DeviceType.VIZIO -> {
                vizioRepo.setVolume(volume)
            }
            DeviceType.SAMSUNG -> samsungRepo.setVolume(volume)
            else -> {}
        }
    }

    /**
     * Covers the three brands that take connectBroadcast, plus Roku.
     */
    fun stopBroadcast() {
        when (_deviceType) {
            DeviceType.SAMSUNG -> {
                samsungRepo.stopBroadcast()
            }
            DeviceType.LG -> {
                lgRepo.stopBroadcast()
            }
            DeviceType.CHROMECAST -> {
                chromecastRepo.stopBroadcast()
            }
            // Roku has no broadcast stop, so closeMedia is called instead (and subscribed, so it runs).
            DeviceType.ROKU -> {
                rokuRepo.closeMedia().subscribe({}, {})
            }
            else -> {}
        }
    }

    /**
     * The safe call is needed because AllRepository exists only after initAllRepositoryContext;
     * every brand repository is stopped whatever the current type is.
     */
    override fun stopDiscover() {
        chromecastRepo.stopDiscover()
        rokuRepo.stopDiscover()
        samsungRepo.stopDiscover()
        lgRepo.stopDiscover()
        vizioRepo.stopDiscover()
        fireTVRepo.stopDiscover()
        allRepository?.stopDiscover()
    }
}
