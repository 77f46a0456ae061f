/*
 * Drives the plug-ins the way Dart would and records what comes back. The constructor sets a
 * listener on messenger that decodes every message the plug-ins send toward Dart and prints it as
 * a "<-" line. call and invoke encode a request, send it on a pigeon or method channel and print
 * the reply as a "=>" line. Every printed line also goes into heard, which await scans while idle
 * pumps the main looper so that posted work and replies get delivered. start must run before call,
 * invoke and stop, since it sets the property, TVs, binding and plug-ins the rest relies on.
 */
package co.garrebex.fluttv.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.connectsdk.discovery.DiscoveryManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;

import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.common.StandardMethodCodec;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.AdbTv;
import standin.EngineMessenger;
import standin.StandInTv;
import standin.StandInTvs;
import standin.TvHttpServer;

/**
 * The Dart side of the stand-in engine: sends each call as Dart would, encoded with the project's
 * own codecs on the channel Dart uses, and prints every reply and every message the plug-ins send
 * back (channel and decoded fields).
 */
public class DartSide {
  /** Reads every custom value as its plain map of fields. */
  private static final StandardMessageCodec RAW =
      new StandardMessageCodec() {
        // Type tags of 128 and up are negative as a Java byte, so every such custom tag skips its
        // class lookup and yields the next value in the buffer as it stands; lower tags decode as
        // usual.
        @Override
        protected Object readValueOfType(byte type, ByteBuffer buffer) {
          return type < 0 ? readValue(buffer) : super.readValueOfType(type, buffer);
        }
      };

  /**
   * Carries traffic both ways: sendFromDart goes into the plug-ins, and the listener set in the
   * constructor receives what they send back.
   */
  public final EngineMessenger messenger = new EngineMessenger();
  /** Every line printed, in order. */
  public final List<String> heard = Collections.synchronizedList(new ArrayList<>());

  /**
   * Set by start and reused by stop, so each plug-in detaches with the same binding it was
   * attached with.
   */
  private FlutterPlugin.FlutterPluginBinding binding;
  private FlutterPlugin[] plugins;

  public DartSide() {
    messenger.setDartListener(
        (channel, message) -> {
          Object value;
          try {
            // Community.Api's codec is tried first because it can build the message classes; any
            // RuntimeException from it falls through to RAW.
            value = Community.Api.getCodec().decodeMessage(message);
          } catch (RuntimeException e) {
            value = RAW.decodeMessage(message); // a class whose fromMap cannot read it: its fields
          }
          // The channel prefix dev.flutter.pigeon. is dropped so printed lines stay short.
          print("<- " + channel.replace("dev.flutter.pigeon.", "") + " " + describe(value));
        });
  }

