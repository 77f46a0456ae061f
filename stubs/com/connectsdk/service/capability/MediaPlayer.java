/* Stand-in for Connect SDK's MediaPlayer: not the real library. Plays media and shows images. */
package com.connectsdk.service.capability;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.sessions.LaunchSession;

public interface MediaPlayer extends CapabilityMethods {
  String Display_Image = "MediaPlayer.Display.Image";
  String Play_Video = "MediaPlayer.Play.Video";
  String Play_Audio = "MediaPlayer.Play.Audio";
  String Close = "MediaPlayer.Close";

  class MediaLaunchObject {
    public LaunchSession launchSession;
    public MediaControl mediaControl;

    public MediaLaunchObject(LaunchSession launchSession, MediaControl mediaControl) {
      this.launchSession = launchSession;
      this.mediaControl = mediaControl;
    }

    @Override
    public String toString() {
      return "MediaLaunchObject(" + launchSession + ")";
    }
  }

  /**
   * This stub declares only three calls, while the library's MediaPlayer also has getMediaPlayer
   * and getMediaPlayerCapabilityLevel.
   */
  interface LaunchListener extends ResponseListener<MediaLaunchObject> {}

  void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener);

  void displayImage(MediaInfo mediaInfo, LaunchListener listener);

  void closeMedia(LaunchSession launchSession, ResponseListener<Object> listener);
}
