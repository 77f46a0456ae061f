/*
 * Stand-in for the Flutter embedding's MethodCall: not the real Flutter embedding. A method name
 * and its (decoded) arguments, as a MethodChannel hands them to its handler.
 */
package io.flutter.plugin.common;

/**
 * Lacks Flutter's argument(key), hasArgument(key) and typed arguments() accessors.
 */
public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }
}
