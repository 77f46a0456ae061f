/*
 * Stand-in for Connect SDK's WebAppSession: not the real library. A receiver web app started by
 * WebAppLauncher; messages go to the stand-in TV's record.
 */
package com.connectsdk.service.sessions;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

public class WebAppSession {
  public interface LaunchListener extends ResponseListener<WebAppSession> {}

  private final LaunchSession launchSession;
  private final DeviceService service;
  private boolean connected;

  public WebAppSession(LaunchSession launchSession, DeviceService service) {
    this.launchSession = launchSession;
    this.service = service;
  }

  public LaunchSession getLaunchSession() {
    return launchSession;
  }

  public void connect(ResponseListener<Object> listener) {
    // standInReceive is a DeviceService method of these stubs, not of the library; each call here
    // hands it a line and goes on only when it returns true.
    if (!service.standInReceive("WebAppSession.connect " + launchSession.getAppId(), listener)) {
      return;
    }
    connected = true;
    if (listener != null) {
      listener.onSuccess(null);
    }
  }

  public void sendMessage(String message, ResponseListener<Object> listener) {
    if (!service.standInReceive("WebAppSession.sendMessage " + message, listener)) {
      return;
    }
    if (!connected) {
      if (listener != null) {
        listener.onError(new ServiceCommandError("web app session not connected"));
      }
    } else if (listener != null) {
      listener.onSuccess(null);
    }
  }

  public void disconnectFromWebApp() {
    service.standInReceive("WebAppSession.disconnectFromWebApp", null);
    connected = false;
  }

  @Override
  public String toString() {
    return "WebAppSession(" + launchSession.getAppId() + ")";
  }
}
