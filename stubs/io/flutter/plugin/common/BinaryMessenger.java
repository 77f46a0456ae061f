/*
 * Stand-in for the Flutter embedding's BinaryMessenger: not the real Flutter embedding. Carries
 * encoded messages between the platform side and the Dart side, by channel name. standin's
 * EngineMessenger is the stand-in engine's implementation.
 */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * Has no TaskQueue overload of setMessageHandler and no makeBackgroundTaskQueue, which Flutter's
 * BinaryMessenger offers.
 */
public interface BinaryMessenger {
  /** Sends a message to the Dart side, with no interest in the reply. */
  default void send(String channel, ByteBuffer message) {
    send(channel, message, null);
  }

  /** Sends a message to the Dart side; callback (may be null) gets the reply, null if none. */
  void send(String channel, ByteBuffer message, BinaryReply callback);

  /** Registers the handler for messages from the Dart side on channel; null removes it. */
  void setMessageHandler(String channel, BinaryMessageHandler handler);

  interface BinaryMessageHandler {
    void onMessage(ByteBuffer message, BinaryReply reply);
  }

  interface BinaryReply {
    /** reply is null when there is no answer. */
    void reply(ByteBuffer reply);
  }
}
