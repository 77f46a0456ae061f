/*
 * Drives the Roku side of FluttvPlugin through DartSide as Dart would, against the TVs listed in
 * rokutest.json. It checks two records: dart.heard, the lines sent back to Dart, and each
 * StandInTv's received list of commands. heard() and received() poll these with an 8000 ms
 * deadline, idling 20 ms between checks. Most tests start with connected(), because roku-1 must be
 * reported by discovery before connect is called. Other tests build a RokuRepository directly,
 * reach its private connect callback by reflection, or run fetchPlayState themselves to check how
 * the Rx streams and the play-state polling end.
 */
package co.garrebex.fluttv.plugins;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import co.garrebex.fluttv.FluttvPlugin;
import co.garrebex.fluttv.error.ChannelOpenException;
import co.garrebex.fluttv.error.ConnectFailedException;
import co.garrebex.fluttv.error.PlayMediaException;
import co.garrebex.fluttv.service.Device;
import co.garrebex.fluttv.service.roku.OpenChannelLaunchListener;
import co.garrebex.fluttv.service.roku.OpenNetflixLaunchListener;
import co.garrebex.fluttv.service.roku.OpenYoutubeListener;
import co.garrebex.fluttv.service.roku.PlayMediaLaunchListener;
import co.garrebex.fluttv.service.roku.RokuPlayStateKt;
import co.garrebex.fluttv.service.roku.RokuRepository;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.command.ServiceCommandError;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.observers.TestObserver;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.GlobalScope;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInTv;
import standin.StandInTvs;

/** The Roku family (service/roku) as Dart reaches it, against the stand-in Rokus of rokutest.json. */
@RunWith(RobolectricTestRunner.class)
public class RokuTest {
  /**
   * Every discovery in this file asks for the roku type with an empty services map.
   */
  private static final String DISCOVER = "{\"type\":\"roku\",\"services\":{}}";
  private final DartSide dart = new DartSide();
  /**
   * The plugin is kept in a field so tests can call displayImage and stopBroadcast on it directly
   * as well as through the channel.
   */
  private final FluttvPlugin plugin = new FluttvPlugin();

  @Before
  public void start() {
    dart.start("src/test/resources/rokutest.json", plugin);
  }

  @After
  public void stop() {
    dart.stop();
  }

  /**
   * The port picks the TV: roku-1 uses 18100, roku-2 18101 and roku-3 18102, while roku-9 on 18199
   * is a device discovery never reports; friendlyName repeats the id and marshalled is an empty
   * object.
   */
  private static String device(String id, int port) {
    return "{\"id\":\"" + id + "\",\"friendlyName\":\"" + id + "\",\"type\":\"roku\","
        + "\"ipAddress\":\"127.0.0.1\",\"port\":\"" + port + "\",\"marshalled\":\"{}\"}";
  }

  /** Waits for a line Dart heard that holds every part; returns it, or null. */
  private String heard(String... parts) throws InterruptedException {
    // The do-while checks at least once, so a line already heard is returned without waiting.
    long end = System.currentTimeMillis() + 8000;
    do {
      // dart.heard is locked for the whole scan so the loop does not run while lines are being
      // added.
      synchronized (dart.heard) {
        for (String line : dart.heard) {
          // A line matches only if it contains every part, in any order.
          if (Arrays.stream(parts).allMatch(line::contains)) {
            return line;
          }
        }
      }
      DartSide.idle(20);
    } while (System.currentTimeMillis() < end);
    return null;
  }

  /** Waits until the TV has received what, n times. */
  private static boolean received(StandInTv tv, String what, int n) throws InterruptedException {
    long end = System.currentTimeMillis() + 8000;
    do {
      synchronized (tv.received) {
        // Entries are compared with equals, so "connect" counts only whole entries, and n = 2
        // waits for a second connect.
        if (tv.received.stream().filter(what::equals).count() >= n) {
          return true;
        }
      }
      DartSide.idle(20);
    } while (System.currentTimeMillis() < end);
    return false;
  }

  private static boolean received(StandInTv tv, String what) throws InterruptedException {
    return received(tv, what, 1);
  }

