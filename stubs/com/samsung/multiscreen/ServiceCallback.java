/*
 * Stand-in for Samsung's multiscreen SDK ServiceCallback: not the real library. The answer of an
 * asynchronous call: a result or a ServiceError.
 */
package com.samsung.multiscreen;

public interface ServiceCallback<T> {
  void onSuccess(T result);

  void onError(ServiceError error);
}
