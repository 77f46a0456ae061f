/*
 * Stand-in TVs: not real televisions. Reads the settings file named by the system property
 * "fluttv.tvs", a JSON object {"tvs": [ ... ]}, one StandInTv per entry.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInTvs {
  private static List<StandInTv> tvs;

  private StandInTvs() {}

  public static synchronized List<StandInTv> all() {
    if (tvs == null) {
      tvs = new ArrayList<>();
      String path = System.getProperty("fluttv.tvs");
      if (path != null && !path.isEmpty()) {
        try {
          String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
          JSONArray list = new JSONObject(text).getJSONArray("tvs");
          for (int i = 0; i < list.length(); i++) {
            tvs.add(new StandInTv(list.getJSONObject(i)));
          }
        } catch (Exception e) {
          throw new IllegalStateException("cannot read stand-in TVs from " + path, e);
        }
      }
    }
    return tvs;
  }

  /** Forgets the loaded TVs, so that the next all() reads the settings file again. */
  public static synchronized void reset() {
    tvs = null;
  }

  /** Called with each TV that takeAway removes (the Connect SDK stand-in reports it as removed). */
  public static final List<java.util.function.Consumer<StandInTv>> takeAwayHooks =
      new java.util.concurrent.CopyOnWriteArrayList<>();

  /** Takes the TV with this id away, as if it were switched off: it is no longer found. */
  public static void takeAway(String id) {
    StandInTv tv = byId(id);
    if (tv == null) {
      return;
    }
    synchronized (StandInTvs.class) {
      tvs.remove(tv);
    }
    for (java.util.function.Consumer<StandInTv> hook : takeAwayHooks) {
      hook.accept(tv);
    }
  }

  public static StandInTv find(String address, int port) {
    for (StandInTv tv : all()) {
      if (tv.address.equals(address) && tv.port == port) {
        return tv;
      }
    }
    return null;
  }

  public static StandInTv byId(String id) {
    for (StandInTv tv : all()) {
      if (tv.id.equals(id)) {
        return tv;
      }
    }
    return null;
  }
}
