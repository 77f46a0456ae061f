/*
 * Checks discovery across all TV families and a connect through the plug-in, using the TVs that
 * all.json describes. Before each test, start attaches FluttvPlugin, discover is sent with type
 * all and SERVICES, and the run waits for a line containing friendlyName=Samsung; after each test
 * stop detaches the plug-in. The tests read their results from DartSide.heard, the shared
 * DiscoveryManager and StandInTvs.
 */
package co.garrebex.fluttv.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import co.garrebex.fluttv.FluttvPlugin;
import co.garrebex.fluttv.service.DeviceType;
import co.garrebex.fluttv.service.all.AllRepository;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInTvs;

@RunWith(RobolectricTestRunner.class)
public class AllTest {
  /**
   * Service name to discovery provider name, sent as the services map of discover's argument.
   */
  private static final String SERVICES = "{\"RokuService\":\"SSDPDiscoveryProvider\","
      + "\"CastService\":\"CastDiscoveryProvider\",\"FireTVService\":\"FireTVDiscoveryProvider\","
      + "\"WebOSTVService\":\"SSDPDiscoveryProvider\",\"DIALService\":\"SSDPDiscoveryProvider\","
      + "\"DLNAService\":\"SSDPDiscoveryProvider\"}";
  private final DartSide dart = new DartSide();

  @Before
  public void discoverAll() throws Exception {
    dart.start("src/test/resources/all.json", new FluttvPlugin());
    dart.call("discover", "{\"type\":\"all\",\"services\":" + SERVICES + "}");
    // Returns after at most about five seconds whether or not that line came; each test's own
    // assertions decide the outcome.
    dart.await("friendlyName=Samsung", 5000);
  }

  @After
  public void stop() {
    dart.stop();
  }

  @Test
  public void findsOneOfEachFamilyWithTheTypeAndPortTheCodeGives() throws Exception {
    List<String> found = new ArrayList<>();
    for (String line : dart.heard) {
      if (line.contains("notifyDeviceFound")) {
        // Keeps the id, type and port of each found line, so a line with id=roku, type=roku and
        // port=18600, becomes roku roku 18600.
        found.add(line.replaceAll(".*id=([^,]*), type=([a-z]*).*", "$1 $2")
            + line.replaceAll(".* port=([0-9]*),.*", " $1"));
      }
    }
    // The Google DIAL and the LG DLNA entries are skipped.
    assertEquals("[roku roku 18600, cast chromecast 18601, fire firetv 8060, lg lg 8060,"
        + " vizio vizio 18604, samsung samsung 8002]", found.toString());
    // Sent with no argument; afterwards the shared DiscoveryManager must report that it is not
    // started.
    dart.call("stopDiscover", null);
    assertEquals(false, DiscoveryManager.getInstance().isStarted());
  }

  @Test
  public void aDisposedDiscoveryAddsNoMoreDevices() throws Exception {
    List<ConnectableDevice> found = new ArrayList<>();
    // AllRepository is used directly, without the plug-in, and adds what it finds to found.
    AllRepository repository = new AllRepository(found);
    Map<String, String> services = Map.of("RokuService", "SSDPDiscoveryProvider");
    Disposable first = repository.discover(DeviceType.ALL, services).subscribe();
    DartSide.idle(100);
    // The first run is disposed after about 100 ms of looper time, before the second run starts.
    first.dispose();
    repository.discover(DeviceType.ALL, services).subscribe(); // the next run starts afresh
    DartSide.idle(100);
    assertFalse(found.isEmpty());
    // A LinkedHashSet copy drops repeats and keeps order, so the lists are equal only when no
    // device was added twice in either run.
    assertEquals(new ArrayList<>(new LinkedHashSet<>(found)), found); // each device once
  }

  @Test
  public void aFoundDeviceConnectsThroughItsFamily() throws Exception {
    dart.call("connect", "{\"type\":\"lg\",\"ipAddress\":\"127.0.0.1\",\"port\":\"8060\",\"marshalled\":\"{}\"}");
    assertNotNull(dart.await("notifyVolumeState", 5000));
    // After connect, the shared DiscoveryManager's pairing level must be ON.
    assertEquals(DiscoveryManager.PairingLevel.ON, DiscoveryManager.getInstance().getPairingLevel());
    // The lg TV must have received exactly one connect.
    assertEquals("[connect]", StandInTvs.byId("lg").received.toString());
  }
}
