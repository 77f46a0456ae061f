/*
 * Maps a Roku device's installed-app list into Channel entries and hands them to an RxJava emitter
 * as one list followed by completion, or as a ChannelListException on failure. Each icon URL is
 * built from the connected device's IP address and port 8060, so the repository must still hold a
 * connected device whenever a non-empty list arrives.
 */
package co.garrebex.fluttv.service.roku

import android.util.Log

import co.garrebex.fluttv.error.ChannelListException
import co.garrebex.fluttv.service.Channel

import com.connectsdk.core.AppInfo
import com.connectsdk.service.capability.Launcher
import com.connectsdk.service.command.ServiceCommandError

import io.reactivex.rxjava3.core.ObservableEmitter

class ChannelListAppListListener(
    private val emitter: ObservableEmitter<List<Any>>,
    private val repository: RokuRepository
) : Launcher.AppListListener {
    override fun onError(error: ServiceCommandError?) {
        Log.e("RokuRepository", "openChannel error: ${error?.message}")

        emitter.onError(ChannelListException())
    }

    override fun onSuccess(channels: MutableList<AppInfo>?) {
        Log.d("RokuRepository", "listChannel success: $channels")

        // A null or empty reply is not treated as an error: subscribers get an empty list and
        // completion.
        val output = if (channels.isNullOrEmpty()) {
            listOf()
        } else {
            val channelList = mutableListOf<Channel>()

            channels.forEach { app ->
                Log.d("RokuRepository", " channel: ${app.rawData}")
                channelList.add(
                    Channel(
                        id = app.id,
                        name = app.name,
                        iconURL = "http://${repository.connectedDevice!!.ipAddress}:8060/query/icon/${app.id}"
                    )
                )
            }

            channelList
        }

        // Exactly one list is emitted before completion.
        emitter.onNext(output)
        emitter.onComplete()
    }
}
