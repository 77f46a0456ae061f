/* Stand-in for Connect SDK's AppInfo: not the real library. One app installed on a TV. */
package com.connectsdk.core;

import org.json.JSONObject;

public class AppInfo {
  private String id;
  private String name;
  private JSONObject rawData;

  public AppInfo(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /** The app as the TV describes it. */
  public JSONObject getRawData() {
    return rawData;
  }

  public void setRawData(JSONObject rawData) {
    this.rawData = rawData;
  }

  @Override
  public String toString() {
    return "AppInfo(" + id + ", " + name + ")";
  }
}
