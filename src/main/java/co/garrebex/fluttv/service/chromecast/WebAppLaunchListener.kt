/*
 * Finishes a web app launch. On success it stores the session on the repository, tells Flutter the
 * app launched and marks it launched. It then sends the app a JSON message of type iframe carrying
 * the url given at construction. On error it only notifies Flutter, with hasError set.
 */
package co.garrebex.fluttv.service.chromecast

import android.util.Log
import co.garrebex.fluttv.plugins.Community
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.sessions.WebAppSession
import org.json.JSONObject

private const val TAG = "ChromeCastRepository"

class WebAppLaunchListener(
    private val repository: ChromeCastRepository,
    private val webAppSession: WebAppSession,
    private val url: String
) : ResponseListener<Any> {

    override fun onSuccess(`object`: Any?) {
        // The session must be stored first, because the message below is sent through
        // repository.deviceWebAppSession rather than through this listener's own field.
        repository.deviceWebAppSession = webAppSession
        repository.flutterApi?.notifyWebAppState(Community.WebAppState().apply {
            launched = true
            hasError = false
        }) {
            Log.i(TAG, "received reply notifyWebAppState")
        }
        // isLaunched is set to true only here. The error path leaves it and the stored session
        // unchanged.
        repository.isLaunched = true

        val iframeMessage = JSONObject()
        // Example: for a page url the message is {"type":"iframe","url":"<page>"}. Its send result
        // is only logged by SendMessageListener.
        iframeMessage.put("type", "iframe")
        iframeMessage.put("url", url)
        repository.deviceWebAppSession?.sendMessage(iframeMessage.toString(), SendMessageListener())
    }

    override fun onError(error: ServiceCommandError?) {
        Log.e(TAG, "Error connecting to web session | error = $error")
        repository.flutterApi?.notifyWebAppState(Community.WebAppState().apply {
            launched = false
            hasError = true
        }) {
            Log.i(TAG, "received reply notifyWebAppState")
        }
    }
}
