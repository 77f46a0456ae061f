/*
 * Stand-in for Samsung's multiscreen SDK Application: not the real library. An app on a Samsung
 * stand-in TV; launch() makes it the TV's launched app.
 */
package com.samsung.multiscreen;

import standin.StandInTv;

public class Application {
  private final Service service;
  private final String id;
  private final String channelId;

  Application(Service service, String id, String channelId) {
    this.service = service;
    this.id = id;
    this.channelId = channelId;
  }

  public String getId() {
    return id;
  }

  public void launch(ServiceCallback<? super Boolean> callback) {
    StandInTv tv = service.tv();
    tv.receive("Application.launch " + id + " channel " + channelId);
    tv.launchedApp = id;
    if (callback != null) {
      callback.onSuccess(true);
    }
  }
}
