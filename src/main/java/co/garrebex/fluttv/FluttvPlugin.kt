/*
 * Bridges Flutter platform-channel calls to a TVConnectionService and reports results back to
 * Dart. Each Community.PlatformApi method checks its argument and maps it to a service call. For
 * asynchronous work it subscribes on the IO scheduler and observes on the main thread, where
 * callbacks go out through the flutterApi proxy. The service is built during construction, when
 * the init block subscribes to deviceObservable, so connectionService is reachable from then on;
 * context and flutterApi are only set in onAttachedToEngine, which must run before any call that
 * uses them. Disconnections flow the other way, from the service's emitter through the init
 * subscription to notifyDeviceDisconnected.
 */
package co.garrebex.fluttv

import android.content.Context
import android.util.Log
import co.garrebex.fluttv.error.DeviceDisconnectedException
import co.garrebex.fluttv.error.DeviceNotFoundException
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.Channel
import co.garrebex.fluttv.service.Command
import co.garrebex.fluttv.service.Device
import co.garrebex.fluttv.service.DeviceType
import co.garrebex.fluttv.service.TVConnectionService
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as engine plugin, activity-aware component and handler of Dart's calls at once, so one
 * instance holds all the shared state.
 */
class FluttvPlugin : FlutterPlugin, ActivityAware, Community.PlatformApi {
  /**
   * The create block runs once per subscriber and hands its emitter to a new TVConnectionService,
   * which then pushes (device, error) pairs through it.
   */
  private val deviceObservable: Observable<Pair<Device, Throwable?>> = Observable.create {
    Log.d("PluginHandler", "created deviceObservable")
    connectionService = TVConnectionService(it)
  }

  init {
    // Subscribing here is what runs the create block above, so connectionService exists as soon as
    // the constructor finishes. No scheduler is set, so emissions are handled on whatever thread
    // the service emits from.
    deviceObservable
      .subscribeBy(
        onError = { Log.e("PluginHandler", "deviceObservable error: ${it.message}") },
        onComplete = {},
        onNext = {
          Log.i("PluginHandler", "deviceObservable onNext: device: ${it.first}, exception: ${it.second}")
          if (it.second is DeviceDisconnectedException) {
            // Only a pair whose error is a DeviceDisconnectedException is forwarded to Dart; a
            // null error or any other exception is just logged.
            Log.i("PluginHandler", "deviceObservable device disconnected: device: ${it.first.name}")
            flutterApi.notifyDeviceDisconnected(it.first.toCommunityDevice()) {
              Log.i("PluginHandler", "received reply notifyDeviceDisconnected")
            }
          }
        }
      )
  }


  /**
   * Holds the current discovery subscription so the next discover call can dispose it; null until
   * the first discovery.
   */
  private var discovery: Disposable? = null

  override fun stopDiscover() {
    // Delegates directly; the discovery Disposable is left as it is here.
    connectionService.stopDiscover()
  }

  /**
   * A null filter throws DeviceNotFoundException. A type string with no matching DeviceType falls
   * back to DeviceType.NONE and discovery still starts with it.
   */
  @Throws(DeviceNotFoundException::class)
  override fun discover(filter: Community.DeviceFilter?) {
    val deviceType: DeviceType = if (filter != null) {
      DeviceType.values().find { it.type == filter.type } ?: DeviceType.NONE
    } else {
      Log.e(logTag, "arguments isEmpty")
      throw DeviceNotFoundException("arguments isEmpty")
    }

    val services: MutableMap<String, String> = mutableMapOf()
    // filter.services must be non-null here, or the !! throws NullPointerException back to the
    // caller.
    filter.services!!.forEach { service ->
      if (service.key is String && service.value is String) {
        services[service.key.toString()] = service.value.toString()
      }
    }

    // Only the ALL type initialises every repository with the application context, so context must
    // already be set by onAttachedToEngine.
    if (deviceType == DeviceType.ALL) {
      connectionService.initAllRepositoryContext(context)
    }

    // Discovery runs on the IO scheduler, but results are observed on the main thread because
    // Flutter platform-channel calls must be made from it. Each emitted device becomes one
    // notifyDeviceFound call. A new discovery disposes the one before, so its listener leaves the
    // shared DiscoveryManager instead of reporting every device again.
    discovery?.dispose()
    discovery = connectionService.discoverDevices(deviceType, filter.services as Map<String, String>)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .doOnError {
        Log.e("PluginHandler", "doOnError error: ${it.message} - thread: ${Thread.currentThread().name}")
      }
      .subscribeBy(
        onError = { Log.e("PluginHandler", "discover error: ${it.message}") },
        onComplete = {},
        onNext = {
          Log.i("PluginHandler", "onDeviceAdded: detected device: $it")
          flutterApi.notifyDeviceFound(it.toCommunityDevice()) { Log.i("PluginHandler", "received reply onDeviceAdded") }
        }
      )
  }

