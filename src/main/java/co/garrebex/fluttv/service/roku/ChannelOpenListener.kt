/*
 * Bridges a Connect SDK media launch callback into an RxJava observable that emits true once and
 * completes, or fails with ChannelOpenException.
 */
package co.garrebex.fluttv.service.roku

import android.util.Log
import co.garrebex.fluttv.error.ChannelOpenException
import com.connectsdk.service.capability.MediaPlayer
import com.connectsdk.service.command.ServiceCommandError
import io.reactivex.rxjava3.core.ObservableEmitter

class ChannelOpenListener(
    private val emitter: ObservableEmitter<Boolean>,
    private val repository: RokuRepository
) : MediaPlayer.LaunchListener {
    override fun onSuccess(launchObject: MediaPlayer.MediaLaunchObject?) {
        // A null launch object clears the stored session rather than keeping the previous one.
        repository.launchSession = launchObject?.launchSession
        emitter.onNext(true)
        emitter.onComplete()
    }

    override fun onError(error: ServiceCommandError?) {
        Log.e("RokuRepository", "playMedia error: ${error?.message}")
        emitter.onError(ChannelOpenException())
    }
}
