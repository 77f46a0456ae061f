/*
 * Stand-in TVs' HTTP side: not a real Roku or Chromecast. For each StandInTv whose service is
 * RokuService or CastService, an HTTP server on tv.address:tv.port answering what the project's
 * own code sends (Roku's External Control Protocol as the project uses it):
 *   POST /keypress/<key>, /keydown/<key>, /keyup/<key>: tv.receive("keypress <key>") etc., 200.
 *     A keypress of "Play" toggles Playing/Paused while media is loaded, as a Roku's Play key does.
 *   GET /query/media-player: Roku's player XML built from the TV's play state:
 *     <player error="false" state="play|pause|buffer|startup|close"><position>N ms</position>
 *     <duration>N ms</duration><is_live>false</is_live></player>
 *     (no media loaded, Finished or Unknown: "close"; Idle: "startup").
 *   Anything else: 404, recorded as received.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class TvHttpServer {
  private static final List<HttpServer> servers = new ArrayList<>();

  private TvHttpServer() {}

  /** Starts one server per Roku or Cast stand-in TV; does nothing when they already run. */
  public static synchronized void startAll() {
    if (!servers.isEmpty()) {
      return;
    }
    for (StandInTv tv : StandInTvs.all()) {
      if (!"RokuService".equals(tv.service) && !"CastService".equals(tv.service)) {
        continue;
      }
      try {
        HttpServer server = HttpServer.create(new InetSocketAddress(tv.address, tv.port), 0);
        server.createContext("/", exchange -> handle(tv, exchange));
        server.start();
        servers.add(server);
      } catch (IOException e) {
        stopAll();
        throw new IllegalStateException(
            "cannot serve stand-in TV " + tv.name + " on " + tv.address + ":" + tv.port, e);
      }
    }
  }

  public static synchronized void stopAll() {
    for (HttpServer server : servers) {
      server.stop(0);
    }
    servers.clear();
  }

  private static void handle(StandInTv tv, HttpExchange exchange) throws IOException {
    try {
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getRawPath();
      String[] parts = path.split("/", 3);
      String action = parts.length > 1 ? parts[1] : "";
      if ("POST".equals(method) && parts.length == 3 && !parts[2].isEmpty()
          && ("keypress".equals(action) || "keydown".equals(action) || "keyup".equals(action))) {
        String key = URLDecoder.decode(parts[2], "UTF-8");
        tv.receive(action + " " + key);
        if ("keypress".equals(action) && "Play".equals(key) && tv.mediaUrl != null) {
          // Only a keypress of Play changes anything; Fwd, Rev and other keys are only recorded,
          // and the play state and position stay as they were, unlike on a Roku.
          tv.setPlayState("Playing".equals(tv.playState) ? "Paused" : "Playing");
        }
        answer(exchange, 200, null);
      } else if ("GET".equals(method) && "/query/media-player".equals(path)) {
        answer(exchange, 200, mediaPlayerXml(tv));
      } else {
        // Other Roku ECP requests, such as /launch/<id>, /query/apps or /query/device-info, also
        // land here and get 404, whereas a real Roku answers them.
        tv.receive(method + " " + path + " (not found)");
        answer(exchange, 404, null);
      }
    } finally {
      exchange.close();
    }
  }

  static String mediaPlayerXml(StandInTv tv) {
    String state;
    long position;
    long duration;
    synchronized (tv) {
      position = tv.positionMs();
      duration = tv.durationMs();
      if (tv.mediaUrl == null) {
        state = "close";
      } else {
        switch (tv.playState) {
          case "Playing":
            state = "play";
            break;
          case "Paused":
            state = "pause";
            break;
          case "Buffering":
            state = "buffer";
            break;
          case "Idle":
            state = "startup";
            break;
          default:
            state = "close";
        }
      }
    }
    // A real Roku's player XML also carries elements such as plugin and format while something
    // plays, and can report error="true"; this reply only ever has the state, position, duration
    // and is_live.
    return "<player error=\"false\" state=\"" + state + "\">"
        + "<position>" + position + " ms</position>"
        + "<duration>" + duration + " ms</duration>"
        + "<is_live>false</is_live>"
        + "</player>\n";
  }

  private static void answer(HttpExchange exchange, int code, String body) throws IOException {
    byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    if (body != null) {
      exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
    }
    exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    }
  }
}
