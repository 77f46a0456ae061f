package co.garrebex.fluttv.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import co.garrebex.fluttv.FluttvPlugin;
import co.garrebex.fluttv.service.samsung.SamsungRepository;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.internal.Ref;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInTv;
import standin.StandInTvs;
import tech.gusavila92.websocketclient.WebSocketClient;

@RunWith(RobolectricTestRunner.class)
public class SamsungTest {
  private static final String SAMSUNG = "{\"type\":\"samsung\",\"ipAddress\":\"127.0.0.1\",\"port\":\"8002\",\"marshalled\":\"{}\"}";
  private final DartSide dart = new DartSide();
  private final FluttvPlugin plugin = new FluttvPlugin();
  private StandInTv tv;

  @Before
  public void discoverAndConnect() throws Exception {
    dart.start("src/test/resources/samsung.json", plugin);
    tv = StandInTvs.byId("samsung-1");
    dart.call("discover", "{\"type\":\"samsung\",\"services\":{}}");
    // The awaited text is a prefix: the QN65Q80 on port 8002 is found through its DLNAService
    // entry.
    assertNotNull(dart.await("notifyDeviceFound [Device{modelName=QN65Q80, wasRemoved=null, port=8002, service=DLNAService", 5000));
    dart.call("connect", SAMSUNG);
    // Waiting for the first volume report (0.3) rather than only the connect call means every test
    // starts with the connection fully set up.
    assertNotNull(dart.await("notifyVolumeState [VolumeInfo{volume=0.3", 5000));
  }

  @After
  public void stop() {
    dart.stop();
  }

  /**
   * Polls up to 500 times, idling 20 ms each time, so it waits about 10 s at most. contains
   * compares whole entries, so the text must match a logged command exactly, not just a prefix.
   */
  private boolean received(String what) throws InterruptedException {
    for (int i = 0; i < 500 && !tv.received.contains(what); i++) {
      DartSide.idle(20);
    }
    return tv.received.contains(what);
  }

  /**
   * The JSON is built by string concatenation, so url and mimeType must contain no quotes or
   * backslashes.
   */
  private void play(String url, String mimeType) throws Exception {
    dart.call("playMedia", "{\"url\":\"" + url + "\",\"mimeType\":\"" + mimeType
        + "\",\"title\":\"t\",\"description\":\"d\",\"icon\":\"i\",\"loop\":false}");
    // The multiscreen player's start leaves isFinish unset; Connect SDK's play state sets it.
    String state = mimeType.startsWith("video") ? "isFinish=null" : "isFinish=false";
    assertNotNull(dart.await("notifyMediaPlayState [StateInfo{isPlaying=true, isLive=null, isIdling=null, " + state, 10000));
  }

  @Test
  public void connectReachesTheTvAndDisconnectTellsDart() throws Exception {
    // The connect from @Before is the first thing the TV logged.
    assertEquals("connect", tv.received.get(0));
    dart.call("disconnect", SAMSUNG);
    assertNotNull(dart.await("notifyDeviceDisconnected [Device{", 5000));
    assertTrue(received("disconnect"));
    // No Samsung found at this address: Dart hears that the connect failed.
    dart.call("connect", SAMSUNG.replace("127.0.0.1", "127.0.0.9"));
    assertNotNull(dart.await("notifyConnectionFailed [ApiResult{isSuccess=false}]", 5000));
  }

  @Test
  public void keysAndVolumeGoThroughConnectSdk() throws Exception {
    dart.call("postCommand", "{\"command\":\"left\"}");
    dart.call("postCommand", "{\"command\":\"home\"}");
    dart.call("setVolume", "{\"volume\":0.7}");
    assertTrue(received("VolumeControl.setVolume 0.7"));
    // The exact list proves the order was kept and that nothing else was sent. This is why waiting
    // only for the last entry in the line above is enough.
    assertEquals(List.of("connect", "KeyControl.left", "KeyControl.home", "VolumeControl.setVolume 0.7"), tv.received);
    // The volume sent as 0.7 arrives on the TV as a float, so it is compared within a 0.001
    // tolerance.
    assertEquals(0.7f, tv.volume, 0.001);
  }

  @Test
  public void videoPlaysOnTheMultiscreenPlayer() throws Exception {
    play("http://127.0.0.1/v.mp4", "video/mp4");
    assertTrue(received("VideoPlayer.playContent http://127.0.0.1/v.mp4"));
    assertNotNull(dart.await("totalMilliSeconds=60000", 5000));
    dart.call("seek", "{\"position\":30000}");
    assertTrue(received("VideoPlayer.seek 30000"));
    // After the seek, Dart hears the new position together with the unchanged duration.
    assertNotNull(dart.await("SeekingInfo{position=30000, totalMilliSeconds=60000}", 5000));
    dart.call("closeMedia", null);
    assertTrue(received("VideoPlayer.close"));
    assertEquals("Idle", tv.playState);
  }

  @Test
  public void theMainThreadRunsOnWhileTheVideoPlayerWaitsToPrepareAgain() throws Exception {
    String prepare = "VideoPlayer.playContent http://127.0.0.1/v.mp4";
    dart.call("playMedia", "{\"url\":\"http://127.0.0.1/v.mp4\",\"mimeType\":\"video/mp4\",\"title\":\"t\","
        + "\"description\":\"d\",\"icon\":\"i\",\"loop\":false}");
    assertTrue(received(prepare));
    assertEquals(1, Collections.frequency(tv.received, prepare)); // the main looper is not held until the second prepare
    // Idling 1.5 s gives the video player time to prepare again, so the same playContent entry is
    // logged a second time.
    DartSide.idle(1500);
    assertEquals(2, Collections.frequency(tv.received, prepare));
  }

