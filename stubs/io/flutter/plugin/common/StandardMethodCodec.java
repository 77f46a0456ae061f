/*
 * Stand-in for the Flutter embedding's StandardMethodCodec: not the real Flutter embedding, and its
 * envelopes are its own. Over StandardMessageCodec: a call is the list [method, arguments]; a
 * success answer is [result]; an error answer is [code, message, details], where a Throwable in
 * details goes out as its stack trace text. "Not implemented" is no answer at all (null).
 */
package io.flutter.plugin.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Implements no MethodCodec interface and lacks encodeErrorEnvelopeWithStacktrace, both of which
 * Flutter's StandardMethodCodec has.
 */
public final class StandardMethodCodec {
  public static final StandardMethodCodec INSTANCE =
      new StandardMethodCodec(StandardMessageCodec.INSTANCE);

  private final StandardMessageCodec messageCodec;

  public StandardMethodCodec(StandardMessageCodec messageCodec) {
    this.messageCodec = messageCodec;
  }

  public ByteBuffer encodeMethodCall(MethodCall call) {
    return messageCodec.encodeMessage(Arrays.asList(call.method, call.arguments));
  }

  public MethodCall decodeMethodCall(ByteBuffer message) {
    Object decoded = messageCodec.decodeMessage(message);
    if (decoded instanceof List && ((List<?>) decoded).size() == 2
        && ((List<?>) decoded).get(0) instanceof String) {
      List<?> list = (List<?>) decoded;
      return new MethodCall((String) list.get(0), list.get(1));
    }
    throw new IllegalArgumentException("Method call corrupted: " + decoded);
  }

  public ByteBuffer encodeSuccessEnvelope(Object result) {
    return messageCodec.encodeMessage(Arrays.asList(result));
  }

  public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
    if (details instanceof Throwable) {
      StringWriter text = new StringWriter();
      ((Throwable) details).printStackTrace(new PrintWriter(text));
      details = text.toString();
    }
    return messageCodec.encodeMessage(Arrays.asList(code, message, details));
  }

  /**
   * The result of a success answer; throws FlutterException for an error answer. A null envelope
   * ("not implemented") gives null.
   */
  public Object decodeEnvelope(ByteBuffer envelope) {
    Object decoded = messageCodec.decodeMessage(envelope);
    if (decoded == null) {
      return null;
    }
    if (decoded instanceof List) {
      List<?> list = (List<?>) decoded;
      if (list.size() == 1) {
        return list.get(0);
      }
      if (list.size() == 3) {
        throw new FlutterException((String) list.get(0), (String) list.get(1), list.get(2));
      }
    }
    throw new IllegalArgumentException("Envelope corrupted: " + decoded);
  }
}
