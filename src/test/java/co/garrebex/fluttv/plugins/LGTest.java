/*
 * Tests the LG path against the webOS TV lg-1 from lg.json. Connect is driven from the marshalled
 * form, with PIN pairing through sendPairKey, and the tests then cover keys, volume, text, seek,
 * media, apps and browser broadcast. Checks read dart.heard and the TV's received log. The last
 * tests build an LGRepository directly, taking its emitter from Observable.create, to check
 * pairing failure, closeMedia and the delayed Finished report without the plugin in between.
 */
package co.garrebex.fluttv.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.garrebex.fluttv.FluttvPlugin;
import co.garrebex.fluttv.error.PairViaPinCodeException;
import co.garrebex.fluttv.service.Device;
import co.garrebex.fluttv.service.lg.LGRepository;

import com.connectsdk.service.capability.MediaControl;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInTv;
import standin.StandInTvs;

@RunWith(RobolectricTestRunner.class)
public class LGTest {
  private final DartSide dart = new DartSide();
  private final FluttvPlugin plugin = new FluttvPlugin();
  /**
   * Media URL served from the TV's own port, 18210.
   */
  private static final String VIDEO = "http://127.0.0.1:18210/movie.mp4";

  @Before
  public void start() {
    dart.start("src/test/resources/lg.json", plugin);
  }

  @After
  public void stop() {
    dart.stop();
  }

  /** The LG TV as Dart stores it: its marshalled form is what connect rebuilds it from. */
  private static JSONObject marshalled() throws Exception {
    // serviceId matches the services key "webOS TV" under class WebOSTVService; together they let
    // connect rebuild the device.
    JSONObject description = new JSONObject().put("uuid", "lg-1").put("ipAddress", "127.0.0.1")
        .put("port", 18210).put("serviceId", "webOS TV");
    return new JSONObject().put("id", "lg-1").put("friendlyName", "Living Room LG")
        .put("ipAddress", "127.0.0.1").put("manufacturer", "LG Electronics")
        .put("services", new JSONObject().put("webOS TV",
            new JSONObject().put("class", "WebOSTVService").put("description", description)));
  }

  /**
   * JSONObject escapes the marshalled text itself, so no hand-written backslashes are needed here;
   * the port is sent as a string.
   */
  private static String device() throws Exception {
    return new JSONObject().put("type", "lg").put("id", "lg-1").put("ipAddress", "127.0.0.1")
        .put("port", "18210").put("marshalled", marshalled().toString()).toString();
  }

  private static StandInTv tv() {
    return StandInTvs.byId("lg-1");
  }

  /**
   * Up to 250 polls of 20 ms, about 5 s. It returns whether the entry arrived so that callers can
   * assert with their own message.
   */
  private static boolean received(String what) throws InterruptedException {
    for (int i = 0; i < 250 && !tv().received.contains(what); i++) {
      DartSide.idle(20);
    }
    return tv().received.contains(what);
  }

  private void command(String command) throws Exception {
    dart.call("postCommand", "{\"command\":\"" + command + "\"}");
  }

  /** Connects from the marshalled form (nothing discovered) and gives the PIN the TV asks for. */
  private void connect() throws Exception {
    // After a correct PIN, the first volume report of 0.3 is taken as the sign that the connection
    // is complete.
    dart.call("connect", device());
    assertNotNull(dart.await("notifyPairRequire [ApiResult{isSuccess=true}]", 5000));
    dart.call("sendPairKey", "{\"key\":\"1234\"}");
    assertNotNull(dart.await("notifyVolumeState [VolumeInfo{volume=0.3", 5000));
  }

  @Test
  public void discoverEmitsOnlyLgWebOsTvs() throws Exception {
    dart.call("discover", "{\"type\":\"lg\",\"services\":{}}");
    String found = dart.await("notifyDeviceFound [", 5000);
    assertTrue(found, found.contains("id=lg-1") && found.contains("type=lg"));
    DartSide.idle(300);
    // A zero timeout checks only what was already heard during the 300 ms wait above.
    assertNull(dart.await("id=other-1", 0)); // a WebOS TV not made by LG is not emitted
    dart.call("stopDiscover", null);
    assertNotNull(dart.await("=> stopDiscover {result=null}", 1000));
  }

