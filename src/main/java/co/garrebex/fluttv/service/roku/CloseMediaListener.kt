/*
 * Turns a Connect SDK close-media response into an RxJava observable, clearing the repository's
 * launch session whether the close succeeds or fails.
 */
package co.garrebex.fluttv.service.roku

import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError
import io.reactivex.rxjava3.core.ObservableEmitter

class CloseMediaListener(
    private val repository: RokuRepository,
    private val emitter: ObservableEmitter<Boolean>
) : ResponseListener<Any?> {
    override fun onSuccess(response: Any?) {
        repository.launchSession = null
        emitter.onNext(true)
        emitter.onComplete()
    }

    override fun onError(error: ServiceCommandError?) {
        repository.launchSession = null
        // A null SDK error still fails the stream, with a generic Throwable carrying a fixed
        // message.
        emitter.onError(error ?: Throwable("closeMedia failed"))
    }
}
