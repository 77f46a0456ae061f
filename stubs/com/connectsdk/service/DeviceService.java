/*
 * Stand-in for Connect SDK's DeviceService: not the real library. One service of a device, bound
 * to a stand-in TV (standin.StandInTv, found by the description's uuid, else by address and
 * port). Every service class implements every capability here: each command is recorded on the
 * TV with tv.receive("<Capability>.<method> <arguments>"), changes the TV's simple state and is
 * answered synchronously, on the calling thread, from that state. Queries (getVolume,
 * getPosition, getAppList, subscriptions, ...) are answered but not recorded.
 *
 * Errors (onError with a ServiceCommandError): the TV is gone (taken away or not found), an app id
 * that is empty or not among the TV's apps, Netflix/Hulu/YouTube when the TV has no app of that
 * name, an empty browser URL or web app id, media without a URL, media commands while nothing is
 * loaded, closing a null session.
 */
package com.connectsdk.service;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TVControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.WebAppLauncher;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;
import com.connectsdk.service.sessions.WebAppSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInTv;
import standin.StandInTvs;

/**
 * Callers get every answer before the call returns here, whereas Connect SDK delivers answers
 * asynchronously, posting them to the Android main thread.
 */
public abstract class DeviceService
    implements KeyControl, Launcher, MediaControl, MediaPlayer, PowerControl, TVControl,
        TextInputControl, VolumeControl, WebAppLauncher {

  public enum PairingType {
    NONE, FIRST_SCREEN, PIN_CODE
  }

  private static final long SKIP_MS = 10000;

  private static final List<String> CAPABILITIES = Collections.unmodifiableList(Arrays.asList(
      KeyControl.Up, KeyControl.Down, KeyControl.Left, KeyControl.Right, KeyControl.OK,
      KeyControl.Back, KeyControl.Home, KeyControl.Send_Key,
      Launcher.Application, Launcher.Application_List, Launcher.Application_Close,
      Launcher.Browser, Launcher.Browser_Params, Launcher.Netflix, Launcher.Hulu, Launcher.YouTube,
      MediaControl.Play, MediaControl.Pause, MediaControl.Stop, MediaControl.Rewind,
      MediaControl.FastForward, MediaControl.Seek, MediaControl.Duration, MediaControl.Position,
      MediaControl.PlayState, MediaControl.PlayState_Subscribe,
      MediaPlayer.Display_Image, MediaPlayer.Play_Video, MediaPlayer.Play_Audio, MediaPlayer.Close,
      PowerControl.Off, TVControl.Channel_Up, TVControl.Channel_Down, TVControl.Set_3D,
      TextInputControl.Send, TextInputControl.Subscribe,
      VolumeControl.Volume_Get, VolumeControl.Volume_Set, VolumeControl.Volume_Up_Down,
      VolumeControl.Mute_Get, VolumeControl.Mute_Set,
      WebAppLauncher.Launch, WebAppLauncher.Message_Send));

  private ServiceDescription serviceDescription = new ServiceDescription();
  private final List<PlayStateListener> playStateListeners = new ArrayList<>();
  private MediaInfo currentMedia;

  /** A service of this class for a stand-in TV. */
  public static DeviceService forStandInTv(Class<? extends DeviceService> serviceClass,
      StandInTv tv) {
    DeviceService service = newService(serviceClass);
    service.serviceDescription = ServiceDescription.of(tv);
    return service;
  }

  /**
   * Rebuilds a service from its toJSONObject(). Returns null when the object has no "class" or
   * names no service class.
   */
  public static DeviceService getService(JSONObject json) {
    String className = json == null ? "" : json.optString("class", "");
    if (className.isEmpty()) {
      return null;
    }
    Class<?> c;
    try {
      c = Class.forName("com.connectsdk.service." + className);
    } catch (ClassNotFoundException e) {
      return null;
    }
    if (!DeviceService.class.isAssignableFrom(c)) {
      return null;
    }
    DeviceService service = newService(c.asSubclass(DeviceService.class));
    service.serviceDescription = ServiceDescription.fromJSONObject(json.optJSONObject("description"));
    return service;
  }

  private static DeviceService newService(Class<? extends DeviceService> c) {
    try {
      return c.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("cannot create " + c.getName(), e);
    }
  }

  public ServiceDescription getServiceDescription() {
    return serviceDescription;
  }

  public String getServiceName() {
    return serviceDescription.getServiceID();
  }

  /**
   * The same fixed list for every service class, unlike Connect SDK, where each service reports
   * only the capabilities its protocol supports.
   */
  public List<String> getCapabilities() {
    return CAPABILITIES;
  }

  public boolean hasCapability(String capability) {
    return CAPABILITIES.contains(capability);
  }

  /** {"class": simple class name, "description": the ServiceDescription}. */
  public JSONObject toJSONObject() {
    JSONObject o = new JSONObject();
    try {
      o.put("class", getClass().getSimpleName());
      o.put("description", serviceDescription.toJSONObject());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return o;
  }

  /** The stand-in TV behind this service, or null when it is gone. */
  public StandInTv standInTv() {
    String uuid = serviceDescription.getUUID();
    StandInTv tv = uuid == null ? null : StandInTvs.byId(uuid);
    if (tv == null && serviceDescription.getIpAddress() != null) {
      tv = StandInTvs.find(serviceDescription.getIpAddress(), serviceDescription.getPort());
    }
    return tv;
  }

  /**
   * Records what on the TV and returns true; when the TV is gone, answers listener with an error
   * and returns false.
   */
  public boolean standInReceive(String what, ResponseListener<?> listener) {
    StandInTv tv = standInTv();
    if (tv == null) {
      fail(listener, "TV not reachable: " + serviceDescription);
      return false;
    }
    tv.receive(what);
    return true;
  }

  private static <T> void succeed(ResponseListener<T> listener, T value) {
    if (listener != null) {
      listener.onSuccess(value);
    }
  }

  private static void fail(ResponseListener<?> listener, String message) {
    if (listener != null) {
      listener.onError(new ServiceCommandError(message));
    }
  }

  private void key(String name, ResponseListener<Object> listener) {
    if (standInReceive("KeyControl." + name, listener)) {
      succeed(listener, null);
    }
  }

  // KeyControl

  @Override
  public void up(ResponseListener<Object> listener) {
    key("up", listener);
  }

  @Override
  public void down(ResponseListener<Object> listener) {
    key("down", listener);
  }

  @Override
  public void left(ResponseListener<Object> listener) {
    key("left", listener);
  }

  @Override
  public void right(ResponseListener<Object> listener) {
    key("right", listener);
  }

  @Override
  public void ok(ResponseListener<Object> listener) {
    key("ok", listener);
  }

  @Override
  public void back(ResponseListener<Object> listener) {
    key("back", listener);
  }

  @Override
  public void home(ResponseListener<Object> listener) {
    key("home", listener);
  }

  @Override
  public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
    key("sendKeyCode " + keyCode, listener);
  }

  // Launcher

  @Override
  public void getAppList(AppListListener listener) {
    StandInTv tv = standInTv();
    if (tv == null) {
      fail(listener, "TV not reachable: " + serviceDescription);
      return;
    }
    List<AppInfo> list = new ArrayList<>();
    for (int i = 0; i < tv.apps.size(); i++) {
      AppInfo app = new AppInfo(tv.apps.get(i)[0]);
      app.setName(tv.apps.get(i)[1]);
      try {
        app.setRawData(new JSONObject(tv.appJson.get(i).toString()));
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
      list.add(app);
    }
    succeed(listener, list);
  }

  private String appIdNamed(StandInTv tv, String name) {
    for (String[] app : tv.apps) {
      if (app[1].equalsIgnoreCase(name) || app[0].equalsIgnoreCase(name)) {
        return app[0];
      }
    }
    return null;
  }

  private void launch(StandInTv tv, String appId, AppLaunchListener listener) {
    tv.launchedApp = appId;
    succeed(listener, new LaunchSession(appId, LaunchSession.LaunchSessionType.App, this));
  }

  @Override
  public void launchApp(String appId, AppLaunchListener listener) {
    if (!standInReceive("Launcher.launchApp " + appId, listener)) {
      return;
    }
    StandInTv tv = standInTv();
    if (appId == null || appId.isEmpty()) {
      fail(listener, "empty app id");
    } else if (appIdNamed(tv, appId) == null) {
      fail(listener, "no app " + appId + " on " + tv.name);
    } else {
      launch(tv, appId, listener);
    }
  }

  @Override
  public void launchBrowser(String url, AppLaunchListener listener) {
    if (!standInReceive("Launcher.launchBrowser " + url, listener)) {
      return;
    }
    if (url == null || url.isEmpty()) {
      fail(listener, "empty URL");
    } else {
      launch(standInTv(), "Browser", listener);
    }
  }

  private void launchNamed(String name, String what, AppLaunchListener listener) {
    if (!standInReceive("Launcher.launch" + name + " " + what, listener)) {
      return;
    }
    StandInTv tv = standInTv();
    String appId = appIdNamed(tv, name);
    if (appId == null) {
      fail(listener, "no " + name + " app on " + tv.name);
    } else {
      launch(tv, appId, listener);
    }
  }

  @Override
  public void launchNetflix(String contentId, AppLaunchListener listener) {
    // contentId only goes into the record and the app is opened by name alone, while Connect SDK
    // hands the content id on to the app.
    launchNamed("Netflix", contentId, listener);
  }

  @Override
  public void launchHulu(String contentId, AppLaunchListener listener) {
    launchNamed("Hulu", contentId, listener);
  }

  @Override
  public void launchYouTube(String contentId, float startTime, AppLaunchListener listener) {
    // startTime too only goes into the record; no seek to it follows.
    launchNamed("YouTube", contentId + " " + startTime, listener);
  }

  @Override
  public void closeApp(LaunchSession launchSession, ResponseListener<Object> listener) {
    String appId = launchSession == null ? null : launchSession.getAppId();
    if (!standInReceive("Launcher.closeApp " + appId, listener)) {
      return;
    }
    if (launchSession == null) {
      fail(listener, "no launch session");
      return;
    }
    StandInTv tv = standInTv();
    if (appId != null && appId.equals(tv.launchedApp)) {
      tv.launchedApp = null;
    }
    succeed(listener, null);
  }

  // MediaControl

  private PlayStateStatus playState(StandInTv tv) {
    try {
      return PlayStateStatus.valueOf(tv.playState);
    } catch (IllegalArgumentException e) {
      return PlayStateStatus.Unknown;
    }
  }

  /**
   * Tells the subscribers and the current media's event listener the TV's play state; a command
   * does so before it answers its own listener (playMedia: after).
   */
  private void notifyPlayState(StandInTv tv) {
    PlayStateStatus state = playState(tv);
    List<PlayStateListener> listeners;
    synchronized (playStateListeners) {
      listeners = new ArrayList<>(playStateListeners);
    }
    PlayStateListener mediaListener =
        currentMedia == null ? null : currentMedia.getMediaEventListener();
    if (mediaListener != null && !listeners.contains(mediaListener)) {
      listeners.add(mediaListener);
    }
    for (PlayStateListener l : listeners) {
      l.onSuccess(state);
    }
  }

  /** Records the command; answers an error when the TV is gone or has no media loaded. */
  private StandInTv media(String what, ResponseListener<?> listener) {
    if (!standInReceive(what, listener)) {
      return null;
    }
    StandInTv tv = standInTv();
    if (tv.mediaUrl == null) {
      fail(listener, "no media loaded");
      return null;
    }
    return tv;
  }

  private void changeState(String what, String state, ResponseListener<Object> listener) {
    StandInTv tv = media(what, listener);
    if (tv != null) {
      tv.setPlayState(state);
      notifyPlayState(tv);
      succeed(listener, null);
    }
  }

  @Override
  public void play(ResponseListener<Object> listener) {
    changeState("MediaControl.play", "Playing", listener);
  }

  @Override
  public void pause(ResponseListener<Object> listener) {
    changeState("MediaControl.pause", "Paused", listener);
  }

  @Override
  public void stop(ResponseListener<Object> listener) {
    StandInTv tv = media("MediaControl.stop", listener);
    if (tv != null) {
      tv.setPlayState("Idle");
      tv.mediaUrl = null;
      notifyPlayState(tv);
      succeed(listener, null);
    }
  }

  @Override
  public void rewind(ResponseListener<Object> listener) {
    StandInTv tv = media("MediaControl.rewind", listener);
    if (tv != null) {
      tv.seek(tv.positionMs() - SKIP_MS);
      succeed(listener, null);
    }
  }

  @Override
  public void fastForward(ResponseListener<Object> listener) {
    StandInTv tv = media("MediaControl.fastForward", listener);
    if (tv != null) {
      tv.seek(tv.positionMs() + SKIP_MS);
      succeed(listener, null);
    }
  }

  @Override
  public void seek(long position, ResponseListener<Object> listener) {
    StandInTv tv = media("MediaControl.seek " + position, listener);
    if (tv != null) {
      tv.seek(position);
      if (tv.positionMs() >= tv.durationMs()) {
        // A seek to the end finishes the media, as a player does.
        tv.setPlayState("Finished");
        notifyPlayState(tv);
      }
      succeed(listener, null);
    }
  }

  @Override
  public void getDuration(DurationListener listener) {
    StandInTv tv = standInTv();
    if (tv == null || tv.mediaUrl == null) {
      fail(listener, tv == null ? "TV not reachable" : "no media loaded");
    } else {
      succeed(listener, tv.durationMs());
    }
  }

  @Override
  public void getPosition(PositionListener listener) {
    StandInTv tv = standInTv();
    if (tv == null || tv.mediaUrl == null) {
      fail(listener, tv == null ? "TV not reachable" : "no media loaded");
    } else {
      succeed(listener, tv.positionMs());
    }
  }

  @Override
  public void subscribePlayState(PlayStateListener listener) {
    StandInTv tv = standInTv();
    if (tv == null) {
      fail(listener, "TV not reachable: " + serviceDescription);
      return;
    }
    if (listener == null) {
      return;
    }
    synchronized (playStateListeners) {
      if (!playStateListeners.contains(listener)) {
        playStateListeners.add(listener);
      }
    }
    listener.onSuccess(playState(tv));
  }

  // MediaPlayer

  private void startMedia(String what, boolean image, MediaInfo mediaInfo,
      LaunchListener listener) {
    String url = mediaInfo == null ? null : mediaInfo.getUrl();
    if (!standInReceive(what + " " + url + " " + (mediaInfo == null ? null
        : mediaInfo.getMimeType()), listener)) {
      return;
    }
    if (url == null || url.isEmpty()) {
      fail(listener, "no media URL");
      return;
    }
    StandInTv tv = standInTv();
    currentMedia = mediaInfo;
    if (image) {
      // An image is shown, not played: the play state stays as it was.
      tv.mediaUrl = url;
    } else {
      tv.play(url);
    }
    succeed(listener, new MediaLaunchObject(
        new LaunchSession(url, LaunchSession.LaunchSessionType.Media, this), this));
    if (!image) {
      // As a real TV does, the new media's state is reported once its launch has been answered.
      notifyPlayState(tv);
    }
  }

  @Override
  public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
    // shouldLoop is ignored, so media never loops here, whereas Connect SDK hands it on to the
    // device.
    startMedia("MediaPlayer.playMedia", false, mediaInfo, listener);
  }

  @Override
  public void displayImage(MediaInfo mediaInfo, LaunchListener listener) {
    startMedia("MediaPlayer.displayImage", true, mediaInfo, listener);
  }

  @Override
  public void closeMedia(LaunchSession launchSession, ResponseListener<Object> listener) {
    if (!standInReceive("MediaPlayer.closeMedia "
        + (launchSession == null ? null : launchSession.getAppId()), listener)) {
      return;
    }
    if (launchSession == null) {
      fail(listener, "no launch session");
      return;
    }
    StandInTv tv = standInTv();
    tv.setPlayState("Idle");
    tv.mediaUrl = null;
    notifyPlayState(tv);
    currentMedia = null;
    succeed(listener, null);
  }

  // PowerControl, TVControl

  @Override
  public void powerOff(ResponseListener<Object> listener) {
    if (standInReceive("PowerControl.powerOff", listener)) {
      succeed(listener, null);
    }
  }

  @Override
  public void channelUp(ResponseListener<Object> listener) {
    if (standInReceive("TVControl.channelUp", listener)) {
      succeed(listener, null);
    }
  }

  @Override
  public void channelDown(ResponseListener<Object> listener) {
    if (standInReceive("TVControl.channelDown", listener)) {
      succeed(listener, null);
    }
  }

  @Override
  public void set3DEnabled(boolean enabled, ResponseListener<Object> listener) {
    if (standInReceive("TVControl.set3DEnabled " + enabled, listener)) {
      succeed(listener, null);
    }
  }

  // TextInputControl

  @Override
  public void sendText(String text) {
    if (standInReceive("TextInputControl.sendText " + text, null) && text != null) {
      standInTv().text.append(text);
    }
  }

  @Override
  public void subscribeTextInputStatus(TextInputStatusListener listener) {
    StandInTv tv = standInTv();
    if (tv == null) {
      fail(listener, "TV not reachable: " + serviceDescription);
    } else {
      succeed(listener, new TextInputStatusInfo(true, tv.text.toString()));
    }
  }

  // VolumeControl

  private void changeVolume(String what, float volume, ResponseListener<Object> listener) {
    if (standInReceive(what, listener)) {
      StandInTv tv = standInTv();
      tv.volume = Math.round(Math.max(0f, Math.min(1f, volume)) * 100) / 100f;
      succeed(listener, null);
    }
  }

  @Override
  public void volumeUp(ResponseListener<Object> listener) {
    StandInTv tv = standInTv();
    // Steps by 0.01 on the 0 to 1 scale that changeVolume clamps and rounds, while Connect SDK
    // sends the TV its own volume-up command, so the step is the TV's.
    changeVolume("VolumeControl.volumeUp", tv == null ? 0 : tv.volume + 0.01f, listener);
  }

  @Override
  public void volumeDown(ResponseListener<Object> listener) {
    StandInTv tv = standInTv();
    changeVolume("VolumeControl.volumeDown", tv == null ? 0 : tv.volume - 0.01f, listener);
  }

  @Override
  public void setVolume(float volume, ResponseListener<Object> listener) {
    changeVolume("VolumeControl.setVolume " + volume, volume, listener);
  }

  @Override
  public void getVolume(VolumeListener listener) {
    StandInTv tv = standInTv();
    if (tv == null) {
      fail(listener, "TV not reachable: " + serviceDescription);
    } else {
      succeed(listener, tv.volume);
    }
  }

  @Override
  public void setMute(boolean isMute, ResponseListener<Object> listener) {
    if (standInReceive("VolumeControl.setMute " + isMute, listener)) {
      standInTv().mute = isMute;
      succeed(listener, null);
    }
  }

  @Override
  public void getMute(MuteListener listener) {
    StandInTv tv = standInTv();
    if (tv == null) {
      fail(listener, "TV not reachable: " + serviceDescription);
    } else {
      succeed(listener, tv.mute);
    }
  }

  // WebAppLauncher

  @Override
  public void launchWebApp(String webAppId, WebAppSession.LaunchListener listener) {
    if (!standInReceive("WebAppLauncher.launchWebApp " + webAppId, listener)) {
      return;
    }
    if (webAppId == null || webAppId.isEmpty()) {
      fail(listener, "empty web app id");
      return;
    }
    standInTv().launchedApp = webAppId;
    succeed(listener, new WebAppSession(
        new LaunchSession(webAppId, LaunchSession.LaunchSessionType.WebApp, this), this));
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + serviceDescription + ")";
  }
}