  @Test
  public void connectAfterDiscoveryPairsByPinAndDisconnects() throws Exception {
    dart.call("discover", "{\"type\":\"lg\",\"services\":{}}");
    assertNotNull(dart.await("notifyDeviceFound [", 5000));
    dart.call("connect", device());
    assertNotNull(dart.await("notifyPairRequire [ApiResult{isSuccess=true}]", 5000));
    // A wrong PIN reaches Dart as a connect_device_fail error whose cause is "(f) Failed to pair".
    dart.call("sendPairKey", "{\"key\":\"0000\"}");
    String error = dart.await("notifyConnectionError [", 5000);
    assertTrue(error, error.contains("cause=(f) Failed to pair, category=connect_device_fail"));
    // Cleared so that the next await cannot match the pairing request from the failed attempt.
    dart.heard.clear();
    dart.call("connect", device());
    assertNotNull(dart.await("notifyPairRequire [", 5000));
    dart.call("sendPairKey", "{\"key\":\"1234\"}");
    assertNotNull(dart.await("notifyVolumeState [VolumeInfo{volume=0.3", 5000));
    assertTrue(tv().paired);
    dart.call("disconnect", device());
    assertNotNull(dart.await("notifyDeviceDisconnected [Device{", 5000));
    assertTrue(received("disconnect"));
  }

  @Test
  public void postCommandSendsEveryMappedKeyAndReportsAFailure() throws Exception {
    connect();
    String[][] keys = {
        {"left", "KeyControl.left"}, {"right", "KeyControl.right"}, {"up", "KeyControl.up"},
        {"down", "KeyControl.down"}, {"ok", "KeyControl.ok"}, {"back", "KeyControl.back"},
        {"home", "KeyControl.home"}, {"enter", "KeyControl.sendKeyCode ENTER"},
        {"volume_up", "VolumeControl.volumeUp"}, {"volume_down", "VolumeControl.volumeDown"},
        {"mute", "VolumeControl.setMute true"}, {"ch_up", "TVControl.channelUp"},
        {"ch_down", "TVControl.channelDown"}, {"power", "PowerControl.powerOff"},
        {"key_menu", "KeyControl.sendKeyCode MENU"}, {"key_red", "KeyControl.sendKeyCode RED"},
        {"key_green", "KeyControl.sendKeyCode GREEN"},
        {"key_yellow", "KeyControl.sendKeyCode YELLOW"},
        {"key_blue", "KeyControl.sendKeyCode BLUE"},
        {"key_3d", "TVControl.set3DEnabled true"}, {"key_smart", "TVControl.set3DEnabled false"}};
    // All commands are sent first and checked afterwards, so only arrival is checked, not order.
    for (String[] key : keys) {
      command(key[0]);
    }
    // Digits 0 to 9 are expected as KeyControl.sendKeyCode NUM_0 to NUM_9.
    for (int n = 0; n <= 9; n++) {
      command("key_number_" + n);
    }
    for (String[] key : keys) {
      assertTrue(key[1], received(key[1]));
    }
    for (int n = 0; n <= 9; n++) {
      assertTrue(received("KeyControl.sendKeyCode NUM_" + n));
    }
    // A refused play is reported with category press_remote_fail and the TV's cause "no media
    // loaded".
    command("play"); // nothing is loaded, so the TV refuses it
    String error = dart.await("notifyConnectionError [", 5000);
    assertTrue(error, error.contains("cause=no media loaded, category=press_remote_fail"));
  }

  @Test
  public void setVolumeSendTextAndSeekReachTheTv() throws Exception {
    connect();
    dart.call("setVolume", "{\"volume\":0.75}");
    dart.call("sendText", "{\"text\":\"hello\"}");
    dart.call("seek", "{\"position\":5000}");
    assertTrue(received("VolumeControl.setVolume 0.75"));
    assertEquals(0.75f, tv().volume, 0.001f);
    assertTrue(received("TextInputControl.sendText hello"));
    assertEquals("hello", tv().text.toString());
    assertTrue(received("MediaControl.seek 5000"));
  }

  @Test
  public void playMediaReportsStateAndPositionThenCloses() throws Exception {
    connect();
    dart.call("closeMedia", null); // no launch session yet: HOME instead
    assertTrue(received("KeyControl.home"));
    dart.call("playMedia", "{\"url\":\"" + VIDEO + "\",\"mimeType\":\"video/mp4\",\"title\":\"t\","
        + "\"description\":\"d\",\"icon\":\"i\",\"loop\":false}");
    assertTrue(received("MediaPlayer.playMedia " + VIDEO + " video/mp4"));
    assertNotNull(dart.await("notifyMediaPlayState [StateInfo{isPlaying=true", 5000));
    assertNotNull(dart.await("totalMilliSeconds=60000}]", 5000));
    // Sent while playing, so play_pause pauses; seek_forward becomes fastForward.
    command("play_pause");
    command("seek_forward");
    assertTrue(received("MediaControl.pause"));
    assertTrue(received("MediaControl.fastForward"));
    assertNotNull(dart.await("notifyMediaPlayState [StateInfo{isPlaying=false", 5000));
    dart.call("closeMedia", null);
    assertTrue(received("MediaPlayer.closeMedia " + VIDEO));
    // An image goes through the same MediaPlayer.playMedia, carrying its image MIME type.
    plugin.displayImage("http://127.0.0.1:18210/photo.jpg", "image/jpeg").subscribe();
    assertTrue(received("MediaPlayer.playMedia http://127.0.0.1:18210/photo.jpg image/jpeg"));
    dart.call("closeMedia", null); // stops the position polling
    assertTrue(received("MediaPlayer.closeMedia http://127.0.0.1:18210/photo.jpg"));
  }

