package co.garrebex.fluttv.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.garrebex.fluttv.FluttvPlugin;
import co.garrebex.fluttv.service.firetv.AdbUtils;
import co.garrebex.fluttv.service.firetv.FireTVRepository;
import co.garrebex.fluttv.service.firetv.devconn.DeviceConnection;

import com.connectsdk.discovery.DiscoveryManager;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdbTv;
import standin.StandInTv;
import standin.StandInTvs;

@RunWith(RobolectricTestRunner.class)
public class FireTVTest {
  private static final String SETTINGS = "src/test/resources/firetv.json";
  /** The device as Dart sends it back; discovery has run, so its marshalled form is not read. */
  private static final String DEVICE = "{\"id\":\"firetv-1\",\"friendlyName\":\"Den Fire TV\","
      + "\"type\":\"firetv\",\"ipAddress\":\"127.0.0.1\",\"port\":\"8060\",\"marshalled\":\"{}\"}";
  private static final String MEDIA = "{\"url\":\"http://x/v.mp4\",\"mimeType\":\"video/mp4\","
      + "\"title\":\"t\",\"description\":\"d\",\"icon\":\"i\",\"loop\":false}";

  private DartSide dart = new DartSide();
  private StandInTv tv;

  @Before
  public void start() {
    dart.start(SETTINGS, new FluttvPlugin());
    tv = StandInTvs.byId("firetv-1");
  }

  @After
  public void stop() {
    dart.stop();
  }

