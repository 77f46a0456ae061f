/*
 * Stand-in for the Flutter embedding's MethodChannel: not the real Flutter embedding. A named
 * channel over a BinaryMessenger that carries method calls from the Dart side, encoded with
 * StandardMethodCodec.
 */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Has no invokeMethod, unlike Flutter's MethodChannel, so calls run only from the Dart side to the
 * handler.
 */
public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;
  private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  /**
   * Registers the handler for calls from the Dart side; null removes it. Each call gets one
   * answer: a second one throws IllegalStateException. A handler that throws a RuntimeException
   * before answering is answered with the error code "error".
   */
  public void setMethodCallHandler(MethodCallHandler handler) {
    if (handler == null) {
      messenger.setMessageHandler(name, null);
      return;
    }
    messenger.setMessageHandler(
        name,
        (ByteBuffer message, BinaryMessenger.BinaryReply reply) -> {
          MethodCall call = codec.decodeMethodCall(message);
          AtomicBoolean answered = new AtomicBoolean();
          try {
            handler.onMethodCall(
                call,
                new Result() {
                  @Override
                  public void success(Object result) {
                    answer(codec.encodeSuccessEnvelope(result));
                  }

                  @Override
                  public void error(String errorCode, String errorMessage, Object errorDetails) {
                    answer(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                  }

                  @Override
                  public void notImplemented() {
                    answer(null);
                  }

                  private void answer(ByteBuffer envelope) {
                    if (answered.getAndSet(true)) {
                      throw new IllegalStateException("Reply already submitted for " + call.method);
                    }
                    reply.reply(envelope);
                  }
                });
          } catch (RuntimeException e) {
            android.util.Log.e("MethodChannel#" + name, "failed to handle " + call.method, e);
            if (!answered.getAndSet(true)) {
              // Flutter instead sends null details with the stack trace as a separate field; here
              // the exception itself becomes the details text.
              reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), e));
            }
          }
        });
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }
}
