/*
 * Drives the plugin's Chromecast path end to end against the devices that chromecast.json sets up.
 * Each test sends method calls by name with JSON arguments through DartSide, then checks two
 * records: the lines Dart hears back in dart.heard, matched by substring, and the commands the TV
 * cast-1 logs in its received list. Most tests first run discover and connect through the connect
 * helper, because keys, media, apps and broadcast need a connected device. Replies come from other
 * threads, so every check polls with a deadline, and awaitFrom looks only at lines heard after a
 * saved index so that an earlier event cannot satisfy it.
 */
package co.garrebex.fluttv.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.garrebex.fluttv.FluttvPlugin;
import co.garrebex.fluttv.service.Command;
import co.garrebex.fluttv.service.chromecast.ChromeCastRepositoryKt;

import com.connectsdk.discovery.DiscoveryManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInTv;
import standin.StandInTvs;

/** The Chromecast family (service/chromecast) as Dart reaches it, against src/test/resources/chromecast.json. */
@RunWith(RobolectricTestRunner.class)
public class ChromecastTest {
  /**
   * Device JSON for cast-1 on port 18520 with an empty marshalled object; it is only sent after
   * discover has run, for connect and disconnect.
   */
  private static final String CAST = device(18520, "{}");
  private static final String IFRAME = "WebAppSession.sendMessage {\"type\":\"iframe\",\"url\":";
  private final DartSide dart = new DartSide();
  /**
   * Kept in a field so that tests can also call the plugin directly, as with displayImage and
   * stopBroadcast.
   */
  private final FluttvPlugin plugin = new FluttvPlugin();
  private StandInTv tv;

  @Before
  public void start() {
    dart.start("src/test/resources/chromecast.json", plugin);
    tv = StandInTvs.byId("cast-1");
  }

  @After
  public void stop() {
    dart.stop();
  }

  @Test
  public void discoverFindsTheCastDevicesThenStops() throws Exception {
    // An empty services map is enough to find both cast devices; the first await also checks that
    // the found line carries port 18520 and CastService.
    dart.call("discover", "{\"type\":\"chromecast\",\"services\":{}}");
    assertNotNull(dart.await("port=18520, service=CastService", 5000));
    assertNotNull(dart.await("id=cast-2, type=chromecast", 5000));
    dart.call("stopDiscover", null);
    assertNotNull(dart.await("=> stopDiscover {result=null}", 5000));
    // Besides the null result Dart receives, the shared DiscoveryManager must really be stopped.
    assertFalse(DiscoveryManager.getInstance().isStarted());
  }

  @Test
  public void dialDevicesAreFoundOnlyWhenCheckSpecialDeviceKeepsThem() throws Exception {
    // Adds DIALService through SSDPDiscoveryProvider, so DIAL devices are searched for as well as
    // cast ones.
    dart.call("discover", "{\"type\":\"chromecast\",\"services\":{\"CastService\":\"CastDiscoveryProvider\","
        + "\"DIALService\":\"SSDPDiscoveryProvider\"}}");
    assertNotNull(dart.await("id=dial-samsung", 5000));
    // The 300 ms wait only starts after dial-samsung has arrived, so it checks that dial-other is
    // still absent at that point.
    assertNull(dart.await("id=dial-other", 300));
  }

