/*
 * Stand-in TV: not a real television. One entry of the settings file that StandInTvs reads. It
 * keeps what it was sent, in order, and a simple play state, and prints each thing it receives.
 * The Connect SDK stand-in, the HTTP stand-ins and the ADB stand-in all act on these objects.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInTv {
  public final String id;
  public final String name;
  public final String address;
  public final int port;
  public final String manufacturer;
  public final String modelName;
  public final String modelNumber;
  /** Connect SDK service class's simple name, e.g. "RokuService", "CastService". */
  public final String service;
  public final String serviceId;
  /** When set, connect() asks for this PIN before the device is ready. */
  public final String pin;
  /** When true, connect() fails. */
  public final boolean failConnect;
  /** Installed apps: {id, name}. */
  public final List<String[]> apps = new ArrayList<>();
  /** The settings entries of the installed apps, in the same order as apps. */
  public final List<JSONObject> appJson = new ArrayList<>();
  public final long mediaDurationMs;

  /** Everything the TV was sent, in order. */
  public final List<String> received = Collections.synchronizedList(new ArrayList<>());

  public String playState = "Unknown";
  public String mediaUrl;
  public float volume;
  public boolean mute;
  public String launchedApp;
  public final StringBuilder text = new StringBuilder();
  /** Set once the right PIN was given; connect() then asks for no PIN again. */
  public boolean paired;
  private long positionMs;
  private long playingSince;

  public StandInTv(JSONObject o) {
    name = o.optString("name", "TV");
    id = o.optString("id", name);
    address = o.optString("address", "127.0.0.1");
    port = o.optInt("port", 0);
    manufacturer = o.optString("manufacturer", "");
    modelName = o.optString("modelName", "");
    modelNumber = o.optString("modelNumber", "");
    service = o.optString("service", "");
    serviceId = o.optString("serviceId", service.replace("Service", ""));
    pin = o.has("pin") ? o.optString("pin") : null;
    failConnect = o.optBoolean("failConnect", false);
    volume = (float) o.optDouble("volume", 0.5);
    mediaDurationMs = o.optLong("mediaDurationMs", 120000);
    JSONArray list = o.optJSONArray("apps");
    for (int i = 0; list != null && i < list.length(); i++) {
      JSONObject app = list.optJSONObject(i);
      apps.add(new String[] {app.optString("id"), app.optString("name", app.optString("id"))});
      appJson.add(app);
    }
  }

  public void receive(String what) {
    received.add(what);
    System.out.println("[tv " + name + "] " + what);
  }

  public synchronized void play(String url) {
    mediaUrl = url;
    positionMs = 0;
    setPlayState("Playing");
  }

  /** Playing, Paused, Buffering, Idle, Finished or Unknown. */
  public synchronized void setPlayState(String state) {
    positionMs = positionMs();
    playingSince = System.currentTimeMillis();
    playState = state;
  }

  public synchronized void seek(long ms) {
    positionMs = Math.max(0, Math.min(ms, mediaDurationMs));
    playingSince = System.currentTimeMillis();
  }

  /** The position, which moves on while the state is Playing, up to the duration. */
  public synchronized long positionMs() {
    long p = positionMs;
    if ("Playing".equals(playState)) {
      p += System.currentTimeMillis() - playingSince;
    }
    return Math.min(p, mediaDurationMs);
  }

  public synchronized long durationMs() {
    return mediaUrl == null ? 0 : mediaDurationMs;
  }
}
