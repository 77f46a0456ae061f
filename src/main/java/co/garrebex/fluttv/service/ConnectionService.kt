package co.garrebex.fluttv.service

import android.content.Context
import co.garrebex.fluttv.plugins.Community
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

interface ConnectionService {

    fun initContext(context: Context)

    fun onDestroy()

    fun setFlutterApi(flutterApi: Community.Api)

    fun pair(device: Device): Observable<Boolean>

    fun sendAdbConnect(device: Device): Observable<Boolean>

    fun sendPairKey(key: String)

    @Throws(ClassNotFoundException::class)
    fun discoverDevices(
        deviceType: DeviceType,
        services: Map<String, String>
    ): Observable<Device>

    /**
     * Single yields exactly one result or an error, whereas pair and sendAdbConnect may emit
     * several Boolean values over time.
     */
    fun connectDevice(device: Device): Single<Boolean>

    fun disconnectDevice(device: Device): Single<Boolean>

    fun stopDiscover()

    fun setVolume(volume: Float)

    /**
     * @param command Command
     */
    fun postCommand(command: Command)

    fun keyHold(command: Command)

    fun keyRelease(command: Command)

    fun sendText(text: String?)

    /**
     * loop has no default, so a caller relying on the defaults before it must pass loop by name.
     * Implementations inherit these defaults and cannot declare their own.
     */
    fun playMedia(
        url: String,
        mimeType: String,
        title: String = "Roki Remote Playing",
        description: String = "Roki Remote for Roku",
        icon: String = "",
        loop: Boolean,
        inPlaylist: Boolean? = false,
    ): Observable<Boolean>

    fun closeMedia(): Observable<Boolean>

    fun seek(position: Long)

    /**
     * open web browser and play contentID
     * @param contentID String
     * @return Observable<Boolean>
     */
    fun openBrowser(contentID: String? = "google.com"): Observable<Boolean>

    /**
     * open Youtube and play contentID
     * @param contentID String
     * @param startTime Float
     * @return Observable<Boolean>
     */
    fun openYoutube(
        contentID: String? = "",
        startTime: Float = 0f
    ): Observable<Boolean>

    /**
     * open Netflix and play contentID
     * @param contentID String
     * @return Observable<Boolean>
     */
    fun openNetflix(contentID: String? = ""): Observable<Boolean>

    /**
     * open Hulu and play contentID
     * @param contentID String
     * @return Observable<Boolean>
     */
    fun openHulu(contentID: String? = ""): Observable<Boolean>

    /**
     * open a channel of provider
     * @param channelID String
     * @return Observable<Boolean>
     */
    fun openChannel(channelID: String): Observable<Boolean>

    fun listChannel(): Observable<List<Any>>

    /**
     * send data
     * @param data String
     */
    fun sendData(data: String)

}
