/*
 * Handles the script lines meant for the small libraries and prepares the phone they read. run
 * sets up the phone on its first use with a context, then matches the first word. Each known line
 * calls one library directly and prints a "=>" line through DartSide.print. Any other word returns
 * false, so FluttvExample's own switch takes the line. phone and initYoutubeDl each do their setup
 * once, guarded by static fields, so what one line sets up stays in place for the rest of the run.
 */
package co.garrebex.fluttv.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import co.garrebex.mladskit.RequestFactory;
import co.garrebex.mladskit.native_.NativeAdKt;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.lorrorix.chromecast.browser.BrowserHandler;
import com.lorrorix.chromecast.service.FileHandler;
import com.lorrorix.chromecast.service.MediaType;
import com.renlalia.local_image_provider.MediaAsset;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.mapper.VideoInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.MediaStoreProvider;

/**
 * The example's part for the small libraries (mladskit, com.lorrorix.chromecast,
 * com.renlalia.local_image_provider), and the phone the mlutilitieskit plug-in sees: the settings
 * file's "phone" entry gives the installed apps (registered with Robolectric's package manager) and
 * the media store rows (served by standin.MediaStoreProvider). See README.md for the script lines.
 */
public final class LibraryExample {
  /**
   * The context that phone last set up, compared by identity, so a different context runs the
   * setup again.
   */
  private static Context phoneOf;
  /**
   * Set before the init attempt, so init is tried once whether it succeeds or fails.
   */
  private static boolean youtubeDlInitTried;

  private LibraryExample() {}

  /**
   * Sets up the phone on first use for this context, then handles line if it is one of the
   * libraries' script lines; returns false for any other line.
   */
  public static boolean run(String line, DartSide dart, Context context) throws Exception {
    phone(context);
    // Same splitting as FluttvExample, except that here rest is empty rather than null for a
    // one-word line.
    String[] words = line.split(" +", 3);
    String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
    switch (words[0]) {
      case "adRequest": {
        // words[1] goes through parseBoolean, so anything but true (in any case) means false;
        // keywords come from the optional third word split on commas, so a,b gives [a, b].
        AdRequest request = RequestFactory.Companion.createAdRequest(
            Boolean.parseBoolean(words[1]),
            words.length > 2 ? Arrays.asList(words[2].split(",")) : Collections.emptyList());
        // Prints the npa value from the AdMobAdapter extras bundle, or none when the request has
        // no such bundle.
        Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
        dart.print("=> adRequest extras " + (extras == null ? "none" : "npa=" + extras.getString("npa"))
            + " keywords " + request.getKeywords());
        return true;
      }
      case "applyText": {
        TextView view = new TextView(context);
        // rest must be a JSON object; it becomes a map the same way DartSide.call converts its
        // arguments.
        NativeAdKt.applyText(view, (Map<?, ?>) DartSide.toMap(new JSONObject(rest)));
        dart.print("=> applyText text=" + view.getText() + " textSize=" + view.getTextSize()
            + " textColor=#" + Integer.toHexString(view.getCurrentTextColor())
            + " letterSpacing=" + view.getLetterSpacing() + " maxLines=" + view.getMaxLines()
            + " minLines=" + view.getMinLines()
            + " bold=" + (view.getTypeface() != null && (view.getTypeface().getStyle() & Typeface.BOLD) != 0)
            + " ellipsize=" + view.getEllipsize());
        return true;
      }
      case "dp":
        dart.print("=> dp " + words[1] + " = " + NativeAdKt.dp(Integer.parseInt(words[1])));
        return true;
      case "media":
        // words[1] must match a MediaType name exactly (Audio, Photo or Video), or valueOf throws.
        dart.print("=> media " + words[1] + " " + new FileHandler(context).getMedia(MediaType.valueOf(words[1])));
        return true;
      case "audio":
        dart.print("=> audio " + new FileHandler(context).getAudio());
        return true;
      case "albumArt":
        // words[1] is the album ID as a long.
        dart.print("=> albumArt " + new FileHandler(context).getAudioAlbumArtImage(Long.parseLong(words[1])));
        return true;
      case "videoInfo":
      case "formats":
        initYoutubeDl(dart, context);
        // Throwable is caught so that any failure, errors included, prints as a line and the
        // script goes on.
        try {
          if (words[0].equals("formats")) {
            dart.print("=> formats " + new BrowserHandler().listFormats(words[1]));
          } else {
            // The format defaults to best when the line gives only a URL.
            VideoInfo info = new BrowserHandler().getVideoInfo(words[1], words.length > 2 ? words[2] : "best");
            dart.print("=> videoInfo " + (info == null ? "null"
                : "title=" + info.getTitle() + " ext=" + info.getExt() + " url=" + info.getUrl()));
          }
        } catch (Throwable e) {
          dart.print("=> " + words[0] + " threw " + e);
        }
        return true;
      case "mediaAsset": {
        JSONObject a = new JSONObject(rest);
        // Every field must be present with the right JSON type or its getter throws; takenOn is
        // read as epoch milliseconds, which is what Date(long) takes.
        dart.print("=> mediaAsset " + new MediaAsset(a.getString("title"), a.getInt("height"), a.getInt("width"),
            a.getString("id"), new Date(a.getLong("takenOn")), a.getString("fileName"), a.getInt("fileSize"),
            a.getString("mediaType")).toJson());
        return true;
      }
      case "started": {
        // Takes the next activity start that Robolectric recorded, so repeated started lines
        // report successive starts and then nothing.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        dart.print("=> started " + (started == null ? "nothing" : started.toUri(0)));
        return true;
      }
      default:
        return false;
    }
  }

