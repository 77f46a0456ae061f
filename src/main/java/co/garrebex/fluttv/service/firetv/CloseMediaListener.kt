/*
 * Ends a close-media request: either outcome first clears the repository's launch session. Success
 * then emits true and completes the stream, while failure passes on the SDK error, or a generic
 * Throwable when it is null.
 */
package co.garrebex.fluttv.service.firetv

import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError
import io.reactivex.rxjava3.core.ObservableEmitter

class CloseMediaListener(private val repository: FireTVRepository, private val emitter: ObservableEmitter<Boolean>): ResponseListener<Any> {
    override fun onError(error: ServiceCommandError?) {
        repository.launchSession = null
        emitter.onError(error ?: Throwable("close media failed"))
    }

    override fun onSuccess(`object`: Any?) {
        repository.launchSession = null
        emitter.onNext(true)
        emitter.onComplete()
    }
}
