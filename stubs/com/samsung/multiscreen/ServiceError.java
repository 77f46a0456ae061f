/*
 * Stand-in for Samsung's multiscreen SDK ServiceError: not the real library. Why a call failed.
 */
package com.samsung.multiscreen;

public class ServiceError extends Exception {
  public ServiceError(String message) {
    super(message);
  }
}