  @Test
  public void listAppTakesTheIconFromRawDataAndOpenAppLaunches() throws Exception {
    connect();
    dart.call("listApp", null);
    // largeIcon first, icon when largeIcon is empty; an app with no largeIcon is left out
    assertNotNull(dart.await(
        "notifyAppFound [TVApp{name=Netflix, id=netflix, iconURL=http://127.0.0.1:18210/netflix-large.png}]", 5000));
    assertNotNull(dart.await(
        "notifyAppFound [TVApp{name=YouTube, id=youtube.leanback.v4, iconURL=http://127.0.0.1:18210/youtube.png}]", 5000));
    // Voice is awaited for only 300 ms, after the other apps have already arrived.
    assertNull(dart.await("name=Voice", 300));
    dart.call("openApp", "{\"id\":\"netflix\",\"name\":\"Netflix\"}");
    assertTrue(received("Launcher.launchApp netflix"));
  }

  @Test
  public void broadcastOpensAndClosesTheBrowser() throws Exception {
    // Browser support is reported only once an LG device is connected.
    assertFalse(plugin.isSupportBrowser("lg"));
    connect();
    assertTrue(plugin.isSupportBrowser("lg"));
    dart.call("connectBroadcast", "{\"content\":\"http://example.com/page\"}");
    assertTrue(received("Launcher.launchBrowser http://example.com/page"));
    // Stopping the broadcast closes the app named Browser.
    plugin.stopBroadcast();
    assertTrue(received("Launcher.closeApp Browser"));
  }

  @Test
  public void aWrongPinIsAPairingFailure() throws Exception {
    List<Pair<Device, Throwable>> events = new ArrayList<>();
    ObservableEmitter<Pair<Device, Throwable>>[] emitter = new ObservableEmitter[1];
    // subscribe runs the create lambda at once, so emitter[0] is set before the repository is
    // built, and every emitted pair lands in events.
    Observable.<Pair<Device, Throwable>>create(e -> emitter[0] = e).subscribe(events::add);
    LGRepository repository = new LGRepository(emitter[0], new ArrayList<>());
    Device device = new Device("lg-1", "Living Room LG", co.garrebex.fluttv.service.DeviceType.LG,
        "127.0.0.1", "18210", "", "", marshalled());
    // With no PIN given yet, connect yields false.
    assertEquals(Boolean.FALSE, repository.connect(device).blockingGet()); // asks for a PIN
    repository.sendPairKey("0000");
    // The wrong PIN makes the latest emitted pair carry a PairViaPinCodeException.
    assertTrue(events.get(events.size() - 1).getSecond() instanceof PairViaPinCodeException);
  }

  @Test
  public void closeMediaWithNoLaunchSessionSucceeds() {
    // This repository has never played anything, yet closeMedia still emits true and completes.
    repository().closeMedia().test().assertValue(true).assertComplete();
  }

  @Test
  public void finishedIsToldASecondLaterWithoutHoldingTheMainThread() throws Exception {
    LGRepository repository = repository();
    // Routes the repository's reports over dart.messenger, so that they appear in dart.heard.
    repository.setFlutterApi(new Community.Api(dart.messenger));
    long start = System.currentTimeMillis();
    repository.getPlayStateListener$fluttv_android().onSuccess(MediaControl.PlayStateStatus.Finished);
    // The listener must return without waiting out the one-second delay.
    assertTrue("the main thread waited", System.currentTimeMillis() - start < 500);
    // isFinish is told at once, but the position=-1 report is held back.
    assertNotNull(dart.await("isFinish=true", 0));
    assertNull(dart.await("SeekingInfo{position=-1", 0));
    // Advancing the main looper's clock by one second releases the delayed report that position
    // and total are both -1.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertNotNull(dart.await("SeekingInfo{position=-1, totalMilliSeconds=-1}", 0));
  }

  private static LGRepository repository() {
    // Same emitter capture as above, but the emitted events are not collected.
    ObservableEmitter<Pair<Device, Throwable>>[] emitter = new ObservableEmitter[1];
    Observable.<Pair<Device, Throwable>>create(e -> emitter[0] = e).subscribe();
    return new LGRepository(emitter[0], new ArrayList<>());
  }
}
