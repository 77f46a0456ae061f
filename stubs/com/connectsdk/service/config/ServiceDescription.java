/* Stand-in for Connect SDK's ServiceDescription: not the real library. Where a service answers. */
package com.connectsdk.service.config;

import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInTv;

public class ServiceDescription {
  private String uuid;
  private String ipAddress;
  private int port;
  private String serviceID;
  private String friendlyName;
  private String manufacturer;
  private String modelName;
  private String modelNumber;

  public ServiceDescription() {}

  /** The description of a stand-in TV: its id is the uuid. */
  public static ServiceDescription of(StandInTv tv) {
    ServiceDescription d = new ServiceDescription();
    d.uuid = tv.id;
    d.ipAddress = tv.address;
    d.port = tv.port;
    d.serviceID = tv.serviceId;
    d.friendlyName = tv.name;
    d.manufacturer = tv.manufacturer;
    d.modelName = tv.modelName;
    d.modelNumber = tv.modelNumber;
    return d;
  }

  public static ServiceDescription fromJSONObject(JSONObject json) {
    ServiceDescription d = new ServiceDescription();
    if (json != null) {
      d.uuid = json.optString("uuid", null);
      d.ipAddress = json.optString("ipAddress", null);
      d.port = json.optInt("port", -1);
      d.serviceID = json.optString("serviceId", null);
      d.friendlyName = json.optString("friendlyName", null);
      d.manufacturer = json.optString("manufacturer", null);
      d.modelName = json.optString("modelName", null);
      d.modelNumber = json.optString("modelNumber", null);
    }
    return d;
  }

  public JSONObject toJSONObject() {
    JSONObject o = new JSONObject();
    try {
      o.put("uuid", uuid);
      o.put("ipAddress", ipAddress);
      o.put("port", port);
      o.put("serviceId", serviceID);
      o.put("friendlyName", friendlyName);
      o.put("manufacturer", manufacturer);
      o.put("modelName", modelName);
      o.put("modelNumber", modelNumber);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return o;
  }

  public String getUUID() {
    return uuid;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public int getPort() {
    return port;
  }

  public String getServiceID() {
    return serviceID;
  }

  public String getFriendlyName() {
    return friendlyName;
  }

  public String getManufacturer() {
    return manufacturer;
  }

  public String getModelName() {
    return modelName;
  }

  public String getModelNumber() {
    return modelNumber;
  }

  @Override
  public String toString() {
    return "ServiceDescription(" + serviceID + " " + ipAddress + ":" + port + ")";
  }
}
