/*
 * Fetches the Roku player status once over HTTP and reports it through the repository's
 * playStateListener. The XML reply becomes JSON; an error flag leads to onError with the verbose
 * text, otherwise the state string maps to a PlayStateStatus. During playback the position and
 * duration also update repository.totalMilliSeconds, reach MediaSeekingNotifier on the main
 * thread, and may raise Finished. Any exception, from networking or parsing, ends in onError.
 */
package co.garrebex.fluttv.service.roku

import android.util.Log

import co.garrebex.fluttv.plugins.Community

import com.connectsdk.service.capability.MediaControl.PlayStateStatus
import com.connectsdk.service.command.ServiceCommandError

import fr.arnaudguyon.xmltojsonlib.XmlToJson

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.fetchPlayState(
    reqUrl: String,
    repository: RokuRepository
) {
    try {
        val url = URL(reqUrl)
        Log.d("RokuRepository", "getPlayState: request: $url")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        val result = StringBuilder()
        BufferedReader(
            InputStreamReader(
                connection.inputStream
            )
        )
            .use { reader ->
                while (true) {
                    // readLine returns null at end of stream, which ends the loop; lines are
                    // joined without their line breaks.
                    val inputLine = reader.readLine() ?: break
                    println(inputLine)
                    result.append(inputLine)
                }
            }
        Log.d("RokuRepository", "getPlayState: response body: $result")
        // For a 4xx or 5xx reply, reading inputStream above already throws, so this is reached
        // only after a body was read.
        Log.d(
            "RokuRepository",
            "getPlayState: responseCode: ${connection.responseCode}"
        )
        // The device answers in XML; convert it to JSON for reading
        val json = XmlToJson.Builder(result.toString()).build().toJson()
        // getJSONObject and getString throw when a key is missing, so a reply lacking player or
        // state ends in the catch below rather than in a null.
        val state = json?.getJSONObject("player")
            ?.getString("state")
        Log.d("RokuRepository", "getPlayState: state: $state")
        val error = json?.getJSONObject("player")
            ?.getString("error")
        Log.d("RokuRepository", "getPlayState: error: $error")
        if (error == "true") {
            val errormessage = json?.getJSONObject("player")
                ?.getJSONObject("error")
                ?.getString("verbose")
            Log.d("RokuRepository", "getPlayState: error verbose: $errormessage")
            repository.playStateListener.onError(
                ServiceCommandError(
                    errormessage
                )
            )
        } else {
            // has() is checked first so a reply without is_live sets isLive to false instead of
            // throwing.
            repository.isLive = json?.getJSONObject("player")
                ?.has("is_live") == true
                    && json?.getJSONObject("player")
                ?.getBoolean(
                    "is_live"
                ) == true
            when (state) {
                // Null here comes only from a null JSON result, since missing keys throw; the
                // "close" branch below reports nothing.
                null -> repository.playStateListener.onSuccess(PlayStateStatus.Unknown)
                "close" -> {}
                "pause" -> repository.playStateListener.onSuccess(PlayStateStatus.Paused)
                "play" -> {
                    repository.playStateListener.onSuccess(PlayStateStatus.Playing)
                    val position = json?.getJSONObject("player")?.getString("position")
                    val duration = json?.getJSONObject("player")?.getString("duration")
                    Log.d(
                        "RokuRepository",
                        "getPlayState position: $position / $duration"
                    )
                    // Values come as "<number> <unit>"; only the number is kept
                    val durationMs = duration!!.split(" ").first().toLong()
                    val positionMs = position!!.split(" ").first().toLong()
                    // Only the duration is stored on the repository; the position travels in the
                    // seeking info alone.
                    repository.totalMilliSeconds = durationMs

                    val info = Community.SeekingInfo()
                    info.totalMilliSeconds = repository.totalMilliSeconds
                    info.position = positionMs

                    // The notifier runs as a child coroutine on the main dispatcher and is not
                    // awaited before the Finished check.
                    launch(Dispatchers.Main) {
                        MediaSeekingNotifier(repository, info).notifySeeking()
                    }

                    // Close enough to the end to treat the media as finished
                    if (durationMs - positionMs <= repository.REFRESH_INTERVAL_MS) {
                        // With duration 120000 and position 118500, the gap is 1500, so if
                        // REFRESH_INTERVAL_MS is at least 1500 this fetch reports Playing and then
                        // Finished.
                        repository.playStateListener.onSuccess(
                            PlayStateStatus.Finished
                        )
                    }
                }
                "buffer" -> repository.playStateListener.onSuccess(
                    PlayStateStatus.Buffering
                )
                "startup" -> repository.playStateListener.onSuccess(PlayStateStatus.Idle)
                else -> repository.playStateListener.onSuccess(PlayStateStatus.Unknown)
            }
        }
    } catch (e: Throwable) {
        // Throwable is caught, so network failures, JSON errors and non-numeric position or
        // duration values all become onError.
        Log.e("RokuRepository", "getPlayState() ${e.message}", e)
        repository.playStateListener.onError(ServiceCommandError(e.message))
    }
}