  /** Waits up to ms for the TV to receive exactly line. */
  private boolean tvGot(String line, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (!tv.received.contains(line)) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      DartSide.idle(20);
    }
    return true;
  }

  /** Waits for the key pair the plug-in makes on a thread of its own; returns its public key file. */
  private File publicKey() throws InterruptedException {
    File dir = RuntimeEnvironment.getApplication().getFilesDir();
    for (int i = 0; i < 2000 && AdbUtils.readCryptoConfig(dir) == null; i++) {
      DartSide.idle(20);
    }
    return new File(dir, AdbUtils.PUBLIC_KEY_NAME);
  }

  /** Discovers, lists apps when asked, and connects: the ADB link first, then Connect SDK. */
  private void connect(boolean listApps) throws Exception {
    dart.call("discover", "{\"type\":\"firetv\",\"services\":{}}");
    assertNotNull(dart.await("notifyDeviceFound", 5000));
    if (listApps) {
      dart.call("listApp", null);
    }
    assertTrue(publicKey().exists());
    dart.call("connect", DEVICE);
    assertTrue(tvGot("connect", 10000));
  }

  private void playMedia() throws Exception {
    dart.call("playMedia", MEDIA);
    assertNotNull(dart.await("notifyMediaPlayState [StateInfo{isPlaying=true", 5000));
  }

  @Test
  public void discoverFindsTheFireTvAndStopDiscoverStops() throws Exception {
    dart.call("discover", "{\"type\":\"firetv\",\"services\":{}}");
    String found = dart.await("notifyDeviceFound", 5000);
    assertNotNull(found);
    assertTrue(found, found.contains("port=8060, service=FireTVService, ipAddress=127.0.0.1"));
    assertTrue(found, found.contains("id=firetv-1, type=firetv, friendlyName=Den Fire TV"));
    dart.call("stopDiscover", null);
    assertFalse(DiscoveryManager.getInstance().isStarted());
  }

  @Test
  public void connectKeepsOneKeyOpensAdbThenConnectSdkAndDisconnectClosesBoth() throws Exception {
    connect(false);
    assertTrue(tvGot("adb shell pm list packages -3 -f", 5000)); // queued once the ADB link is up
    byte[] key = Files.readAllBytes(publicKey().toPath());

    dart.call("disconnect", DEVICE);
    assertNotNull(dart.await("notifyDeviceDisconnected", 5000));
    assertTrue(tvGot("disconnect", 5000));
    dart.call("discover", "{\"type\":\"firetv\",\"services\":{}}");
    dart.call("postCommand", "{\"command\":\"home\"}");
    assertFalse(tvGot("adb shell input keyevent 3", 1000)); // the ADB link is closed too

    // A new start of the plug-in finds the key in the app's files and connects with it.
    dart.stop();
    dart = new DartSide();
    start();
    connect(false);
    assertArrayEquals(key, Files.readAllBytes(publicKey().toPath()));
  }

  @Test
  public void anAdbFailureTellsDartTheErrorAndTheFailure() throws Exception {
    AdbTv.stop(); // nothing answers on port 5555
    dart.call("discover", "{\"type\":\"firetv\",\"services\":{}}");
    assertNotNull(dart.await("notifyDeviceFound", 5000));
    assertTrue(publicKey().exists());
    dart.call("connect", DEVICE);
    String error = dart.await("notifyConnectionError", 10000);
    assertTrue(error, error.contains("category=connect_device_fail"));
    assertNotNull(dart.await("notifyConnectionFailed [ApiResult{isSuccess=false}]", 5000));
    assertFalse(tv.received.contains("connect"));
  }

  @Test
  public void aSavedDeviceConnectsAtItsOwnAddressAndAFailedConnectReachesDart() throws Exception {
    dart.stop(); // the TV, and its ADB device, at an address of its own
    dart = new DartSide();
    dart.start("src/test/resources/firetv-saved.json", new FluttvPlugin());
    tv = StandInTvs.byId("firetv-1");
    JSONObject marshalled = new JSONObject("{'id':'firetv-1','friendlyName':'Den Fire TV','services':"
        + "{'FireTV':{'class':'FireTVService','description':{'uuid':'firetv-1','ipAddress':'127.0.0.2',"
        + "'port':18300}}}}");
    String saved = new JSONObject(DEVICE).put("ipAddress", "127.0.0.2")
        .put("marshalled", marshalled.toString()).toString();
    assertTrue(publicKey().exists());
    dart.call("connect", saved);
    assertTrue(tvGot("adb shell pm list packages -3 -f", 10000));
    assertTrue(tvGot("connect", 5000));

    StandInTvs.takeAway("firetv-1"); // Connect SDK no longer reaches it; its ADB device still answers
    dart.heard.clear();
    dart.call("connect", saved);
    assertNotNull(dart.await("notifyConnectionError", 10000));
    assertNotNull(dart.await("notifyConnectionFailed [ApiResult{isSuccess=false}]", 5000));
  }

  @Test
  public void postCommandSendsKeyCodesOverAdbAndPlayPauseThroughMediaControl() throws Exception {
    connect(false);
    String[][] keys = {{"home", "3"}, {"left", "21"}, {"right", "22"}, {"up", "19"}, {"down", "20"},
        {"enter", "66"}, {"back", "4"}, {"key_menu", "1"}, {"seek_backward", "88"},
        {"seek_forward", "87"}, {"delete", "67"}};
    for (String[] key : keys) {
      dart.call("postCommand", "{\"command\":\"" + key[0] + "\"}");
      assertTrue(key[0], tvGot("adb shell input keyevent " + key[1], 5000));
    }
    playMedia();
    dart.heard.clear();
    dart.call("postCommand", "{\"command\":\"play_pause\"}");
    assertTrue(tvGot("MediaControl.pause", 5000));
    assertNotNull(dart.await("notifyMediaPlayState [StateInfo{isPlaying=false", 5000));
    dart.call("postCommand", "{\"command\":\"play_pause\"}");
    assertTrue(tvGot("MediaControl.play", 5000));
  }

  @Test
  public void sendTextQuotesTheTextForTheShell() throws Exception {
    connect(false);
    dart.call("sendText", "{\"text\":\"it's \\\"ok\\\"\"}");
    assertTrue(tvGot("adb shell input text 'it'\\''s \"ok\"'", 5000));
    DartSide.idle(200); // the TV records the command before it runs it
    assertEquals("it's \"ok\"", tv.text.toString());
  }

  @Test
  public void listAppFindsEachThirdPartyPackageOnceAndOpenAppLaunchesIt() throws Exception {
    connect(true);
    assertNotNull(dart.await("notifyAppFound [TVApp{name=ninja, id=com.netflix.ninja", 5000));
    assertNotNull(dart.await("notifyAppFound [TVApp{name=hulu, id=com.amazon.hulu", 5000));
    DartSide.idle(1500); // longer than the debounce
    assertEquals(2, dart.heard.stream().filter(l -> l.contains("notifyAppFound")).count());

    dart.call("openApp", "{\"id\":\"com.netflix.ninja\",\"name\":\"ninja\"}");
    assertTrue(tvGot("adb shell monkey -p 'com.netflix.ninja' -c android.intent.category.LAUNCHER 1", 5000));
  }

  @Test
  public void playMediaReportsStateAndPositionSeeksAndCloses() throws Exception {
    connect(false);
    playMedia();
    assertNotNull(dart.await("totalMilliSeconds=60000}]", 5000));
    dart.call("seek", "{\"position\":20000}");
    assertTrue(tvGot("MediaControl.seek 20000", 5000));
    Pattern seeking = Pattern.compile("notifyMediaSeeking \\[SeekingInfo\\{position=(\\d+), totalMilliSeconds=60000");
    long end = System.currentTimeMillis() + 5000;
    long last = 0;
    while (last < 20000 && System.currentTimeMillis() < end) {
      DartSide.idle(100);
      for (String line : new ArrayList<>(dart.heard)) {
        Matcher m = seeking.matcher(line);
        if (m.find()) {
          last = Long.parseLong(m.group(1));
        }
      }
    }
    assertTrue("last position " + last, last >= 20000);

    dart.call("closeMedia", null);
    assertTrue(tvGot("MediaPlayer.closeMedia http://x/v.mp4", 5000));
    DartSide.idle(500); // the TV records the close before it answers it
    assertEquals("Idle", tv.playState);
    dart.call("closeMedia", null); // no launch session now: HOME over ADB
    assertTrue(tvGot("adb shell input keyevent 3", 5000));
  }

  @Test
  public void finishedMediaIsReportedWithoutHoldingTheMainThread() throws Exception {
    connect(false);
    playMedia();
    long start = System.currentTimeMillis();
    dart.call("seek", "{\"position\":60000}"); // the media ends: the TV reports Finished
    assertTrue(System.currentTimeMillis() - start < 500);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the main looper's clock
    assertNotNull(dart.await("notifyMediaSeeking [SeekingInfo{position=-1, totalMilliSeconds=-1}]", 3000));
  }

  @Test
  public void packageLinesAreParsedOnceTheOutputBurstEnds() throws Exception {
    ObservableEmitter<?>[] devices = new ObservableEmitter<?>[1];
    Observable.create(e -> devices[0] = e).subscribe();
    @SuppressWarnings("unchecked")
    FireTVRepository repo = new FireTVRepository(
        (ObservableEmitter<kotlin.Pair<co.garrebex.fluttv.service.Device, Throwable>>) devices[0],
        new ArrayList<>());
    List<List<Object>> lists = Collections.synchronizedList(new ArrayList<>());
    repo.listChannel().subscribe(lists::add);
    DeviceConnection connection = new DeviceConnection(repo, "127.0.0.1", AdbTv.PORT);
    repo.notifyConnectionEstablished(connection); // the package listing is the last command
    String[] chunks = {"package:/data/app/com.a-1/base.apk=com.a\npack",
        "age:/data/app/com.b-1/base.apk=com.b\npackage:com.system\n\u0007"};
    for (String chunk : chunks) {
      byte[] data = chunk.getBytes(StandardCharsets.UTF_8);
      repo.receivedData(connection, data, 0, data.length);
    }
    DartSide.idle(2500);
    assertEquals(List.of(List.of("package:/data/app/com.a-1/base.apk=com.a",
        "package:/data/app/com.b-1/base.apk=com.b")), lists);
  }
}
