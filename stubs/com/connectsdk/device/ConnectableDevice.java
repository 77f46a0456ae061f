/*
 * Stand-in for Connect SDK's ConnectableDevice: not the real library. A TV found by discovery,
 * with its services (com.connectsdk.service.DeviceService), each bound to a stand-in TV.
 * Listeners are called synchronously, on the calling thread.
 *
 * connect(): the TV's failConnect gives onConnectionFailed; a TV with a PIN that is not paired
 * yet gives onPairingRequired(device, service, PIN_CODE), and then sendPairingKey(key) gives
 * onDeviceReady for the right key, onConnectionFailed for a wrong one (its error renders as
 * "(f) Failed to pair"); otherwise onDeviceReady.
 * A device with no service, or whose TV is gone, gives onConnectionFailed.
 * (No member here is named like an extension of co.garrebex.fluttv.service.DeviceKt.)
 */
package com.connectsdk.device;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInTv;

public class ConnectableDevice {
  private String id = "";
  private String friendlyName;
  private String ipAddress;
  private String manufacturer;
  private String modelName;
  private String modelNumber;
  private final Map<String, DeviceService> services = new LinkedHashMap<>();
  private final List<ConnectableDeviceListener> listeners = new ArrayList<>();
  private DeviceService.PairingType pairingType = DeviceService.PairingType.NONE;
  private boolean connected;
  private DeviceService awaitingPin;

  public ConnectableDevice() {}

  /** A device described as description says (its uuid is the id). */
  public ConnectableDevice(ServiceDescription description) {
    id = description.getUUID();
    friendlyName = description.getFriendlyName();
    ipAddress = description.getIpAddress();
    manufacturer = description.getManufacturer();
    modelName = description.getModelName();
    modelNumber = description.getModelNumber();
  }

  /** Rebuilds a device, services included, from its toJSONObject(). */
  public ConnectableDevice(JSONObject json) {
    id = json.optString("id", "");
    friendlyName = json.optString("friendlyName", null);
    ipAddress = json.optString("ipAddress", null);
    manufacturer = json.optString("manufacturer", null);
    modelName = json.optString("modelName", null);
    modelNumber = json.optString("modelNumber", null);
    JSONObject list = json.optJSONObject("services");
    if (list != null) {
      Iterator<String> keys = list.keys();
      while (keys.hasNext()) {
        DeviceService service = DeviceService.getService(list.optJSONObject(keys.next()));
        if (service != null) {
          addService(service);
        }
      }
    }
  }

  public String getId() {
    return id;
  }

  public String getFriendlyName() {
    return friendlyName;
  }

