/*
 * Text input status callback whose two handlers are both empty, so success and error results of
 * text input are ignored.
 */
package co.garrebex.fluttv.service.lg

import com.connectsdk.core.TextInputStatusInfo
import com.connectsdk.service.capability.TextInputControl
import com.connectsdk.service.command.ServiceCommandError

class SendTextListener : TextInputControl.TextInputStatusListener {
    override fun onError(error: ServiceCommandError?) {

    }

    override fun onSuccess(textInputStatus: TextInputStatusInfo?) {

    }
}
