package co.garrebex.fluttv.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import co.garrebex.fluttv.FluttvPlugin;
import co.garrebex.fluttv.service.TVConnectionService;
import co.garrebex.fluttv.service.vizio.VizioRepository;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInTv;
import standin.StandInTvs;

@RunWith(RobolectricTestRunner.class)
public class VizioTest {
  /**
   * The device Dart passes to connect and disconnect. Some tests replace its empty marshalled
   * object with a stored ConnectableDevice form.
   */
  private static final String VIZIO = "{\"type\":\"vizio\",\"ipAddress\":\"127.0.0.1\",\"port\":\"18402\",\"marshalled\":\"{}\"}";
  private final DartSide dart = new DartSide();
  private final FluttvPlugin plugin = new FluttvPlugin();

  @Before
  public void start() {
    dart.start("src/test/resources/vizio.json", plugin);
  }

  @After
  public void stop() {
    dart.stop();
  }

  private static boolean received(String id, String what) throws InterruptedException {
    StandInTv tv = StandInTvs.byId(id);
    for (int i = 0; i < 500 && !tv.received.contains(what); i++) {
      DartSide.idle(20);
    }
    return tv.received.contains(what);
  }

  private void discover() throws Exception {
    // Asks for both Cast and SSDP discovery; one test checks that only one of the resulting
    // entries reaches Dart.
    dart.call("discover", "{\"type\":\"vizio\",\"services\":{\"CastService\":\"CastDiscoveryProvider\",\"DIALService\":\"SSDPDiscoveryProvider\"}}");
    assertNotNull(dart.await("notifyDeviceFound [", 5000));
  }

  private void connect() throws Exception {
    discover();
    dart.call("connect", VIZIO);
    // Connecting counts as done once Dart hears the starting volume, 0.4.
    assertNotNull(dart.await("notifyVolumeState [VolumeInfo{volume=0.4", 5000));
  }

  private void play() throws Exception {
    connect();
    dart.call("playMedia", "{\"url\":\"http://127.0.0.1/v.mp4\",\"mimeType\":\"video/mp4\",\"title\":\"t\",\"description\":\"d\",\"icon\":\"i\",\"loop\":false}");
    assertNotNull(dart.await("notifyMediaPlayState [StateInfo{isPlaying=true", 5000));
  }

  /**
   * Reads the private connectionService field of the plugin and then the vizioRepo field of that
   * service. It breaks if either field is renamed.
   */
  private VizioRepository vizio() throws Exception {
    Field service = FluttvPlugin.class.getDeclaredField("connectionService");
    service.setAccessible(true);
    Field repository = TVConnectionService.class.getDeclaredField("vizioRepo");
    repository.setAccessible(true);
    return (VizioRepository) repository.get(service.get(plugin));
  }

  /**
   * Streams the heard lines while holding dart.heard's monitor, so the list cannot be changed
   * mid-count by code that takes the same lock.
   */
  private long count(String text) {
    synchronized (dart.heard) {
      return dart.heard.stream().filter(line -> line.contains(text)).count();
    }
  }

  @Test
  public void discoverEmitsOnlyVizioDialEntries() throws Exception {
    discover();
    // A zero timeout is enough here because discover already waited for this line.
    String found = dart.await("notifyDeviceFound [", 0);
    assertTrue(found, found.contains("port=18402, service=DIALService"));
    assertTrue(found, found.contains("type=vizio"));
    // Idling 300 ms gives any further notifyDeviceFound lines time to arrive before they are
    // counted.
    DartSide.idle(300);
    assertEquals(1, count("notifyDeviceFound")); // not the CastService entry, not Google's DIAL entry
  }

  @Test
  public void connectUsesTheCastEntryAndDisconnectTellsDart() throws Exception {
    connect();
    assertTrue(received("vizio-cast", "connect"));
    dart.call("disconnect", VIZIO);
    assertNotNull(dart.await("notifyDeviceDisconnected [Device{", 5000));
    assertTrue(received("vizio-cast", "disconnect"));
  }

  @Test
  public void connectFromTheStoredFormAsksDartForThePin() throws Exception {
    JSONObject description = new JSONObject().put("uuid", "vizio-dial").put("ipAddress", "127.0.0.1")
        .put("port", 18402).put("serviceId", "DIAL").put("manufacturer", "VIZIO");
    JSONObject marshalled = new JSONObject().put("id", "vizio-dial").put("ipAddress", "127.0.0.1")
        .put("manufacturer", "VIZIO").put("services", new JSONObject()
            .put("DIAL", new JSONObject().put("class", "DIALService").put("description", description)));
    dart.call("connect", new JSONObject(VIZIO).put("marshalled", marshalled.toString()).toString());
    assertNotNull(dart.await("notifyPairRequire [ApiResult{isSuccess=true}]", 5000));
    assertTrue(received("vizio-dial", "connect"));
  }