  public String getIpAddress() {
    return ipAddress;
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

  /** The ids of the services, joined with ", "; null when there is none. */
  public String getServiceId() {
    if (services.isEmpty()) {
      return null;
    }
    return String.join(", ", services.keySet());
  }

  /** The first service's description, or null. */
  public ServiceDescription getServiceDescription() {
    DeviceService service = firstService();
    return service == null ? null : service.getServiceDescription();
  }

  public Collection<DeviceService> getServices() {
    return new ArrayList<>(services.values());
  }

  /** Keyed by the service's id. A null service throws NullPointerException. */
  public void addService(DeviceService service) {
    String key = service.getServiceName();
    services.put(key == null ? service.getClass().getSimpleName() : key, service);
    if (ipAddress == null) {
      ipAddress = service.getServiceDescription().getIpAddress();
    }
  }

  /** A copy: listeners may be removed while the result is iterated. */
  public List<ConnectableDeviceListener> getListeners() {
    synchronized (listeners) {
      return new ArrayList<>(listeners);
    }
  }

  public void addListener(ConnectableDeviceListener listener) {
    synchronized (listeners) {
      if (listener != null && !listeners.contains(listener)) {
        listeners.add(listener);
      }
    }
  }

  public void removeListener(ConnectableDeviceListener listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }

  public boolean isConnected() {
    return connected;
  }

  public DeviceService.PairingType getPairingType() {
    return pairingType;
  }

  public void setPairingType(DeviceService.PairingType pairingType) {
    this.pairingType = pairingType;
  }

  private DeviceService firstService() {
    Iterator<DeviceService> it = services.values().iterator();
    return it.hasNext() ? it.next() : null;
  }

  private void failed(String message) {
    failed(new ServiceCommandError(message));
  }

  private void failed(ServiceCommandError error) {
    connected = false;
    for (ConnectableDeviceListener l : getListeners()) {
      l.onConnectionFailed(this, error);
    }
  }

  private void ready() {
    connected = true;
    for (ConnectableDeviceListener l : getListeners()) {
      l.onDeviceReady(this);
    }
  }

  public void connect() {
    DeviceService service = firstService();
    StandInTv tv = service == null ? null : service.standInTv();
    if (tv == null) {
      failed(service == null ? "device has no service" : "TV not reachable: " + this);
      return;
    }
    tv.receive("connect");
    if (tv.failConnect) {
      failed("connection refused by " + tv.name);
    } else if (tv.pin != null && !tv.paired) {
      awaitingPin = service;
      for (ConnectableDeviceListener l : getListeners()) {
        l.onPairingRequired(this, service, DeviceService.PairingType.PIN_CODE);
      }
    } else {
      ready();
    }
  }

  /** Answers onPairingRequired; ignored when no PIN is awaited. */
  public void sendPairingKey(String key) {
    DeviceService service = awaitingPin;
    if (service == null) {
      return;
    }
    awaitingPin = null;
    StandInTv tv = service.standInTv();
    if (tv == null) {
      failed("TV not reachable: " + this);
      return;
    }
    tv.receive("pairingKey " + key);
    if (tv.pin.equals(key)) {
      tv.paired = true;
      ready();
    } else {
      // A wrong PIN fails as a TV's pairing failure reads: the error renders as "(f) Failed to pair".
      failed(new ServiceCommandError("(f) Failed to pair") {
        @Override
        public String toString() {
          return getMessage();
        }
      });
    }
  }

  /**
   * Only the first service's TV is told of the disconnect; Connect SDK disconnects every service
   * the device holds.
   */
  public void disconnect() {
    DeviceService service = firstService();
    StandInTv tv = service == null ? null : service.standInTv();
    if (tv != null) {
      tv.receive("disconnect");
    }
    connected = false;
    awaitingPin = null;
    for (ConnectableDeviceListener l : getListeners()) {
      l.onDeviceDisconnected(this);
    }
  }

  /** The first service that has this capability, or null. */
  public <T extends CapabilityMethods> T getCapability(Class<T> capability) {
    for (DeviceService service : services.values()) {
      if (capability.isInstance(service)) {
        return capability.cast(service);
      }
    }
    return null;
  }

  public boolean hasCapability(String capability) {
    for (DeviceService service : services.values()) {
      if (service.hasCapability(capability)) {
        return true;
      }
    }
    return false;
  }

  public Launcher getLauncher() {
    return getCapability(Launcher.class);
  }

  /** The device and, under "services", each service's toJSONObject() keyed by service id. */
  public JSONObject toJSONObject() {
    JSONObject o = new JSONObject();
    try {
      o.put("id", id);
      o.put("friendlyName", friendlyName);
      o.put("ipAddress", ipAddress);
      o.put("manufacturer", manufacturer);
      o.put("modelName", modelName);
      o.put("modelNumber", modelNumber);
      JSONObject list = new JSONObject();
      for (Map.Entry<String, DeviceService> e : services.entrySet()) {
        list.put(e.getKey(), e.getValue().toJSONObject());
      }
      o.put("services", list);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return o;
  }

  @Override
  public String toString() {
    return "ConnectableDevice(" + friendlyName + " " + ipAddress + " " + getServiceId() + ")";
  }
}
