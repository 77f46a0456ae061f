/*
 * Stand-in for the Flutter embedding's BasicMessageChannel: not the real Flutter embedding. A named
 * channel over a BinaryMessenger whose messages are encoded with a MessageCodec.
 */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public final class BasicMessageChannel<T> {
  private final BinaryMessenger messenger;
  private final String name;
  private final MessageCodec<T> codec;

  public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
    this.messenger = messenger;
    this.name = name;
    this.codec = codec;
  }

  public void send(T message) {
    send(message, null);
  }

  /** Sends message to the Dart side; callback (may be null) gets the decoded reply. */
  public void send(T message, Reply<T> callback) {
    // A reply that fails to decode, or a callback that throws, propagates to the messenger here,
    // whereas Flutter's BasicMessageChannel catches that RuntimeException and logs it.
    messenger.send(
        name,
        codec.encodeMessage(message),
        callback == null ? null : reply -> callback.reply(codec.decodeMessage(reply)));
  }

  /**
   * Registers the handler for messages from the Dart side; null removes it. A handler that throws
   * a RuntimeException is logged and answered with null.
   */
  public void setMessageHandler(MessageHandler<T> handler) {
    if (handler == null) {
      messenger.setMessageHandler(name, null);
      return;
    }
    messenger.setMessageHandler(
        name,
        (ByteBuffer message, BinaryMessenger.BinaryReply reply) -> {
          try {
            handler.onMessage(
                codec.decodeMessage(message), answer -> reply.reply(codec.encodeMessage(answer)));
          } catch (RuntimeException e) {
            android.util.Log.e("BasicMessageChannel#" + name, "failed to handle message", e);
            reply.reply(null);
          }
        });
  }

  public interface MessageHandler<T> {
    void onMessage(T message, Reply<T> reply);
  }

  public interface Reply<T> {
    void reply(T reply);
  }
}
