/*
 * Turns the result of a close request into one signal on an RxJava observable, clearing
 * repository.launchSession first on both success and failure.
 */
package co.garrebex.fluttv.service.lg

import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError

import io.reactivex.rxjava3.core.ObservableEmitter

class CloseMediaListener(private val repository: LGRepository, private val emitter: ObservableEmitter<Boolean>) :
    ResponseListener<Any> {
    override fun onError(error: ServiceCommandError?) {
        repository.launchSession = null
        // A null error becomes a generic Throwable so the stream still ends.
        emitter.onError(error ?: Throwable("close failed"))
    }

    override fun onSuccess(data: Any?) {
        repository.launchSession = null
        emitter.onNext(true)
        emitter.onComplete()
    }
}
