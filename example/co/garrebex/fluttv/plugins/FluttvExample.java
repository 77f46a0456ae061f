/*
 * Reads the script file line by line and hands each line that is not blank or a # comment first to
 * LibraryExample.run, then to the switch here. The switch handles waits, mlutilitieskit method
 * calls and direct FluttvPlugin calls, and sends every other first word to DartSide.call as a
 * PlatformApi method. After each line the looper is pumped for 200 ms, and the plug-ins are
 * stopped even when a line throws.
 */
package co.garrebex.fluttv.plugins;

import co.garrebex.fluttv.FluttvPlugin;
import co.garrebex.mlutilitieskit.MlutilitieskitPlugin;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the plug-ins as a Flutter engine would, under Robolectric, and runs the script named by
 * -Dscript, one Dart-side call a line, against the stand-in TVs of -Dfluttv.tvs. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class FluttvExample {
  @Test
  public void run() throws Exception {
    DartSide dart = new DartSide();
    FluttvPlugin fluttv = new FluttvPlugin();
    dart.start(System.getProperty("fluttv.tvs"), fluttv, new MlutilitieskitPlugin());
    try {
      for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
          continue;
        }
        System.out.println("-> " + line);
        if (LibraryExample.run(line, dart, RuntimeEnvironment.getApplication())) {
          continue;
        }
        // Splits into at most three words, and the third keeps any spaces, so "mlutilitieskit m a
        // b" passes "a b" as one String argument.
        String[] words = line.split(" +", 3);
        // rest is everything after the first space, JSON included; it is null for a one-word line,
        // so call then sends no argument.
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
      dart.stop();
    }
  }
}
