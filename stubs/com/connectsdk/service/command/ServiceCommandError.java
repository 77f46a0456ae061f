/* Stand-in for Connect SDK's ServiceCommandError: not the real library. A failed command. */
package com.connectsdk.service.command;

public class ServiceCommandError extends Exception {
  public ServiceCommandError(String message) {
    super(message);
  }
}
