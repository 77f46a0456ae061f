/*
 * Stand-in for the Flutter embedding's ActivityAware: not the real Flutter embedding. A plug-in
 * that wants to know the host activity.
 */
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
  void onAttachedToActivity(ActivityPluginBinding binding);

  void onDetachedFromActivityForConfigChanges();

  void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

  void onDetachedFromActivity();
}
