/*
 * Stand-in Flutter engine messenger: not the real Flutter engine. It joins the platform side (the
 * plug-ins, through BinaryMessenger) with a Dart side played by the caller. Everything runs at once
 * on the calling thread.
 *
 * Platform side to Dart side: send(channel, bytes, reply) goes to the listener set with
 * setDartListener, and is answered with null.
 * Dart side to platform side: sendFromDart(channel, bytes, reply) goes to the handler the platform
 * side set with setMessageHandler, else it is answered with null.
 */
package standin;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;

public class EngineMessenger implements BinaryMessenger {
  /** Hears every message to the Dart side. */
  public interface DartListener {
    void onMessage(String channel, ByteBuffer message);
  }

  private final Map<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
  private volatile DartListener dartListener;

  // Platform side.

  @Override
  public void send(String channel, ByteBuffer message, BinaryReply callback) {
    BinaryReply reply = callback != null ? callback : answer -> {};
    DartListener listener = dartListener;
    if (listener != null) {
      listener.onMessage(channel, message);
    }
    // The listener returns nothing, so every platform-side send is answered with null right after
    // the listener runs, whereas the real Flutter engine passes on whatever the Dart handler
    // replies, later and on the platform thread.
    reply.reply(null);
  }

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    if (handler == null) {
      platformHandlers.remove(channel);
    } else {
      platformHandlers.put(channel, handler);
    }
  }

  // Dart side.

  /** Delivers a message from the Dart side; callback (may be null) gets the platform's answer. */
  public void sendFromDart(String channel, ByteBuffer message, BinaryReply callback) {
    BinaryReply reply = callback != null ? callback : answer -> {};
    BinaryMessageHandler handler = platformHandlers.get(channel);
    if (handler != null) {
      handler.onMessage(message, reply);
    } else {
      reply.reply(null);
    }
  }

  /** The Dart side's catch-all listener; null removes it. */
  public void setDartListener(DartListener listener) {
    dartListener = listener;
  }
}