  /** Discovers, then connects roku-1 and waits until it is ready. */
  private StandInTv connected() throws Exception {
    dart.call("discover", DISCOVER);
    assertNotNull(heard("notifyDeviceFound", "id=roku-1"));
    // Connecting only after the found line matters, because connecting a device discovery has not
    // reported fails, as the roku-9 case below shows.
    dart.call("connect", device("roku-1", 18100));
    StandInTv tv = StandInTvs.byId("roku-1");
    assertTrue(received(tv, "connect"));
    DartSide.idle(300); // Dart hears nothing when the device is ready: give setUpServices its moment
    return tv;
  }

  /** A repository of its own; with toDart, its messages to Dart reach this test's DartSide. */
  private RokuRepository repository(boolean toDart) {
    AtomicReference<ObservableEmitter<Pair<Device, Throwable>>> emitter = new AtomicReference<>();
    // Observable.create runs its lambda during subscribe(), so emitter.get() on the next line
    // already holds the emitter.
    Observable.<Pair<Device, Throwable>>create(emitter::set).subscribe();
    // The repository starts with an empty device list of its own.
    RokuRepository repository = new RokuRepository(emitter.get(), new ArrayList<>());
    if (toDart) {
      // Without the flutter API, the repository's reports go nowhere, which lets tests look at
      // stream endings without Dart seeing them.
      repository.setFlutterApi(new Community.Api(dart.messenger));
    }
    return repository;
  }

  @Test
  public void discoverReportsFoundAndRemovedRokusUntilStopped() throws Exception {
    dart.call("discover", DISCOVER);
    // roku-1 has to be reported with its port and as a RokuService.
    assertNotNull(heard("notifyDeviceFound", "id=roku-1", "port=18100", "service=RokuService"));
    assertNotNull(heard("notifyDeviceFound", "id=roku-2"));
    // Taking roku-2 away has to produce a removal for it, and stopDiscover has to leave
    // DiscoveryManager stopped.
    StandInTvs.takeAway("roku-2");
    assertNotNull(heard("notifyDeviceRemoved", "id=roku-2"));
    dart.call("stopDiscover", null);
    assertFalse(DiscoveryManager.getInstance().isStarted());
  }

  @Test
  public void connectDisconnectAndFailedConnects() throws Exception {
    StandInTv tv = connected();
    dart.call("disconnect", device("roku-1", 18100));
    assertNotNull(heard("notifyDeviceDisconnected", "id=roku-1"));
    assertTrue(received(tv, "disconnect"));
    // Not in the list.
    dart.call("connect", device("roku-9", 18199));
    assertNotNull(heard("notifyConnectionFailed", "isSuccess=false"));
    // heard is cleared so the following checks cannot match lines left over from the first
    // connect.
    dart.heard.clear();
    dart.call("discover", DISCOVER);
    assertNotNull(heard("notifyDeviceFound", "id=roku-1"));
    dart.call("connect", device("roku-1", 18100));
    // The same roku-1 TV now counts two connects.
    assertTrue(received(tv, "connect", 2));
    // Listed, but the TV refuses.
    dart.heard.clear();
    dart.call("connect", device("roku-3", 18102));
    // roku-3 is discovered but refuses the connection, so Dart hears a connect_device_fail error
    // and then a failed connection.
    assertNotNull(heard("notifyConnectionError", "category=connect_device_fail", "id=roku-3"));
    assertNotNull(heard("notifyConnectionFailed", "isSuccess=false"));
  }

  /** RokuRepository's own connect callback, a listener as ConnectDeviceListener is. */
  private static ConnectableDeviceListener connectCallback(RokuRepository repository,
      SingleEmitter<Boolean> emitter) throws ReflectiveOperationException {
    // ConnectCallback is a class nested in RokuRepository's companion and is not public, so its
    // constructor, which takes the repository and an emitter, is found by name and opened with
    // setAccessible; if the class is renamed, the lookup throws at run time.
    Constructor<?> make = Class.forName(RokuRepository.class.getName() + "$Companion$ConnectCallback")
        .getDeclaredConstructor(RokuRepository.class, SingleEmitter.class);
    make.setAccessible(true);
    return (ConnectableDeviceListener) make.newInstance(repository, emitter);
  }

  @Test
  public void reconnectsWithoutDiscoveringAgain() throws Exception {
    StandInTv tv = connected();
    dart.call("disconnect", device("roku-1", 18100));
    assertNotNull(heard("notifyDeviceDisconnected", "id=roku-1"));
    dart.call("connect", device("roku-1", 18100));
    // After a disconnect, connecting the same id again has to reach the TV without a new
    // discovery.
    assertTrue(received(tv, "connect", 2));
  }

