/*
 * Stand-in for the Flutter embedding's FlutterException: not the real Flutter embedding. An error
 * answer of a method call, as StandardMethodCodec.decodeEnvelope reports it.
 */
package io.flutter.plugin.common;

public class FlutterException extends RuntimeException {
  public final String code;
  public final Object details;

  public FlutterException(String code, String message, Object details) {
    super(message);
    this.code = code;
    this.details = details;
  }
}
