/* Stand-in for Connect SDK's MediaControl: not the real library. Controls the media playing. */
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

/**
 * Lacks Connect SDK's getPlayState and getMediaControl.
 */
public interface MediaControl extends CapabilityMethods {
  String Play = "MediaControl.Play";
  String Pause = "MediaControl.Pause";
  String Stop = "MediaControl.Stop";
  String Rewind = "MediaControl.Rewind";
  String FastForward = "MediaControl.FastForward";
  String Seek = "MediaControl.Seek";
  String Duration = "MediaControl.Duration";
  String Position = "MediaControl.Position";
  String PlayState = "MediaControl.PlayState";
  String PlayState_Subscribe = "MediaControl.PlayState.Subscribe";

  enum PlayStateStatus {
    Unknown, Idle, Playing, Paused, Buffering, Finished
  }

  interface PlayStateListener extends ResponseListener<PlayStateStatus> {}

  interface DurationListener extends ResponseListener<Long> {}

  interface PositionListener extends ResponseListener<Long> {}

  void play(ResponseListener<Object> listener);

  void pause(ResponseListener<Object> listener);

  void stop(ResponseListener<Object> listener);

  void rewind(ResponseListener<Object> listener);

  void fastForward(ResponseListener<Object> listener);

  void seek(long position, ResponseListener<Object> listener);

  void getDuration(DurationListener listener);

  void getPosition(PositionListener listener);

  /** Answers at once with the current state, then again on every change. */
  void subscribePlayState(PlayStateListener listener);
}