  @Test
  public void connectCallbackSettlesOnceAndKeepsTheDeviceListed() throws Exception {
    List<Throwable> undelivered = Collections.synchronizedList(new ArrayList<>());
    Consumer<? super Throwable> before = RxJavaPlugins.getErrorHandler();
    // RxJavaPlugins' error handler is global, so it is replaced for this test and put back in
    // finally; errors emitted after a Single has already ended land here instead of being thrown.
    RxJavaPlugins.setErrorHandler(undelivered::add);
    try {
      List<ConnectableDevice> listed = new ArrayList<>();
      // Only the device emitter of a fresh repository is reused; the list is this test's own so it
      // can check membership.
      RokuRepository repository = new RokuRepository(repository(false).getDeviceEmitter(), listed);
      ConnectableDevice device = new ConnectableDevice();
      listed.add(device);
      AtomicReference<ConnectableDeviceListener> callback = new AtomicReference<>();
      TestObserver<Boolean> connect =
          Single.<Boolean>create(e -> callback.set(connectCallback(repository, e))).test();
      // When the device becomes ready, the Single gets true and the device stays in the list.
      callback.get().onDeviceReady(device);
      assertTrue(listed.contains(device));
      // Connected, then the TV drops off the network.
      callback.get().onDeviceDisconnected(device);
      connect.assertValue(true);
      // A disconnect after the Single has ended must not try a second signal, which would show up
      // here as an undelivered error.
      assertTrue(undelivered.toString(), undelivered.isEmpty());
      // The TV refuses.
      Single.<Boolean>create(e -> connectCallback(repository, e).onConnectionFailed(device,
          new ServiceCommandError("refused"))).test().assertError(ConnectFailedException.class);
    } finally {
      RxJavaPlugins.setErrorHandler(before);
    }
  }

  @Test
  public void postCommandUsesKeyAndMediaControlElseKeypress() throws Exception {
    StandInTv tv = connected();
    // Seven keys map to KeyControl and three to MediaControl (play_pause to play, seek_backward to
    // rewind, seek_forward to fastForward), while volume_up and option are sent as raw keypresses
    // VolumeUp and Info.
    for (String key : new String[] {"left", "right", "up", "down", "ok", "back", "home",
        "play_pause", "seek_backward", "seek_forward", "volume_up", "option"}) {
      dart.call("postCommand", "{\"command\":\"" + key + "\"}");
    }
    for (String what : new String[] {"KeyControl.left", "KeyControl.right", "KeyControl.up",
        "KeyControl.down", "KeyControl.ok", "KeyControl.back", "KeyControl.home",
        "MediaControl.play", "MediaControl.rewind", "MediaControl.fastForward",
        "keypress VolumeUp", "keypress Info"}) {
      assertTrue(what, received(tv, what));
    }
    // Media keys with nothing loaded fail on the TV.
    assertNotNull(heard("notifyConnectionError", "category=press_remote_fail", "cause=no media loaded"));
  }

  @Test
  public void keyHoldAndReleaseSendKeydownAndKeyup() throws Exception {
    StandInTv tv = connected();
    dart.call("keyHold", "{\"command\":\"up\"}");
    dart.call("keyRelease", "{\"command\":\"up\"}");
    // keyHold becomes a keydown and keyRelease a keyup, with the lowercase command turned into the
    // key name Up.
    assertTrue(received(tv, "keydown Up"));
    assertTrue(received(tv, "keyup Up"));
  }

  @Test
  public void keyRequestsWithNoDeviceConnectedAreOnlyLogged() throws Exception {
    List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<>());
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    // Replacing the default handler catches exceptions thrown on any thread, including the
    // plugin's; the old handler is restored in finally.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
    try {
      dart.call("discover", DISCOVER); // Roku is the family now, but nothing is connected
      assertNotNull(heard("notifyDeviceFound", "id=roku-1"));
      dart.call("keyHold", "{\"command\":\"up\"}");
      dart.call("postCommand", "{\"command\":\"volume_up\"}");
      // There is no reply to wait for, so the test idles for 1000 ms and then requires that
      // nothing was thrown.
      DartSide.idle(1000);
      assertTrue(uncaught.toString(), uncaught.isEmpty());
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
  }

  @Test
  public void sendTextGoesToTextInputControl() throws Exception {
    StandInTv tv = connected();
    dart.call("sendText", "{\"text\":\"hello\"}");
    // Text is sent through TextInputControl rather than as key presses.
    assertTrue(received(tv, "TextInputControl.sendText hello"));
  }