  @Test
  public void aKeyWithNoDeviceConnectedIsNotAnUncaughtException() throws Exception {
    List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    // Any exception thrown on any thread without a handler is collected here instead of ending the
    // test run.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
    try {
      dart.call("discover", "{\"type\":\"chromecast\",\"services\":{}}");
      dart.call("keyHold", "{\"command\":\"ok\"}");
      DartSide.idle(500);
    } finally {
      // Restored in finally so that later tests get the old handler even if a call above throws.
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
    // keyHold was sent with nothing connected; the list printing as "[]" means no thread threw.
    assertEquals("[]", uncaught.toString());
  }

  @Test
  public void connectsFromTheMarshalledFormDisconnectsAndReportsAFailedConnect() throws Exception {
    // The backslash-quote escapes keep this JSON intact once device() places it inside a JSON
    // string value. Connect rebuilds the device from it: a Chromecast service of class CastService
    // whose description gives uuid, address, port and serviceId.
    String marshalled = "{\\\"id\\\":\\\"cast-1\\\",\\\"ipAddress\\\":\\\"127.0.0.1\\\",\\\"services\\\":{\\\"Chromecast\\\":"
        + "{\\\"class\\\":\\\"CastService\\\",\\\"description\\\":{\\\"uuid\\\":\\\"cast-1\\\",\\\"ipAddress\\\":"
        + "\\\"127.0.0.1\\\",\\\"port\\\":18520,\\\"serviceId\\\":\\\"Chromecast\\\"}}}}";
    dart.call("connect", device(18520, marshalled));
    assertNotNull(dart.await("=> connect {result=ApiResult{isSuccess=true}}", 5000));
    assertNotNull(dart.await("notifyMediaPlayState", 5000));
    // The first command the TV logs must be the connect itself.
    assertEquals("connect", tv.received.get(0));
    dart.call("disconnect", CAST);
    assertNotNull(dart.await("notifyDeviceDisconnected [Device{", 5000));
    assertTrue(tv.received.contains("disconnect"));

    // The same marshalled form moved to cast-2 on port 18521; that TV refuses the connection. Dart
    // must then hear a connection error with category connect_device_fail and serviceType
    // CastService, followed by a failed ApiResult.
    dart.call("connect", device(18521, marshalled.replace("cast-1", "cast-2").replace("18520", "18521")));
    String error = dart.await("notifyConnectionError", 5000);
    assertNotNull(error);
    assertTrue(error, error.contains("category=connect_device_fail")
        && error.contains("cause=connection refused by BadCast") && error.contains("serviceType=CastService"));
    assertNotNull(dart.await("notifyConnectionFailed [ApiResult{isSuccess=false}]", 5000));
  }

  @Test
  public void keysGoToKeyControlMediaControlOrHttp() throws Exception {
    connect();
    // Expected routes: left, ok and home go to KeyControl; stop goes to MediaControl.stop and
    // seek_backward to MediaControl.rewind; power is sent as "keypress power" and the unknown warp
    // as "keypress none".
    for (String key : new String[] {"left", "ok", "home", "stop", "seek_backward", "power", "warp"}) {
      dart.call("postCommand", "{\"command\":\"" + key + "\"}");
    }
    // Holding ok logs "keydown Select" and releasing volume_down logs "keyup VolumeDown", matching
    // the HTTP names in keysMapToTheirHttpNames.
    dart.call("keyHold", "{\"command\":\"ok\"}");
    dart.call("keyRelease", "{\"command\":\"volume_down\"}");
    received("keypress power", "keypress none", "keydown Select", "keyup VolumeDown");
    // The first six entries must follow call order. The HTTP key lines are checked only for
    // presence, because they may arrive in between or later.
    assertEquals("[connect, KeyControl.left, KeyControl.ok, KeyControl.home, MediaControl.stop, MediaControl.rewind]",
        tv.received.subList(0, 6).toString());
  }

  @Test
  public void volumeIsToldOnConnectAndSetThroughVolumeControl() throws Exception {
    connect();
    // The volume reported on connect is matched only as far as 0.3000, so any longer float digits
    // still pass.
    assertNotNull(dart.await("notifyVolumeState [VolumeInfo{volume=0.3000", 5000));
    dart.call("setVolume", "{\"volume\":0.7}");
    received("VolumeControl.setVolume 0.7");
    assertEquals(0.7f, tv.volume, 0.001f);
  }

  @Test
  public void textIsTypedAndSeekMovesThePlayingMedia() throws Exception {
    connect();
    dart.call("sendText", "{\"text\":\"hello\"}");
    // A sendText with no text field still reaches the TV as an empty send, and it leaves the typed
    // text at "hello".
    dart.call("sendText", "{}");
    received("TextInputControl.sendText hello", "TextInputControl.sendText ");
    assertEquals("hello", tv.text.toString());

    // play takes an unterminated JSON prefix and appends the remaining fields and the closing
    // brace.
    play("{\"url\":\"http://x/v.mp4\",\"mimeType\":\"video/mp4\",\"inPlaylist\":true");
    assertNotNull(dart.await("isPlaying=true", 5000));
    dart.call("seek", "{\"position\":30000}");
    received("MediaControl.seek 30000");
    // Uses at least rather than equal, because playback can move past 30000 before the position is
    // read.
    assertTrue(tv.positionMs() >= 30000);
  }

  @Test
  public void playMediaReportsStateAndPositionsThroughPauseAndCloseMedia() throws Exception {
    connect();
    play("{\"url\":\"http://x/v.mp4\",\"mimeType\":\"video/mp4\"");
    assertNotNull(dart.await("notifyMediaPlayState [StateInfo{isPlaying=true", 5000));
    assertNotNull(dart.await("SeekingInfo{position=0, totalMilliSeconds=60000}", 5000));
    // A position beginning with 1 is heard after the position=0 report, which shows that playback
    // advances.
    awaitFrom(0, "notifyMediaSeeking [SeekingInfo{position=1");
    // Entries 1 and 2 come after connect: the player is stopped before playMedia starts the URL.
    assertEquals("[MediaControl.stop, MediaPlayer.playMedia http://x/v.mp4 video/mp4]",
        tv.received.subList(1, 3).toString());

    // Index snapshots: isPlaying=true was already heard before the pause, so the resume check must
    // look only at later lines.
    int paused = dart.heard.size();
    dart.call("postCommand", "{\"command\":\"play_pause\"}");
    awaitFrom(paused, "isPlaying=false");
    int resumed = dart.heard.size();
    dart.call("postCommand", "{\"command\":\"play\"}");
    awaitFrom(resumed, "isPlaying=true");
    awaitFrom(resumed, "notifyMediaSeeking");
    // Gives the resumed playback time to send more position reports before the check below.
    DartSide.idle(1200);
    // Resuming goes on from where the media was paused: Dart is not told position 0.
    for (String line : new ArrayList<>(dart.heard.subList(resumed, dart.heard.size()))) {
      assertFalse(line, line.contains("position=0,"));
    }

    int closed = dart.heard.size();
    dart.call("closeMedia", null);
    awaitFrom(closed, "notifyMediaPlayState [StateInfo{isPlaying=false");
    // Closing clears the TV's media URL and leaves it in the Idle state.
    assertNull(tv.mediaUrl);
    assertEquals("Idle", tv.playState);

    // Calls the plugin directly; its Rx result must emit exactly one value, true.
    plugin.displayImage("http://x/p.png", "image/png").test().awaitCount(1).assertValue(true);
    received("MediaPlayer.displayImage http://x/p.png image/png");
  }

  @Test
  public void appsAreListedAndOpened() throws Exception {
    connect();
    dart.call("listApp", null);
    // Each app arrives as its own notifyAppFound line, with id and icon URL filled in.
    assertNotNull(dart.await("notifyAppFound [TVApp{name=Netflix, id=CA5E8412, iconURL=http://127.0.0.1:8060/query/icon/CA5E8412}]", 5000));
    assertNotNull(dart.await("notifyAppFound [TVApp{name=Hulu, id=H1", 5000));
    dart.call("openApp", "{\"id\":\"233637DE\",\"name\":\"YouTube\",\"iconURL\":\"\"}");
    dart.call("openBrowser", "{\"content\":\"http://example.com\"}");
    // The startTime of 12 reaches the launcher as 12.0.
    dart.call("openYoutube", "{\"content\":\"abc\",\"startTime\":12}");
    dart.call("openNetflix", "{\"content\":\"81\"}");
    dart.call("openHulu", "{\"content\":\"h1\"}");
    received("Launcher.launchApp 233637DE", "Launcher.launchBrowser http://example.com",
        "Launcher.launchYouTube abc 12.0", "Launcher.launchNetflix 81", "Launcher.launchHulu h1");
  }

  @Test
  public void broadcastSendsFramesOnlyWhileLaunched() throws Exception {
    connect();
    // Sent before connectBroadcast, so no web app session exists yet; the final count of two
    // iframe messages shows it was dropped.
    dart.call("sendFrameData", "{\"frameUrl\":\"http://early\"}");
    dart.call("connectBroadcast", "{\"content\":\"http://app/page\"}");
    assertNotNull(dart.await("notifyWebAppState [WebAppState{hasError=false, launched=true}]", 5000));
    // Order on launch: the web app is launched, its session is connected, then the broadcast page
    // URL is sent as the first iframe.
    received("WebAppLauncher.launchWebApp YOUR_CAST_APP_ID", "WebAppSession.connect YOUR_CAST_APP_ID",
        IFRAME + "\"http:\\/\\/app\\/page\"}");
    dart.call("sendFrameData", "{\"frameUrl\":\"http://frame/1\"}");
    received(IFRAME + "\"http:\\/\\/frame\\/1\"}");
    // Stopping the broadcast must keep frame/2 from ever being sent.
    plugin.stopBroadcast();
    dart.call("sendFrameData", "{\"frameUrl\":\"http://frame/2\"}");
    received("WebAppSession.disconnectFromWebApp");
    // Gives a late frame/2 time to show up before counting.
    DartSide.idle(300);
    // Two iframes only: the page from connectBroadcast and frame/1.
    assertEquals(2, tv.received.stream().filter(r -> r.startsWith(IFRAME)).count());
    assertEquals("WebAppSession.disconnectFromWebApp", tv.received.get(tv.received.size() - 1));
  }

  @Test
  public void aFailedWebAppLaunchIsToldAndSendsNoData() throws Exception {
    connect();
    // Removing cast-1 makes the later web app launch fail; Dart hears of the disconnect first.
    StandInTvs.takeAway("cast-1");
    assertNotNull(dart.await("notifyDeviceDisconnected", 5000));
    dart.call("connectBroadcast", "{\"content\":\"http://app/page\"}");
    assertNotNull(dart.await("notifyWebAppState [WebAppState{hasError=true, launched=false}]", 5000));
    // Snapshot of how much the TV has logged, so that any send caused by sendFrameData would
    // change the count.
    int sent = tv.received.size();
    dart.call("sendFrameData", "{\"frameUrl\":\"http://frame/1\"}");
    DartSide.idle(300);
    assertEquals(sent, tv.received.size());
  }

  @Test
  public void keysMapToTheirHttpNames() throws Exception {
    // The key mapper is a static function on ChromeCastRepositoryKt, so it is looked up by name
    // and invoked with a null target; setAccessible lets the call reach it whatever its
    // visibility.
    Method key = ChromeCastRepositoryKt.class.getDeclaredMethod("getChromeCastKey", Command.class);
    key.setAccessible(true);
    List<String> mapped = new ArrayList<>();
    // Command.values() follows declaration order, so mapped lines up with the expected list by
    // index.
    for (Command command : Command.values()) {
      mapped.add(command.getCmd() + "=" + key.invoke(null, command));
    }
    // Commands with no HTTP name map to the empty string, as with none, delete, play, pause and
    // stop.
    assertEquals("[none=, left=Left, right=Right, up=Up, down=Down, ok=Select, back=Back, home=Home, enter=Enter,"
        + " delete=, backspace=Backspace, search=Search, option=Info, instant_replay=InstantReplay, play=,"
        + " pause=, play_pause=Play, stop=, seek_backward=Rev, seek_forward=Fwd, mute=VolumeMute,"
        + " volume_up=VolumeUp, volume_down=VolumeDown, power=PowerOff]",
        mapped.subList(0, 24).toString());
    // Every command after the first 24 must map to the empty string.
    assertTrue(mapped.subList(24, mapped.size()).stream().allMatch(m -> m.endsWith("=")));
  }

  @Test
  public void failedMediaIsToldByItsMimeCategory() throws Exception {
    connect();
    for (String mime : new String[] {"video/mp4", "audio/mpeg", "image/png"}) {
      // An empty URL for each kind of media makes every playMedia fail.
      play("{\"url\":\"\",\"mimeType\":\"" + mime + "\",\"inPlaylist\":true");
    }
    // The failure category follows the MIME type: video/mp4 gives cast_video_fail, audio/mpeg
    // gives cast_audio_fail and image/png gives cast_photo_fail.
    for (String category : new String[] {"cast_video_fail", "cast_audio_fail", "cast_photo_fail"}) {
      String error = dart.await("category=" + category, 5000);
      assertNotNull(category, error);
      assertTrue(error, error.contains("cause=no media URL") && error.contains("serviceType=CastService"));
    }
  }

  /**
   * The port is sent as a string. marshalled is placed inside quotes without escaping, so callers
   * must pass it already escaped; "{}" needs none.
   */
  private static String device(int port, String marshalled) {
    return "{\"type\":\"chromecast\",\"ipAddress\":\"127.0.0.1\",\"port\":\"" + port + "\",\"marshalled\":\"" + marshalled + "\"}";
  }

  /**
   * Connect only after notifyDeviceFound, because CAST carries an empty marshalled form. The first
   * notifyMediaPlayState is taken as the sign that the connection is complete.
   */
  private void connect() throws Exception {
    dart.call("discover", "{\"type\":\"chromecast\",\"services\":{}}");
    assertNotNull(dart.await("notifyDeviceFound", 5000));
    dart.call("connect", CAST);
    assertNotNull(dart.await("notifyMediaPlayState", 5000));
  }

  private void play(String start) throws Exception {
    dart.call("playMedia", start + ",\"title\":\"T\",\"description\":\"D\",\"icon\":\"i\",\"loop\":false}");
  }

  /**
   * Polls every 50 ms for up to 5 s and fails with the whole heard list. Each pass copies the
   * slice from index from, because DartSide keeps appending to heard.
   */
  private void awaitFrom(int from, String text) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (new ArrayList<>(dart.heard.subList(from, dart.heard.size())).stream().noneMatch(l -> l.contains(text))) {
      assertTrue("no " + text + " in " + dart.heard, System.currentTimeMillis() < end);
      DartSide.idle(50);
    }
  }

  /**
   * One 5 s deadline is shared by all the expected entries, not one per entry. Each entry is
   * looked for anywhere in received, so their order is not checked.
   */
  private void received(String... what) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    for (String w : what) {
      while (!tv.received.contains(w)) {
        assertTrue("TV did not receive " + w + ": " + tv.received, System.currentTimeMillis() < end);
        DartSide.idle(50);
      }
    }
  }
}
