/* Stand-in for Connect SDK's TVControl: not the real library. Channels and 3D. */
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface TVControl extends CapabilityMethods {
  String Channel_Up = "TVControl.Channel.Up";
  String Channel_Down = "TVControl.Channel.Down";
  String Set_3D = "TVControl.3D.Set";

  void channelUp(ResponseListener<Object> listener);

  void channelDown(ResponseListener<Object> listener);

  void set3DEnabled(boolean enabled, ResponseListener<Object> listener);
}
