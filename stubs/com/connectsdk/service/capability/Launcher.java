/* Stand-in for Connect SDK's Launcher: not the real library. Lists, launches and closes apps. */
package com.connectsdk.service.capability;

import com.connectsdk.core.AppInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.sessions.LaunchSession;

import java.util.List;

/**
 * Connect SDK's Launcher also declares getLauncher, a priority-level getter and further launch
 * variants.
 */
public interface Launcher extends CapabilityMethods {
  String Application = "Launcher.App";
  String Application_List = "Launcher.App.List";
  String Application_Close = "Launcher.App.Close";
  String Browser = "Launcher.Browser";
  String Browser_Params = "Launcher.Browser.Params";
  String Netflix = "Launcher.Netflix";
  String Hulu = "Launcher.Hulu";
  String YouTube = "Launcher.YouTube";

  interface AppListListener extends ResponseListener<List<AppInfo>> {}

  interface AppLaunchListener extends ResponseListener<LaunchSession> {}

  void getAppList(AppListListener listener);

  void launchApp(String appId, AppLaunchListener listener);

  void launchBrowser(String url, AppLaunchListener listener);

  void launchNetflix(String contentId, AppLaunchListener listener);

  void launchHulu(String contentId, AppLaunchListener listener);

  void launchYouTube(String contentId, float startTime, AppLaunchListener listener);

  void closeApp(LaunchSession launchSession, ResponseListener<Object> listener);
}