  /**
   * Returns success as soon as the connection is started, before it finishes; a later failure
   * reaches Dart only through notifyConnectionFailed. A null device returns an ApiResult whose
   * isSuccess is left unset.
   */
  @Throws(JSONException::class)
  override fun connect(device: Community.Device?): Community.ApiResult {
    Log.e(logTag, "arg: $device")
    if (device == null) {
      Log.e(logTag, "argument is null")
      return Community.ApiResult()
    }

    val mDevice = Device(device)
    Log.e(logTag, "device: $mDevice")
    // Fire TV devices need the ADB connect to complete first; connectDevice is chained in its
    // onComplete, so an ADB failure skips the device connection entirely.
    if (mDevice.deviceType == DeviceType.FIRETV) {
      connectionService.sendAdbConnect(mDevice)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(
          onError = {
            val apiResult = Community.ApiResult().apply { isSuccess = false }
            flutterApi.notifyConnectionFailed(apiResult) {
              Log.i("PluginHandler", "received reply notifyDeviceDisconnected")
            }
          },
          onComplete = {
            connectionService.connectDevice(mDevice)
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribeBy(
                onError = {
                  val apiResult = Community.ApiResult().apply { isSuccess = false }
                  flutterApi.notifyConnectionFailed(apiResult) {}
                },
                onSuccess = {
                  Log.i("PluginHandler", "connected device: $mDevice")
                }
              )
          }
        )
    } else {
      // Every other device type connects directly; success is only logged here, while a failure is
      // reported to Dart.
      connectionService.connectDevice(mDevice)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(
          onError = {
            val apiResult = Community.ApiResult().apply { isSuccess = false }
            flutterApi.notifyConnectionFailed(apiResult) {
              Log.i("PluginHandler", "received reply notifyDeviceDisconnected")
            }
          },
          onSuccess = {
            Log.i("PluginHandler", "connected device: $mDevice")
          }
        )
    }

    return Community.ApiResult().apply { this.isSuccess = true }
  }

  override fun connectBroadcast(request: Community.OpenAppRequest?) {
    // A null request passes null content through to the service.
    connectionService.connectBroadcast(request?.content)
  }

  @Throws(JSONException::class)
  override fun disconnect(device: Community.Device?) {
    Log.e(logTag, "arg: $device")
    if (device == null) {
      Log.e(logTag, "argument is null")
      return
    }

    val mDevice = Device(device)
    Log.e(logTag, "device: $mDevice")
    connectionService.disconnectDevice(mDevice)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeBy(
        onError = { Log.e("PluginHandler", "disconnect error: ${it.message}") },
        onSuccess = {
          flutterApi.notifyDeviceDisconnected(mDevice.toCommunityDevice()) {
            Log.i("PluginHandler", "received reply notifyDeviceDisconnected")
          }
        }
      )

  }

  /**
   * Results arrive in batches; each element of each batch is reported with its own notifyAppFound
   * call, and elements that are neither Channel nor String are skipped.
   */
  override fun listApp() {
    Log.i("PluginHandler", "received signal listApp")
    connectionService.listChannel()
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeBy(
        onError = { Log.e("PluginHandler", "listApp error: ${it.message}") },
        onComplete = {},
        onNext = {
          for (tvApp in it) {
            when (tvApp) {
              is Channel -> {
                flutterApi.notifyAppFound(tvApp.toTVApp()) {
                  Log.i("PluginHandler", "received reply notifyAppListed")
                }
              }
              is String -> {
                // For a String entry the name is the text after the last dot and the id the text
                // after the first '='; e.g. "com.example.app=42" gives name "app=42" and id "42".
                // Without '=' indexOf is -1, so the id is the whole string.
                val name = tvApp.substringAfterLast(".")
                val separatorIndex = tvApp.indexOf("=")
                val id: String = tvApp.substring(separatorIndex + 1)
                val app =
                  Community.TVApp().apply { this.id = id; this.name = name; this.iconURL = "" }
                flutterApi.notifyAppFound(app) {
                  Log.i("PluginHandler", "received reply notifyAppListed")
                }
              }
            }
          }
        }
      )

  }

