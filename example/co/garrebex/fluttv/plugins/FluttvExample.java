package co.garrebex.fluttv.plugins;

import android.app.Activity;

import co.garrebex.fluttv.FluttvPlugin;
import co.garrebex.mlutilitieskit.MlutilitieskitPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdbTv;
import standin.StandInTv;
import standin.StandInTvs;
import standin.TvHttpServer;

/**
 * Starts the plug-ins as a Flutter engine would, under Robolectric, and runs the script named by
 * -Dscript, one Dart-side call a line, against the stand-in TVs of -Dfluttv.tvs. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class FluttvExample {
  @Test
  public void run() throws Exception {
    for (StandInTv tv : StandInTvs.all()) {
      if (tv.service.equals("FireTVService")) {
        AdbTv.start(tv);
      }
    }
    TvHttpServer.startAll();
    DartSide dart = new DartSide();
    FlutterPlugin.FlutterPluginBinding binding =
        new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), dart.messenger);
    Activity activity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
    FluttvPlugin fluttv = new FluttvPlugin();
    MlutilitieskitPlugin utilities = new MlutilitieskitPlugin();
    fluttv.onAttachedToEngine(binding);
    utilities.onAttachedToEngine(binding);
    fluttv.onAttachedToActivity(() -> activity);
    utilities.onAttachedToActivity(() -> activity);
    try {
      for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
          continue;
        }
        System.out.println("-> " + line);
        String[] words = line.split(" +", 3);
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : null;
        switch (words[0]) {
          case "wait":
            DartSide.idle(Long.parseLong(words[1]));
            break;
          case "mlutilitieskit":
            dart.invoke("mlutilitieskit", words[1], words.length > 2 ? words[2] : null);
            break;
          case "displayImage":
            fluttv.displayImage(words[1], words[2])
                .subscribe(shown -> dart.print("<- displayImage " + shown), e -> dart.print("<- displayImage error " + e));
            break;
          case "isSupportBrowser":
            dart.print("<- isSupportBrowser " + fluttv.isSupportBrowser(words[1]));
            break;
          case "stopBroadcast":
            fluttv.stopBroadcast();
            break;
          default:
            dart.call(words[0], rest);
        }
        DartSide.idle(200);
      }
    } finally {
      fluttv.onDetachedFromEngine(binding);
      utilities.onDetachedFromEngine(binding);
      TvHttpServer.stopAll();
      AdbTv.stop();
    }
  }
}
