/* Stand-in for Connect SDK's LaunchSession: not the real library. An app or media that was started. */
package com.connectsdk.service.sessions;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.listeners.ResponseListener;

public class LaunchSession {
  public enum LaunchSessionType {
    App, Media, WebApp
  }

  private final String appId;
  private final LaunchSessionType sessionType;
  private final DeviceService service;

  public LaunchSession(String appId, LaunchSessionType sessionType, DeviceService service) {
    this.appId = appId;
    this.sessionType = sessionType;
    this.service = service;
  }

  public String getAppId() {
    return appId;
  }

  public LaunchSessionType getSessionType() {
    return sessionType;
  }

  public DeviceService getService() {
    return service;
  }

  /** Closes the media (MediaPlayer.closeMedia) or the app (Launcher.closeApp) this session is. */
  public void close(ResponseListener<Object> listener) {
    if (sessionType == LaunchSessionType.Media) {
      service.closeMedia(this, listener);
    } else {
      service.closeApp(this, listener);
    }
  }

  @Override
  public String toString() {
    return "LaunchSession(" + sessionType + " " + appId + ")";
  }
}