  override fun sendPairKey(request: Community.PairKeyRequest?) {
    if (request != null) {
      Log.e(logTag, "send argument key")
      // request.key must be non-null, or the !! throws; a null request is only logged.
      connectionService.sendPairKey(request.key!!)
    } else {
      Log.e(logTag, "argument is null")
    }
  }

  override fun openApp(app: Community.TVApp?) {
    if (app == null) {
      Log.e(logTag, "argument is null")
      return
    }

    // app.id must be non-null; values from the stream are ignored and only errors are logged.
    connectionService.openChannel(app.id!!)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeBy(
        onError = { Log.e("PluginHandler", "openApp error: ${it.message}") },
        onComplete = {},
        onNext = {}
      )
  }

  override fun openBrowser(request: Community.OpenAppRequest?) {
    // Like the other open calls, a null request sends null content, and only errors are acted on.
    connectionService.openBrowser(request?.content)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeBy(
        onError = { Log.e("PluginHandler", "openBrowser error: ${it.message}") },
        onComplete = {},
        onNext = {}
      )
  }

  override fun openHulu(request: Community.OpenAppRequest?) {
    connectionService.openHulu(request?.content)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeBy(
        onError = { Log.e("PluginHandler", "openHulu error: ${it.message}") },
        onComplete = {},
        onNext = {}
      )
  }

  override fun openNetflix(request: Community.OpenAppRequest?) {
    connectionService.openNetflix(request?.content)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeBy(
        onError = { Log.e("PluginHandler", "openNetflix error: ${it.message}") },
        onComplete = {},
        onNext = {}
      )
  }

  override fun openYoutube(request: Community.OpenAppRequest?) {
    // A missing request or start time falls back to 0.0f.
    val startTime = request?.startTime?.toFloat() ?: 0.0f
    connectionService.openYoutube(request?.content, startTime)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeBy(
        onError = { Log.e("PluginHandler", "openYoutube error: ${it.message}") },
        onComplete = {},
        onNext = {}
      )
  }

  @Throws(JSONException::class)
  override fun sendFrameData(info: Community.FrameInfo?) {
    // Both a null and an empty frameUrl return here without sending anything.
    if (info?.frameUrl == null || info.frameUrl!!.isEmpty()) {
      Log.e(logTag, "argument is null")
      return
    }

    // The payload is {"type":"iframe","url":<frameUrl>}, serialised to a string for sendData.
    val jsonObj = JSONObject()
    jsonObj.put("type", "iframe")
    jsonObj.put("url", info.frameUrl)
    val jsonStr = jsonObj.toString()
    connectionService.sendData(jsonStr)
  }

  override fun playMedia(request: Community.PlayMediaRequest?) {
    if (request == null) {
      Log.e(logTag, "argument is null")
      return
    }

    // Every field except inPlaylist must be non-null; any null one throws at its !! before the
    // service is called.
    connectionService.playMedia(
      request.url!!,
      request.mimeType!!,
      request.title!!,
      request.description!!,
      request.icon!!,
      request.loop!!,
      request.inPlaylist
    )
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeBy(
        onError = { Log.e("PluginHandler", "playMedia error: ${it.message}") },
        onComplete = { Log.i("PluginHandler", "playMedia completed") },
        onNext = {}
      )

  }

  override fun closeMedia() {
    connectionService.closeMedia()
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeBy(
        onError = { Log.e("PluginHandler", "closeMedia error: ${it.message}") },
        onComplete = {},
        onNext = {}
      )
  }

