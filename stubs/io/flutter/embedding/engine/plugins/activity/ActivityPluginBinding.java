/*
 * Stand-in for the Flutter embedding's ActivityPluginBinding: not the real Flutter embedding. Gives
 * an ActivityAware plug-in the host activity.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
  /**
   * Only the activity is offered here; the real binding also registers activity-result and
   * permission-result listeners.
   */
  Activity getActivity();
}
