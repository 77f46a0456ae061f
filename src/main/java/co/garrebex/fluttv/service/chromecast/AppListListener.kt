/*
 * Turns a Connect SDK app list reply into one emission of Channel objects followed by completion,
 * or fails the stream with ChannelListException. Each icon URL is built from the repository's
 * connected device address on port 8060, so connectedDevice must be set before a non-empty list
 * arrives.
 */
package co.garrebex.fluttv.service.chromecast

import android.util.Log
import co.garrebex.fluttv.error.ChannelListException
import co.garrebex.fluttv.service.Channel
import com.connectsdk.core.AppInfo
import com.connectsdk.service.capability.Launcher
import com.connectsdk.service.command.ServiceCommandError
import io.reactivex.rxjava3.core.ObservableEmitter

private const val TAG = "ChromeCastRepository"

class AppListListener(
    private val emitter: ObservableEmitter<List<Any>>,
    private val repository: ChromeCastRepository
) : Launcher.AppListListener {
    override fun onSuccess(list: MutableList<AppInfo>?) {
        Log.d(TAG, "listChannel success: $list")

        // A null or empty list still emits an empty list before emitter.onComplete() is called.
        val channels = list?.takeIf { it.size != 0 }?.map {
            Log.d(TAG, " channel: ${it.getRawData()}")
            Channel(it.id, it.name, "http://${repository.connectedDevice!!.ipAddress}:8060/query/icon/${it.id}")
        } ?: emptyList()

        emitter.onNext(
           channels
        )
        emitter.onComplete()
    }

    override fun onError(error: ServiceCommandError?) {
        Log.e(TAG, "openChannel error: ${error?.message}")
        // The SDK error is only logged, and subscribers get a ChannelListException with no cause
        // attached.
        emitter.onError(ChannelListException())
    }
}
