/* Stand-in for Connect SDK's VolumeControl: not the real library. Volume (0..1) and mute. */
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

/**
 * This stub declares no subscribeVolume or subscribeMute, which the library's VolumeControl has.
 */
public interface VolumeControl extends CapabilityMethods {
  String Volume_Get = "VolumeControl.Get";
  String Volume_Set = "VolumeControl.Set";
  String Volume_Up_Down = "VolumeControl.UpDown";
  String Mute_Get = "VolumeControl.Mute.Get";
  String Mute_Set = "VolumeControl.Mute.Set";

  interface VolumeListener extends ResponseListener<Float> {}

  interface MuteListener extends ResponseListener<Boolean> {}

  void volumeUp(ResponseListener<Object> listener);

  void volumeDown(ResponseListener<Object> listener);

  void setVolume(float volume, ResponseListener<Object> listener);

  void getVolume(VolumeListener listener);

  void setMute(boolean isMute, ResponseListener<Object> listener);

  void getMute(MuteListener listener);
}
