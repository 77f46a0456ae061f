/*
 * Checks how the plugin routes Dart calls, using the Roku from roku.json. One test shows that a
 * repeated discover leaves a single listener reporting; the other shows how null, missing or
 * unknown arguments are answered. Results are read from the lines Dart hears and from the Roku's
 * received log.
 */
package co.garrebex.fluttv.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import co.garrebex.fluttv.FluttvPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInTv;
import standin.StandInTvs;

@RunWith(RobolectricTestRunner.class)
public class FluttvPluginTest {
  private final DartSide dart = new DartSide();

  @After
  public void stop() {
    dart.stop();
  }

  @Test
  public void discoverFromDartFindsTheRokuOnceADiscovery() throws Exception {
    dart.start("src/test/resources/roku.json", new FluttvPlugin());
    dart.call("discover", "{\"type\":\"roku\",\"services\":{}}");
    assertNotNull(dart.await("notifyDeviceFound [Device{", 5000));
    // A second discovery replaces the first, whose listener no longer reports.
    dart.heard.clear();
    dart.call("discover", "{\"type\":\"roku\",\"services\":{}}");
    assertNotNull(dart.await("notifyDeviceFound [Device{", 5000));
    // Gives a second, stale listener time to report a duplicate before the lines are counted.
    DartSide.idle(300);
    assertEquals(1, dart.heard.stream().filter(line -> line.contains("notifyDeviceFound")).count());
  }

  @Test
  public void argumentsFallBackOrAreIgnoredAsTheCodeSays() throws Exception {
    dart.start("src/test/resources/roku.json", new FluttvPlugin());
    StandInTv roku = StandInTvs.byId("roku-1");
    // With null arguments, discover answers with a DeviceNotFoundException error, while connect
    // answers with a result whose isSuccess is null.
    dart.call("discover", null);
    assertNotNull(dart.await("=> discover {error={code=DeviceNotFoundException", 1000));
    dart.call("connect", null);
    assertNotNull(dart.await("=> connect {result=ApiResult{isSuccess=null}}", 1000));

    dart.call("discover", "{\"type\":\"roku\",\"services\":{}}");
    dart.await("notifyDeviceFound", 5000);
    dart.call("connect", "{\"type\":\"roku\",\"ipAddress\":\"127.0.0.1\",\"port\":\"18060\",\"marshalled\":\"{}\"}");
    received(roku, "connect");
    DartSide.idle(300); // the device is ready just after it logs the connect
    // Together, the null and the unknown command leave exactly one keypress line, with an empty
    // key.
    dart.call("postCommand", null);
    dart.call("postCommand", "{\"command\":\"warp\"}");
    received(roku, "POST /keypress/ (not found)");
    assertEquals("[connect, POST /keypress/ (not found)]", roku.received.toString());

    // An unknown type routes to NONE: nothing more reaches the TV.
    int heard = dart.heard.size();
    dart.call("discover", "{\"type\":\"betamax\",\"services\":{}}");
    dart.call("postCommand", "{\"command\":\"left\"}");
    DartSide.idle(300);
    assertEquals(2, roku.received.size());
    // Each call is answered with a null result, and nothing else is heard.
    assertEquals("[=> discover {result=null}, => postCommand {result=null}]",
        dart.heard.subList(heard, dart.heard.size()).toString());
  }

  /**
   * Unlike the other waits, this one returns quietly at the deadline; the assertions that follow
   * catch a missing entry.
   */
  private static void received(StandInTv tv, String what) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (!tv.received.contains(what) && System.currentTimeMillis() < end) {
      DartSide.idle(50);
    }
  }
}
