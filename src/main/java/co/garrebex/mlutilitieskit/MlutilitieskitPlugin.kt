/*
 * Connects a Flutter method channel named "mlutilitieskit" to Android, answering calls for the OS
 * release, for packages with activities that handle an intent action, and for opening an app or
 * its store page. The channel is registered on engine attach and its handler cleared on detach.
 * The activity binding stored on activity attach supplies the activity and package manager, so the
 * intent calls need an attached activity. Arguments arrive as JSON strings decoded into maps by
 * Gson, and each failure comes back as an error coded with the method name.
 */
package co.garrebex.mlutilitieskit

import android.content.Intent
import android.net.Uri
import android.os.Build
import com.google.gson.Gson
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** MlutilitieskitPlugin */
class MlutilitieskitPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {

  private lateinit var channel : MethodChannel
  private lateinit var binding: ActivityPluginBinding
  private val gson = Gson()

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "mlutilitieskit")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when(call.method){
      "getPlatformVersion"->{
        result.success("Android ${Build.VERSION.RELEASE}")
      }

      "queryPackageByIntent"->{
        try {
          // A missing "action" key makes the String cast below throw, and the catch reports it as
          // an error.
          val data = gson.fromJson(call.arguments as String, Map::class.java)
          val intent = Intent()
          intent.action = data["action"] as String
          // The wildcard type means only activities whose filters also accept a data type can
          // match the action.
          intent.type = "*/*"
          // Entries are not deduplicated, so an app with two matching activities appears twice in
          // the JSON array.
          result.success(gson.toJson(binding.activity.packageManager.queryIntentActivities(intent, 0).map { mapOf("packageName" to it.activityInfo.packageName) }))
        } catch (exception: Throwable) {
          result.error("queryPackageByIntent", exception.message, exception)
        }

      }

      "openApp"->{
        try {
          val data = gson.fromJson(call.arguments as String, Map::class.java)
          // "openStore" must be a JSON boolean; if it is absent, the cast throws and the call
          // returns an "openApp" error.
          if(data["openStore"] as Boolean){
            val intent = Intent(Intent.ACTION_VIEW)
            // NEW_TASK makes the target start in its own task rather than in the Flutter
            // activity's.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=${data["packageName"]}")
            binding.activity.startActivity(intent)
          } else {
            // A null launch intent starts nothing; the call still answers success, not an error.
            binding.activity.packageManager.getLaunchIntentForPackage(data["packageName"] as String)?.let {
              it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
              binding.activity.startActivity(it)
            }
          }
          result.success(null)
        } catch (exception: Throwable) {
          result.error("openApp", exception.message, exception)
        }

      }

      else-> result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // The empty config-change callbacks below leave this binding in place.
    this.binding = binding
  }

  override fun onDetachedFromActivityForConfigChanges() {}

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}

  override fun onDetachedFromActivity() {}
}