  @Test
  public void otherMediaPlaysThroughConnectSdk() throws Exception {
    // Audio does not go to the VideoPlayer. It is logged as MediaPlayer.playMedia with both the
    // URL and the MIME type.
    play("http://127.0.0.1/a.mp3", "audio/mpeg");
    assertTrue(received("MediaPlayer.playMedia http://127.0.0.1/a.mp3 audio/mpeg"));
    assertNotNull(dart.await("totalMilliSeconds=60000}", 5000));
    dart.call("seek", "{\"position\":20000}");
    assertTrue(received("MediaControl.seek 20000"));
    dart.call("closeMedia", null);
    assertTrue(received("MediaPlayer.closeMedia http://127.0.0.1/a.mp3"));
    // Closing the audio media makes Dart hear a stopped state.
    assertNotNull(dart.await("notifyMediaPlayState [StateInfo{isPlaying=false", 5000));
  }

  @Test
  public void playPauseAndPlayAllToggleOnTheLastState() throws Exception {
    play("http://127.0.0.1/a.mp3", "audio/mpeg");
    dart.call("postCommand", "{\"command\":\"play\"}");
    assertTrue(received("MediaControl.pause"));
    dart.call("postCommand", "{\"command\":\"play_pause\"}");
    assertTrue(received("MediaControl.play"));
    play("http://127.0.0.1/v.mp4", "video/mp4");
    dart.call("postCommand", "{\"command\":\"pause\"}");
    assertTrue(received("VideoPlayer.pause"));
    dart.call("postCommand", "{\"command\":\"play_pause\"}");
    assertTrue(received("VideoPlayer.play"));
  }

  @Test
  public void connectBroadcastDialsTheRemoteControlSocketAndClosesOnFailure() throws Exception {
    try (ServerSocket server = new ServerSocket(8002, 1, InetAddress.getByName("127.0.0.1"))) {
      server.setSoTimeout(10000);
      dart.call("connectBroadcast", "{\"content\":\"http://example.com/page\"}");
      // Idling lets the plugin start dialling before the blocking accept.
      DartSide.idle(200);
      try (Socket client = server.accept()) {
        client.setSoTimeout(10000);
        InputStream in = client.getInputStream();
        assertEquals(0x16, in.read()); // a TLS handshake record: the ClientHello of wss://
        assertEquals(0x03, in.read());
        // A plain-text HTTP reply cannot complete a TLS handshake. The loop below then reads until
        // -1, which comes only once the client closes its end, so it checks the close on failure.
        client.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes());
        while (in.read() != -1) {}
      }
    }
    assertEquals(List.of("connect"), tv.received);
  }

  @Test
  public void deepLinkFrameLaunchesTheBrowserAndCloses() throws Exception {
    List<String> sent = new ArrayList<>();
    // The count sits in a one-element array so the anonymous client below can change it.
    int[] closed = {0};
    // A Kotlin Ref.ObjectRef is the box the listener's constructor takes; the client placed in it
    // overrides send and close to record what the listener does.
    Ref.ObjectRef<WebSocketClient> ws = new Ref.ObjectRef<>();
    ws.element = new WebSocketClient(URI.create("wss://127.0.0.1:8002/")) {
      @Override public void onOpen() {}
      @Override public void onTextReceived(String message) {}
      @Override public void onBinaryReceived(byte[] data) {}
      @Override public void onPingReceived(byte[] data) {}
      @Override public void onPongReceived(byte[] data) {}
      @Override public void onException(Exception e) {}
      @Override public void onCloseReceived(int reason) {}
      @Override public void send(String message) { sent.add(message); }
      @Override public void close() { closed[0]++; }
    };
    // The listener connectBroadcast hands to its socket: it builds the frame once the channel is ready.
    Constructor<?> make = Class.forName(SamsungRepository.class.getName() + "$connectBroadcast$1")
        .getDeclaredConstructor(String.class, Ref.ObjectRef.class);
    // The listener class is not public, so its constructor must be made accessible first.
    make.setAccessible(true);
    SamsungRepository.SocketListener listener =
        (SamsungRepository.SocketListener) make.newInstance("http://example.com/page?x=1", ws);
    // onSuccess sends one frame, which is read back from sent, and then closes the client.
    listener.onSuccess();
    JSONObject frame = new JSONObject(sent.get(0));
    assertEquals("ms.channel.emit", frame.getString("method"));
    assertEquals("ed.apps.launch", frame.getJSONObject("params").getString("event"));
    assertEquals("host", frame.getJSONObject("params").getString("to"));
    JSONObject data = frame.getJSONObject("params").getJSONObject("data");
    assertEquals("DEEP_LINK", data.getString("action_type"));
    assertEquals("org.tizen.browser", data.getString("app_id"));
    assertEquals("http://example.com/page?x=1&oauthCallback=http%3A%2F%2F127.0.0.1&lnk=1", data.getString("metaTag"));
    assertEquals(1, closed[0]);
    // An error, even one with a null exception, closes the client again, so the count goes from 1
    // to 2.
    listener.onError(null);
    assertEquals(2, closed[0]);
  }

  @Test
  public void stopBroadcastRelaunchesTheBrowser() throws Exception {
    // Samsung reports browser support, and stopping a broadcast launches org.tizen.browser again
    // through the Application launcher.
    assertTrue(plugin.isSupportBrowser("samsung"));
    plugin.stopBroadcast();
    assertTrue(received("Application.launch org.tizen.browser channel org.tizen.browser"));
  }
}
