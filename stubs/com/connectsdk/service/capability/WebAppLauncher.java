/* Stand-in for Connect SDK's WebAppLauncher: not the real library. Starts a receiver web app. */
package com.connectsdk.service.capability;

import com.connectsdk.service.sessions.WebAppSession;

public interface WebAppLauncher extends CapabilityMethods {
  String Launch = "WebAppLauncher.Launch";
  String Message_Send = "WebAppLauncher.Message.Send";

  void launchWebApp(String webAppId, WebAppSession.LaunchListener listener);
}