  @Test
  public void playMediaClosesFirstThenPollsUntilFinished() throws Exception {
    StandInTv tv = connected();
    dart.call("playMedia", "{\"url\":\"http://x/v.mp4\",\"mimeType\":\"video/mp4\",\"title\":\"T\","
        + "\"description\":\"D\",\"icon\":\"http://x/i.png\",\"loop\":false}");
    assertTrue(received(tv, "MediaPlayer.playMedia http://x/v.mp4 video/mp4"));
    // playMedia has to come after a HOME press, comparing positions in the TV's received list.
    assertTrue(tv.received.indexOf("KeyControl.home")
        < tv.received.indexOf("MediaPlayer.playMedia http://x/v.mp4 video/mp4"));
    String playing = heard("notifyMediaPlayState", "isPlaying=true");
    assertNotNull(playing);
    // 2500 ms is the length of the media playing on roku-1.
    assertNotNull(heard("notifyMediaSeeking", "totalMilliSeconds=2500"));
    assertNotNull(heard("notifyMediaPlayState", "isFinish=true"));
    DartSide.idle(300);
    // Finished also sends the -1/-1 seeking update (as the Idle before playing did).
    assertTrue(dart.heard.subList(dart.heard.indexOf(playing), dart.heard.size()).stream()
        .anyMatch(line -> line.contains("SeekingInfo{position=-1, totalMilliSeconds=-1}")));
  }

  @Test
  public void displayImageCloseMediaAndStopBroadcast() throws Exception {
    StandInTv tv = connected();
    // displayImage returns a Single that gives true once the TV has been told to show the image.
    plugin.displayImage("http://x/p.jpg", "image/jpeg").test().assertValue(true);
    assertTrue(received(tv, "MediaPlayer.displayImage http://x/p.jpg image/jpeg"));
    // No launch session: closing presses HOME.
    dart.call("closeMedia", null);
    assertTrue(received(tv, "KeyControl.home"));
    dart.call("playMedia", "{\"url\":\"http://x/a.mp3\",\"mimeType\":\"audio/mpeg\",\"title\":\"T\","
        + "\"description\":\"D\",\"icon\":\"http://x/i.png\",\"loop\":false}");
    // Waiting for a seeking update means playback, and with it the launch session, exists before
    // stopBroadcast is called.
    assertNotNull(heard("notifyMediaSeeking", "totalMilliSeconds=2500"));
    // A launch session: stopBroadcast closes it.
    plugin.stopBroadcast();
    assertTrue(received(tv, "MediaPlayer.closeMedia http://x/a.mp3"));
    // After closing, Dart also hears that playback is idle.
    assertNotNull(heard("notifyMediaPlayState", "isIdling=true"));
  }

  @Test
  public void listAppReportsEachChannelAndOpenAppLaunchesIt() throws Exception {
    StandInTv tv = connected();
    dart.call("listApp", null);
    // The icon comes from Roku's own port 8060, whatever port the device was found on.
    assertNotNull(heard("notifyAppFound", "id=12", "name=Netflix", "iconURL=http://127.0.0.1:8060/query/icon/12"));
    assertNotNull(heard("notifyAppFound", "id=837", "iconURL=http://127.0.0.1:8060/query/icon/837"));
    // openApp launches by the id and does not use the name.
    dart.call("openApp", "{\"id\":\"837\",\"name\":\"YouTube\"}");
    assertTrue(received(tv, "Launcher.launchApp 837"));
  }

  @Test
  public void openBrowserYoutubeNetflixAndHulu() throws Exception {
    StandInTv tv = connected();
    dart.call("openBrowser", "{\"content\":\"http://example.com\"}");
    dart.call("openYoutube", "{\"content\":\"abc\",\"startTime\":12}");
    dart.call("openNetflix", "{\"content\":\"n1\"}");
    dart.call("openHulu", "{\"content\":\"h1\"}");
    assertTrue(received(tv, "Launcher.launchBrowser http://example.com"));
    // The YouTube start time 12 reaches the TV as 12.0.
    assertTrue(received(tv, "Launcher.launchYouTube abc 12.0"));
    assertTrue(received(tv, "Launcher.launchNetflix n1"));
    // The stand-in Roku has no Hulu app.
    assertTrue(received(tv, "Launcher.launchHulu h1"));
    // Launching Hulu is still sent, but its failure reaches Dart with the open_hulu_fail category.
    assertNotNull(heard("notifyConnectionError", "category=open_hulu_fail", "id=roku-1"));
  }