  /**
   * Reads the stand-in TVs from settingsFile, starts those the project's code talks to directly,
   * and attaches the plug-ins as Flutter's registrant would: to the engine, then to a
   * FlutterActivity.
   */
  public void start(String settingsFile, FlutterPlugin... plugins) {
    // Set first so that LibraryExample.phone, which reads the same property, sees this file.
    System.setProperty("fluttv.tvs", settingsFile);
    StandInTvs.reset();
    DiscoveryManager.destroy();
    for (StandInTv tv : StandInTvs.all()) {
      // Only FireTVService entries get an AdbTv; every other TV is left to TvHttpServer.startAll.
      if (tv.service.equals("FireTVService")) {
        AdbTv.start(tv);
      }
    }
    TvHttpServer.startAll();
    this.plugins = plugins;
    binding = new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);
    // One activity is built and shared by all plug-ins; setup() takes it through its
    // create-to-resume steps before any plug-in sees it.
    Activity activity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
    for (FlutterPlugin plugin : plugins) {
      // Each plug-in is attached to the engine before the activity, and every plug-in passed in
      // must implement ActivityAware or the cast throws.
      plugin.onAttachedToEngine(binding);
      ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
    }
  }

  /** Detaches the plug-ins and stops the stand-in TVs. */
  public void stop() {
    // Needs start to have run, since it walks the plug-ins and binding that start stored; the
    // activity side is not detached here.
    for (FlutterPlugin plugin : plugins) {
      plugin.onDetachedFromEngine(binding);
    }
    TvHttpServer.stopAll();
    AdbTv.stop();
  }

  /** Calls PlatformApi.method with its argument given as JSON (null or empty for none). */
  public void call(String method, String json) throws Exception {
    Object argument = null;
    // Scans PlatformApi for a one-parameter method of that name; the parameter's static fromMap
    // builds the argument from the JSON after it is turned into maps and lists.
    for (Method m : Community.PlatformApi.class.getMethods()) {
      // With json null or empty no lookup is done and the argument stays null.
      if (m.getName().equals(method) && m.getParameterCount() == 1 && json != null && !json.isEmpty()) {
        Method fromMap = m.getParameterTypes()[0].getDeclaredMethod("fromMap", Map.class);
        argument = fromMap.invoke(null, toMap(new JSONObject(json)));
      }
    }
    // Pigeon calls carry their arguments as a list, so a call without an argument still sends a
    // one-element list holding null.
    List<Object> message = new ArrayList<>();
    message.add(argument);
    // A null reply is printed as no handler; any other reply is decoded with the same codec it was
    // sent with.
    messenger.sendFromDart(
        "dev.flutter.pigeon.PlatformApi." + method,
        Community.PlatformApiCodec.INSTANCE.encodeMessage(message),
        reply -> print("=> " + method + " "
            + (reply == null ? "no handler" : describe(Community.PlatformApiCodec.INSTANCE.decodeMessage(reply)))));
  }

  /** Calls method on a MethodChannel, as Dart's invokeMethod does. */
  public void invoke(String channel, String method, Object argument) {
    // The argument is encoded as it is, so a script word stays a String.
    messenger.sendFromDart(
        channel,
        StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, argument)),
        reply -> {
          String text;
          // A null reply is how a MethodChannel answers notImplemented or an unhandled channel.
          if (reply == null) {
            text = "not implemented";
          } else {
            try {
              // decodeEnvelope returns the success value, or throws FlutterException for an error
              // envelope, whose code and message are printed instead.
              text = "result " + describe(StandardMethodCodec.INSTANCE.decodeEnvelope(reply));
            } catch (FlutterException e) {
              text = "error " + e.code + ": " + e.getMessage();
            }
          }
          print("=> " + channel + "." + method + " " + text);
        });
  }

  /**
   * Lets the main looper run what was posted to it, for about ms milliseconds; its clock moves on
   * with them, so what was posted with a delay runs when it is due, as on a phone.
   */
  public static void idle(long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    // The do-while runs at least one round, even for ms of 0.
    do {
      // Each round runs what is due now, sleeps 10 ms of real time so other threads can post work,
      // then moves the looper clock 10 ms so delayed posts fall due; idle(200) is about 20 rounds
      // and about 200 ms of looper time.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    } while (System.currentTimeMillis() < end);
    // A final pass runs whatever the last round posted.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits up to ms for a printed line that contains text; returns it, or null. */
  public String await(String text, long ms) throws InterruptedException {
    // Lines printed before this call count too, so an earlier matching line is returned at once.
    long end = System.currentTimeMillis() + ms;
    while (true) {
      synchronized (heard) {
        for (String line : heard) {
          if (line.contains(text)) {
            return line;
          }
        }
      }
      // The deadline is checked only after a scan, so ms of 0 still scans once; between scans
      // idle(20) lets the looper deliver pending replies.
      if (System.currentTimeMillis() > end) {
        return null;
      }
      idle(20);
    }
  }

  void print(String line) {
    heard.add(line);
    System.out.println(line);
  }

  /** A decoded value as text: Community's classes by their fields. */
  static String describe(Object value) {
    // Lists and maps are rebuilt with each element described, keeping map order, so message
    // classes nested inside them also print by their fields.
    if (value instanceof List) {
      List<String> items = new ArrayList<>();
      for (Object item : (List<?>) value) {
        items.add(describe(item));
      }
      return items.toString();
    }
    if (value instanceof Map) {
      Map<Object, String> items = new LinkedHashMap<>();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        items.put(e.getKey(), describe(e.getValue()));
      }
      return items.toString();
    }
    // Only classes nested directly in Community are expanded: the result of their toMap is
    // described and prefixed with the simple class name, and toString is used when there is no
    // toMap.
    if (value != null && value.getClass().getEnclosingClass() == Community.class) {
      try {
        Method toMap = value.getClass().getDeclaredMethod("toMap");
        return value.getClass().getSimpleName() + describe(toMap.invoke(value));
      } catch (ReflectiveOperationException e) {
        return value.toString();
      }
    }
    return String.valueOf(value);
  }

  /**
   * Converts org.json values to plain Java ones recursively: objects to insertion-ordered maps,
   * arrays to lists, JSONObject.NULL to null, and anything else as it is; for example
   * {"a":[1,null]} becomes {a=[1, null]}.
   */
  static Object toMap(Object json) {
    if (json instanceof JSONObject) {
      Map<String, Object> map = new LinkedHashMap<>();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, toMap(((JSONObject) json).opt(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) {
        list.add(toMap(((JSONArray) json).opt(i)));
      }
      return list;
    }
    return json == JSONObject.NULL ? null : json;
  }
}