  /**
   * Once per context: reads "phone" -> "apps" from the settings file (-Dfluttv.tvs) into the
   * package manager, one activity an entry ({"package", "activity", "action", "type"?,
   * "category"?}), and starts the stand-in media store for the "media" authority.
   */
  public static void phone(Context context) throws Exception {
    // For the same context all setup is skipped, so apps are never registered twice.
    if (phoneOf == context) {
      return;
    }
    phoneOf = context;
    String path = System.getProperty("fluttv.tvs");
    // With the property missing or empty, no apps are registered, but the media store is still set
    // up.
    JSONObject phone = path == null || path.isEmpty() ? null
        : new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).optJSONObject("phone");
    JSONArray apps = phone == null ? null : phone.optJSONArray("apps");
    // Each entry becomes one activity with one intent filter; package, activity and action are
    // required, type and category are optional.
    for (int i = 0; apps != null && i < apps.length(); i++) {
      JSONObject app = apps.getJSONObject(i);
      ComponentName component = new ComponentName(app.getString("package"), app.getString("activity"));
      IntentFilter filter = new IntentFilter(app.getString("action"));
      if (app.has("type")) {
        filter.addDataType(app.getString("type"));
      }
      if (app.has("category")) {
        filter.addCategory(app.getString("category"));
      }
      // An activity the package manager already knows is not added again, but the filter is added
      // either way.
      shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
      shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }
    // MediaStore's authority is media, so MediaStore queries made in this process reach
    // MediaStoreProvider.
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
  }

  /**
   * As the app does before using youtubedl-android. Robolectric gives the app no native library
   * folder, so it gets an empty one, as on a phone without the library's native python: init fails.
   */
  private static void initYoutubeDl(DartSide dart, Context context) {
    if (youtubeDlInitTried) {
      return;
    }
    youtubeDlInitTried = true;
    ApplicationInfo info = context.getApplicationInfo();
    // Filled in only when Robolectric left it null; a value already set is kept.
    if (info.nativeLibraryDir == null) {
      info.nativeLibraryDir = new File(info.dataDir, "lib").getPath();
    }
    try {
      YoutubeDL.getInstance().init(context);
      dart.print("=> youtubedl init done");
    } catch (Throwable e) {
      // The cause, when there is one, is added to the same line.
      dart.print("=> youtubedl init failed: " + e + (e.getCause() == null ? "" : ", caused by " + e.getCause()));
    }
  }
}
