/* Stand-in for Connect SDK's PowerControl: not the real library. */
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface PowerControl extends CapabilityMethods {
  String Off = "PowerControl.Off";

  void powerOff(ResponseListener<Object> listener);
}
