package co.garrebex.fluttv.plugins;

import static org.junit.Assert.assertNotNull;

import co.garrebex.fluttv.FluttvPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FluttvPluginTest {
  private final DartSide dart = new DartSide();

  @After
  public void stop() {
    dart.stop();
  }

  @Test
  public void discoverFromDartFindsTheRoku() throws Exception {
    dart.start("src/test/resources/roku.json", new FluttvPlugin());
    dart.call("discover", "{\"type\":\"roku\",\"services\":{}}");
    assertNotNull(dart.await("notifyDeviceFound [Device{", 5000));
  }
}
