package co.garrebex.fluttv.service.lg

import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError

import l.d.l.b.d_2

/**
 * Both outcomes clear the repository's launch session, so a failed close still leaves no stale
 * session behind.
 */
class CloseMediaListener(private val repository: LGRepository, private val emitter: d_2<Boolean>) :
    ResponseListener<Any> {
    override fun onError(error: ServiceCommandError?) {
        repository.launchSession = null
        emitter.b(error)
    }

    override fun onSuccess(data: Any?) {
        repository.launchSession = null
        emitter.c(null)
        emitter.a()
    }
}
