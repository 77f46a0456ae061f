/*
 * Exercises several plugin libraries under Robolectric: the mlutilitieskit channel driven as Dart
 * would drive it through DartSide, the ad request factory, native ad text styling, photo, video
 * and audio listing through FileHandler, BrowserHandler's video info, and MediaAsset's JSON form.
 * Before each test, start() starts DartSide with libraries.json and an MlutilitieskitPlugin, then
 * calls LibraryExample.phone with the application context, and stop() stops DartSide afterwards.
 * Channel tests go through ask(), which empties what Dart heard before every call, so the reply it
 * waits for belongs to that call.
 */
package co.garrebex.fluttv.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.TextView;

import co.garrebex.mladskit.RequestFactory;
import co.garrebex.mladskit.native_.NativeAdKt;
import co.garrebex.mlutilitieskit.MlutilitieskitPlugin;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.lorrorix.chromecast.browser.BrowserHandler;
import com.lorrorix.chromecast.service.Album;
import com.lorrorix.chromecast.service.Audio;
import com.lorrorix.chromecast.service.FileHandler;
import com.lorrorix.chromecast.service.MediaType;
import com.renlalia.local_image_provider.MediaAsset;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {
  /**
   * JUnit makes a new test instance for every test, so each test gets a DartSide of its own.
   */
  private final DartSide dart = new DartSide();
  private Context context;

  @Before
  public void start() throws Exception {
    dart.start("src/test/resources/libraries.json", new MlutilitieskitPlugin());
    context = RuntimeEnvironment.getApplication();
    LibraryExample.phone(context);
  }

  @After
  public void stop() {
    dart.stop();
  }

  /** Calls method on the "mlutilitieskit" channel as Dart does; returns the reply line. */
  private String ask(String method, String argument) throws InterruptedException {
    // Without this, a test that calls the same method more than once, such as the four openApp
    // calls below, could pick up the reply to an earlier call.
    dart.heard.clear();
    dart.invoke("mlutilitieskit", method, argument);
    // The trailing space stops one method name from matching a longer name that begins with it;
    // 5000 is the wait limit handed to await.
    return dart.await("=> mlutilitieskit." + method + " ", 5000);
  }

  @Test
  public void mlutilitieskitAnswersQueriesFromDart() throws Exception {
    assertTrue(ask("getPlatformVersion", null).endsWith("result Android 15"));
    // A SEND query has to list both the mail and the notes package and must not list any package
    // whose name contains "viewer".
    String send = ask("queryPackageByIntent", "{\"action\":\"android.intent.action.SEND\"}");
    assertTrue(send, send.contains("{\"packageName\":\"com.example.mail\"}")
        && send.contains("{\"packageName\":\"com.example.notes\"}") && !send.contains("viewer"));
    // An object with no action is answered with an error reply rather than an empty result, and an
    // unknown method gets the channel's not-implemented reply.
    assertTrue(ask("queryPackageByIntent", "{}").contains("error queryPackageByIntent:"));
    assertTrue(ask("bogus", null).endsWith("not implemented"));
  }

  @Test
  public void mlutilitieskitOpensTheStorePageOrTheApp() throws Exception {
    // With openStore true the started activity opens the package's store page; with false it
    // launches the package's own main activity.
    assertTrue(ask("openApp", "{\"openStore\":true,\"packageName\":\"com.example.notes\"}").endsWith("result null"));
    Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals("https://play.google.com/store/apps/details?id=com.example.notes", store.getDataString());
    assertTrue(ask("openApp", "{\"openStore\":false,\"packageName\":\"com.example.mail\"}").endsWith("result null"));
    Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals("com.example.mail.Main", launch.getComponent().getClassName());
    // Leaving openStore out is an error, just as text that is not JSON is.
    assertTrue(ask("openApp", "{\"packageName\":\"com.example.mail\"}").contains("error openApp:"));
    assertTrue(ask("openApp", "not json").contains("error openApp:"));
  }

  @Test
  public void adRequestHasTheNpaExtraOnlyWhenAsked() {
    // Only a true first argument puts npa "1" into the AdMobAdapter extras; with false there is no
    // extras bundle at all, so null is expected rather than an empty bundle.
    AdRequest npa = RequestFactory.Companion.createAdRequest(true, Arrays.asList("news", "sports"));
    assertEquals("1", npa.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    assertEquals(Arrays.asList("news", "sports"), npa.getKeywords());
    AdRequest plain = RequestFactory.Companion.createAdRequest(false, Collections.emptyList());
    assertNull(plain.getNetworkExtrasBundle(AdMobAdapter.class));
    assertTrue(plain.getKeywords().isEmpty());
  }

  @Test
  public void applyTextStylesATextView() throws Exception {
    TextView view = new TextView(context);
    // The map goes through DartSide.toMap, so its numbers arrive as the types the channel would
    // deliver, here doubles for textSize and letterSpacing.
    NativeAdKt.applyText(view, (Map<?, ?>) DartSide.toMap(new JSONObject(
        "{\"text\":\"Install\",\"textSize\":18.0,\"textColor\":\"#FF3366\",\"letterSpacing\":0.5,"
            + "\"maxLines\":2,\"minLines\":1,\"bold\":true}")));
    assertEquals("Install", view.getText().toString());
    // This is read before setQualifiers below, so the size is measured at the default density.
    assertEquals(18f, view.getTextSize(), 0.01);
    // A six-digit colour string gets an opaque alpha, so #FF3366 reads back as 0xFFFF3366.
    assertEquals(0xFFFF3366, view.getCurrentTextColor());
    assertEquals(0.5f, view.getLetterSpacing(), 0.001);
    assertEquals(2, view.getMaxLines());
    assertEquals(1, view.getMinLines());
    assertTrue((view.getTypeface().getStyle() & Typeface.BOLD) != 0);
    // At xhdpi the density is 2, so dp(8) gives 16, while -2 comes back unchanged instead of being
    // scaled to -4.
    RuntimeEnvironment.setQualifiers("xhdpi");
    assertEquals(16, NativeAdKt.dp(8));
    assertEquals(-2, NativeAdKt.dp(-2));
  }

  @Test
  public void applyTextSkipsValuesOfAnotherType() {
    TextView view = new TextView(context);
    float size = view.getTextSize();
    // Each value has the wrong boxed type for its key: an Integer textSize, a Double maxLines and
    // an Integer text.
    Map<String, Object> data = new HashMap<>();
    data.put("textSize", 30);
    data.put("maxLines", 3.0);
    data.put("text", 5);
    view.setText("before");
    NativeAdKt.applyText(view, data);
    // The wrongly typed values are skipped, so size, line limit (TextView's default
    // Integer.MAX_VALUE) and text stay as they were, yet the ellipsize is still set to END.
    assertEquals(size, view.getTextSize(), 0.01);
    assertEquals(Integer.MAX_VALUE, view.getMaxLines());
    assertEquals("before", view.getText().toString());
    assertEquals(android.text.TextUtils.TruncateAt.END, view.getEllipsize());
  }

  @Test
  public void photoAlbumsGroupByPathNewestFirst() {
    // Photos come back as two albums keyed by path, with the items inside each album newest first,
    // so sunset comes before beach.
    List<Album> albums = new FileHandler(context).getMedia(MediaType.Photo);
    assertEquals(2, albums.size());
    assertEquals("DCIM/Camera/", albums.get(0).getPath());
    assertEquals("Old Camera", albums.get(0).getName());
    assertEquals("sunset", albums.get(0).getListMedia().get(0).getTitle());
    assertEquals("beach", albums.get(0).getListMedia().get(1).getTitle());
    assertEquals("Pictures/Screenshots/", albums.get(1).getPath());
    Album videos = new FileHandler(context).getMedia(MediaType.Video).get(0);
    assertEquals(MediaType.Video, videos.getListMedia().get(0).getMediaType());
    // Asking getMedia for Audio gives an empty list; audio is read through getAudio instead.
    assertTrue(new FileHandler(context).getMedia(MediaType.Audio).isEmpty());
  }

  @Test
  public void audioListsMusicWithLengthNewestFirst() {
    // Two tracks, newest first: id 23 comes first and Song A, from album 5, comes second.
    List<Audio> audio = new FileHandler(context).getAudio();
    assertEquals(2, audio.size());
    assertEquals("23", audio.get(0).getId());
    assertEquals("Song A", audio.get(1).getTitle());
    assertEquals("5", audio.get(1).getAlbumId());
    // The album-art string is built from the album id alone.
    assertEquals("content://media/external/audio/albumart/5",
        new FileHandler(context).getAudioAlbumArtImage(5));
  }

  @Test
  public void videoInfoNeedsTheUninitializedVideoTool() {
    // youtubedl-android cannot be initialized here (it needs its native python binaries).
    assertThrows(IllegalStateException.class,
        () -> new BrowserHandler().getVideoInfo("https://www.youtube.com/watch?v=x", "best"));
  }

  @Test
  public void mediaAssetToJson() throws Exception {
    TimeZone zone = TimeZone.getDefault();
    // The default zone is set to UTC so creationDate has a fixed offset, and the finally block
    // puts the old zone back so later tests are not affected.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    try {
      JSONObject json = new JSONObject(new MediaAsset("beach", 1080, 1920, "1", new Date(1700000000123L),
          "beach.jpg", 2048, "img").toJson());
      // The constructor's third argument comes out as pixelWidth and its second as pixelHeight.
      assertEquals(1920, json.getInt("pixelWidth"));
      assertEquals(1080, json.getInt("pixelHeight"));
      assertEquals("2023-11-14T22:13:20.123+0000", json.getString("creationDate"));
      assertEquals("beach.jpg", json.getString("fileName"));
      assertEquals(2048, json.getInt("fileSize"));
    } finally {
      TimeZone.setDefault(zone);
    }
  }
}