  @Test
  public void aFailedConnectAndADisconnectWithNothingConnectedAnswerDart() throws Exception {
    // A Cast service for vizio-off on port 18404, which the connect cannot reach. Dart hears
    // notifyConnectionFailed, and a disconnect with nothing connected still answers
    // notifyDeviceDisconnected.
    JSONObject description = new JSONObject().put("uuid", "vizio-off").put("ipAddress", "127.0.0.1")
        .put("port", 18404).put("serviceId", "Chromecast");
    JSONObject marshalled = new JSONObject().put("id", "vizio-off").put("ipAddress", "127.0.0.1")
        .put("services", new JSONObject()
            .put("Chromecast", new JSONObject().put("class", "CastService").put("description", description)));
    dart.call("connect", new JSONObject(VIZIO).put("marshalled", marshalled.toString()).toString());
    assertNotNull(dart.await("notifyConnectionFailed [ApiResult{isSuccess=false}]", 5000));
    dart.call("disconnect", VIZIO);
    assertNotNull(dart.await("notifyDeviceDisconnected [Device{", 5000));
  }

  @Test
  public void remoteCommandsAndTheirFailures() throws Exception {
    connect();
    dart.call("postCommand", "{\"command\":\"volume_up\"}");
    dart.call("postCommand", "{\"command\":\"mute\"}");
    // The second mute toggles back, so the TV logs setMute true and then setMute false.
    dart.call("postCommand", "{\"command\":\"mute\"}");
    assertTrue(received("vizio-cast", "VolumeControl.volumeUp"));
    assertTrue(received("vizio-cast", "VolumeControl.setMute true"));
    assertTrue(received("vizio-cast", "VolumeControl.setMute false"));
    dart.call("postCommand", "{\"command\":\"play\"}"); // nothing loaded: the TV refuses
    // The refused command reaches Dart as an event in the press_remote_fail category rather than
    // as an exception.
    assertNotNull(dart.await("category=press_remote_fail", 5000));
  }

  @Test
  public void setVolumeAndSendText() throws Exception {
    connect();
    dart.call("setVolume", "{\"volume\":0.25}");
    dart.call("sendText", "{\"text\":\"hello\"}");
    // setVolume is not awaited by itself; because commands arrive in order, waiting for the later
    // sendText is enough before the volume is checked.
    assertTrue(received("vizio-cast", "TextInputControl.sendText hello"));
    assertEquals(0.25f, StandInTvs.byId("vizio-cast").volume, 0.001);
  }

  @Test
  public void playMediaReportsStateAndPositionSeeksAndCloses() throws Exception {
    play();
    assertTrue(received("vizio-cast", "MediaPlayer.playMedia http://127.0.0.1/v.mp4 video/mp4"));
    assertNotNull(dart.await("totalMilliSeconds=60000}", 5000));
    dart.call("seek", "{\"position\":30000}");
    assertTrue(received("vizio-cast", "MediaControl.seek 30000"));
    // Only a prefix is matched, so any position starting with 30 passes.
    assertNotNull(dart.await("SeekingInfo{position=30", 5000));
    dart.call("closeMedia", null);
    assertTrue(received("vizio-cast", "MediaPlayer.closeMedia http://127.0.0.1/v.mp4"));
    assertEquals("Idle", StandInTvs.byId("vizio-cast").playState);
  }

  @Test
  public void closeMediaAnswersTrueWithAndWithoutALaunchSession() throws Exception {
    play();
    // blockingFirst blocks the test thread until the RxJava stream returned by closeMedia gives
    // its first value.
    assertEquals(Boolean.TRUE, vizio().closeMedia().blockingFirst()); // closes the launch session
    assertEquals(Boolean.TRUE, vizio().closeMedia().blockingFirst()); // none left: HOME is posted
  }

  @Test
  public void playPauseTogglesOnTheLastState() throws Exception {
    play();
    dart.call("postCommand", "{\"command\":\"play_pause\"}");
    assertTrue(received("vizio-cast", "MediaControl.pause"));
    // Toggling from Playing sends pause, and Dart hears the stopped state before the next toggle,
    // so that toggle is computed from the new state.
    assertNotNull(dart.await("notifyMediaPlayState [StateInfo{isPlaying=false", 5000));
    dart.call("postCommand", "{\"command\":\"play_pause\"}");
    assertTrue(received("vizio-cast", "MediaControl.play"));
    assertEquals("Playing", StandInTvs.byId("vizio-cast").playState);
  }

  @Test
  public void aFailedKeyCommandIsLogged() throws Exception {
    connect();
    // Nothing calls sendCommand. Here it fails before dialling, as the JDK's HttpURLConnection
    // writes a body only with doOutput set; else 127.0.0.1:7345 refuses the connection.
    vizio().sendCommand("11", "0", "KEYPRESS");
    // Polls the Robolectric log up to 250 times, 20 ms apart (about 5 s), for an entry under the
    // VizioRepository tag that starts with "sendCommand error".
    for (int i = 0; i < 250 && ShadowLog.getLogsForTag("VizioRepository").stream()
        .noneMatch(log -> log.msg.startsWith("sendCommand error")); i++) {
      DartSide.idle(20);
    }
    assertTrue(ShadowLog.getLogsForTag("VizioRepository").stream()
        .anyMatch(log -> log.msg.startsWith("sendCommand error"))); // logged, not thrown out of the coroutine
  }
}