  override fun postCommand(command: Community.Command?) {
    val cmd: Command = if (command != null) {
      // An unknown command string maps to Command.NONE and is still posted; only a null command
      // returns early.
      Command.values().find { it.cmd == command.command } ?: Command.NONE
    } else {
      Log.e(logTag, "argument is null")
      return
    }

    connectionService.postCommand(cmd)
  }

  override fun sendText(request: Community.SendTextRequest?) {
    if (request == null) {
      Log.e(logTag, "argument is null")
      return
    }

    connectionService.sendText(request.text)
  }

  override fun keyHold(command: Community.Command?) {
    val cmd: Command = if (command != null) {
      // Same lookup as postCommand: unmatched strings become Command.NONE and are still sent.
      Command.values().find { it.cmd == command.command } ?: Command.NONE
    } else {
      Log.e(logTag, "argument is null")
      return
    }

    connectionService.keyHold(cmd)
  }

  override fun keyRelease(command: Community.Command?) {
    val cmd: Command = if (command != null) {
      // Same lookup again, so a release for an unknown key sends Command.NONE.
      Command.values().find { it.cmd == command.command } ?: Command.NONE
    } else {
      Log.e(logTag, "argument is null")
      return
    }

    connectionService.keyRelease(cmd)
  }

  override fun setVolume(request: Community.VolumeRequest?) {
    if (request?.volume == null) {
      Log.e(logTag, "argument is null")
      return
    }

    // The volume is converted to Float before it reaches the service.
    connectionService.setVolume(request.volume!!.toFloat())
  }

  override fun seek(info: Community.SeekingInfo?) {
    // Both a null request and a null position stop here, so the !! below cannot fail.
    if (info == null || info.position == null) {
      Log.e(logTag, "argument is null")
      return
    }

    connectionService.seek(info.position!!)
  }

  /**
   * Throws UninitializedPropertyAccessException if called before onAttachedToEngine has set
   * flutterApi.
   */
  fun getApiHandler(): Community.Api {
    return flutterApi
  }

  /**
   * Set in onAttachedToEngine; every notify call to Dart goes through it.
   */
  private lateinit var flutterApi: Community.Api
  /**
   * Assigned in deviceObservable's create block during construction, not in an engine callback.
   */
  private lateinit var connectionService: TVConnectionService
  private lateinit var context: Context
  /**
   * Kept from the latest activity binding; the detach callbacks leave it unchanged.
   */
  private var activity: FlutterActivity? = null

  fun isSupportBrowser(deviceType: String): Boolean {
    return connectionService.isSupportBrowser(deviceType)
  }

  fun stopBroadcast() {
    connectionService.stopBroadcast()
  }

  override fun onDetachedFromActivityForConfigChanges() {}

  override fun onDetachedFromActivity() {}

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // The cast throws ClassCastException if the host activity is not a FlutterActivity.
    activity = (binding.activity as FlutterActivity)
  }

  // Called after onDetachedFromActivityForConfigChanges when activity is re-created
  // after Config Changed such as screen rotation
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = (binding.activity as FlutterActivity)
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    Log.d("PluginHandler", "onAttachedToEngine")
    context = flutterPluginBinding.applicationContext
    // Registers this instance to receive Dart's calls on the binary messenger; the proxy built
    // next uses the same messenger for calls back to Dart.
    Community.PlatformApi.setUp(flutterPluginBinding.binaryMessenger, this)
    flutterApi = Community.Api(flutterPluginBinding.binaryMessenger)
    // The service already exists from construction; it only receives the application context and
    // the proxy here, because both come from the engine binding.
    connectionService.initContext(flutterPluginBinding.applicationContext)
    connectionService.setFlutterApi(flutterApi)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Passing null unregisters the handler, so Dart calls stop reaching this instance before the
    // service is torn down.
    Community.PlatformApi.setUp(binding.binaryMessenger, null)
    connectionService.onDestroy()
  }

  fun displayImage(url: String, mimeType: String): Observable<Boolean> {
    // A null result from the service becomes an empty Observable, which completes without
    // emitting.
    return connectionService.displayImage(url, mimeType) ?: Observable.empty()
  }

  companion object {
    /**
     * Tag for the argument-check logs; the Rx callbacks log under "PluginHandler" instead.
     */
    const val logTag = "FluttvPlugin"
  }
}
