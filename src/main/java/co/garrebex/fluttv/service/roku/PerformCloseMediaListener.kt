/*
 * Response listener that ignores both outcomes, for close-media calls whose result needs no
 * handling.
 */
package co.garrebex.fluttv.service.roku

import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError

class PerformCloseMediaListener : ResponseListener<Any> {
    override fun onSuccess(`object`: Any?) {
        // no-op
    }

    override fun onError(error: ServiceCommandError?) {
        // no-op
    }
}