  @Test
  public void finishedIsReportedWithinOneRefreshOfTheEnd() throws Exception {
    // This repository reports to Dart, so the polling results below show up in dart.heard.
    RokuRepository repository = repository(true);
    StandInTv tv = StandInTvs.byId("roku-2"); // 300000 ms of media
    tv.play("http://x/v.mp4");
    // For the finish checks to pass, REFRESH_INTERVAL_MS has to lie between the 900 and 1500 ms
    // left in these two steps.
    tv.seek(298500); // 1500 ms left: more than REFRESH_INTERVAL_MS
    // The query goes to roku-2's port 18101, where the media is playing.
    poll(repository, "http://127.0.0.1:18101/query/media-player");
    assertNotNull(heard("notifyMediaPlayState", "isPlaying=true"));
    assertNotNull(heard("notifyMediaSeeking", "totalMilliSeconds=300000"));
    DartSide.idle(300);
    // After one poll with 1500 ms left, no finish may have been reported.
    assertFalse(dart.heard.stream().anyMatch(line -> line.contains("isFinish=true")));
    tv.seek(299100); // 900 ms left
    poll(repository, "http://127.0.0.1:18101/query/media-player");
    assertNotNull(heard("notifyMediaPlayState", "isFinish=true"));
  }

  private static void poll(RokuRepository repository, String url) throws InterruptedException {
    // runBlocking lets Java call the suspend function fetchPlayState by passing its continuation
    // along, and returns only when the poll is done, so the heard checks that follow come after a
    // completed poll.
    BuildersKt.<Unit>runBlocking(EmptyCoroutineContext.INSTANCE,
        (scope, c) -> RokuPlayStateKt.fetchPlayState(GlobalScope.INSTANCE, url, repository, c));
  }

  @Test
  public void launchAndCastFailuresCarryTheirCategory() throws Exception {
    dart.call("discover", DISCOVER);
    assertNotNull(heard("notifyDeviceFound", "id=roku-2"));
    // roku-2 is connected directly after discovery reports it; it has no apps, so every launch and
    // cast below fails on the TV.
    dart.call("connect", device("roku-2", 18101)); // a Roku with no apps
    assertTrue(received(StandInTvs.byId("roku-2"), "connect"));
    DartSide.idle(300);
    dart.call("openApp", "{\"id\":\"12\",\"name\":\"Netflix\"}");
    dart.call("openNetflix", "{\"content\":\"n1\"}");
    dart.call("openYoutube", "{\"content\":\"abc\",\"startTime\":0}");
    for (String mime : new String[] {"video/mp4", "audio/mpeg", "image/jpeg"}) {
      // The URL is empty for each of the three mime types, and each mime type has to give its own
      // cast category: video, audio or photo.
      dart.call("playMedia", "{\"url\":\"\",\"mimeType\":\"" + mime + "\",\"title\":\"T\","
          + "\"description\":\"D\",\"icon\":\"\",\"loop\":false}");
    }
    // Every failure has to reach Dart with its own category and roku-2's id.
    for (String category : new String[] {"open_channel_fail", "open_netflix_fail", "open_youtube_fail",
        "cast_video_fail", "cast_audio_fail", "cast_photo_fail"}) {
      assertNotNull(category, heard("notifyConnectionError", "category=" + category, "id=roku-2"));
    }
    // What the streams end with (Dart never sees it; a repository without flutterApi shows it).
    RokuRepository repository = repository(false);
    ServiceCommandError error = new ServiceCommandError("refused");
    // Every launch listener ends its stream with ChannelOpenException on error, while
    // PlayMediaLaunchListener ends its stream with PlayMediaException.
    Observable.<Boolean>create(e -> new OpenChannelLaunchListener(repository, e).onError(error)).test()
        .assertError(ChannelOpenException.class);
    Observable.<Boolean>create(e -> new OpenNetflixLaunchListener(repository, e).onError(error)).test()
        .assertError(ChannelOpenException.class);
    Observable.<Boolean>create(e -> new OpenYoutubeListener(repository, e).onError(error)).test()
        .assertError(ChannelOpenException.class);
    Observable.<Boolean>create(e -> new PlayMediaLaunchListener("video/mp4", repository, e).onError(error))
        .test().assertError(PlayMediaException.class);
  }
}
