/*
 * Stand-in for Connect SDK's DiscoveryManager: not the real library. It "discovers" the stand-in
 * TVs (standin.StandInTvs.all()): start() announces to every listener, synchronously and in the
 * order of the settings file, onDeviceAdded with one ConnectableDevice for each TV whose service
 * is the simple name of a registered service class; a service registered while started is
 * announced at once. A TV keeps its ConnectableDevice across
 * start() calls. standin.StandInTvs.takeAway(id) takes a TV away: its device, if connected, is
 * disconnected (onDeviceDisconnected), then listeners get onDeviceRemoved.
 */
package com.connectsdk.discovery;

import android.content.Context;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.provider.CastDiscoveryProvider;
import com.connectsdk.discovery.provider.FireTVDiscoveryProvider;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.CastService;
import com.connectsdk.service.DIALService;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.FireTVService;
import com.connectsdk.service.NetcastTVService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.WebOSTVService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import standin.StandInTv;
import standin.StandInTvs;

public class DiscoveryManager {
  public enum PairingLevel {
    OFF, ON
  }

  private static DiscoveryManager instance;

  private final Map<String, Class<? extends DeviceService>> serviceClasses = new LinkedHashMap<>();
  private final Map<String, Class<? extends DiscoveryProvider>> providerClasses =
      new LinkedHashMap<>();
  private final List<DiscoveryManagerListener> listeners = new ArrayList<>();
  private final Map<String, ConnectableDevice> devices = new LinkedHashMap<>();
  private final Consumer<StandInTv> takeAwayHook = this::takenAway;
  private PairingLevel pairingLevel = PairingLevel.OFF;
  private boolean started;

  private DiscoveryManager() {}

  /** Creates the one manager; later calls keep it. */
  public static synchronized void init(Context context) {
    if (instance == null) {
      instance = new DiscoveryManager();
      StandInTvs.takeAwayHooks.add(instance.takeAwayHook);
    }
  }

  public static synchronized DiscoveryManager getInstance() {
    if (instance == null) {
      // This stub throws IllegalStateException here, where Connect SDK throws an Error.
      throw new IllegalStateException("call DiscoveryManager.init(context) first");
    }
    return instance;
  }

  /** Stops and forgets the manager (its listeners, services and devices). */
  public static synchronized void destroy() {
    if (instance != null) {
      instance.stop();
      StandInTvs.takeAwayHooks.remove(instance.takeAwayHook);
      instance = null;
    }
  }

  public void registerDeviceService(Class<? extends DeviceService> deviceClass,
      Class<? extends DiscoveryProvider> discoveryClass) {
    synchronized (this) {
      serviceClasses.put(deviceClass.getSimpleName(), deviceClass);
      providerClasses.put(deviceClass.getSimpleName(), discoveryClass);
    }
    if (started) {
      announce(deviceClass.getSimpleName());
    }
  }

  public void registerDefaultDeviceTypes() {
    registerDeviceService(RokuService.class, SSDPDiscoveryProvider.class);
    registerDeviceService(CastService.class, CastDiscoveryProvider.class);
    registerDeviceService(FireTVService.class, FireTVDiscoveryProvider.class);
    registerDeviceService(DIALService.class, SSDPDiscoveryProvider.class);
    registerDeviceService(DLNAService.class, SSDPDiscoveryProvider.class);
    registerDeviceService(WebOSTVService.class, SSDPDiscoveryProvider.class);
    registerDeviceService(NetcastTVService.class, SSDPDiscoveryProvider.class);
  }

  public PairingLevel getPairingLevel() {
    return pairingLevel;
  }

  public void setPairingLevel(PairingLevel pairingLevel) {
    this.pairingLevel = pairingLevel;
  }

  public void addListener(DiscoveryManagerListener listener) {
    synchronized (listeners) {
      if (listener != null && !listeners.contains(listener)) {
        listeners.add(listener);
      }
    }
  }

  public void removeListener(DiscoveryManagerListener listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }

  private List<DiscoveryManagerListener> listenersCopy() {
    synchronized (listeners) {
      return new ArrayList<>(listeners);
    }
  }

  public boolean isStarted() {
    return started;
  }

  public void start() {
    started = true;
    announce(null);
  }

  /** Announces the TVs of every registered service, or of that one service only. */
  private void announce(String onlyService) {
    List<ConnectableDevice> found = new ArrayList<>();
    synchronized (this) {
      for (StandInTv tv : new ArrayList<>(StandInTvs.all())) {
        Class<? extends DeviceService> serviceClass = serviceClasses.get(tv.service);
        if (serviceClass == null || (onlyService != null && !onlyService.equals(tv.service))) {
          continue;
        }
        ConnectableDevice device = devices.get(tv.id);
        if (device == null) {
          DeviceService service = DeviceService.forStandInTv(serviceClass, tv);
          device = new ConnectableDevice(service.getServiceDescription());
          device.addService(service);
          devices.put(tv.id, device);
        }
        found.add(device);
      }
    }
    for (ConnectableDevice device : found) {
      for (DiscoveryManagerListener l : listenersCopy()) {
        l.onDeviceAdded(this, device);
      }
    }
  }

  /**
   * This stub only clears the started flag. Connect SDK's stop also stops each discovery
   * provider's scan.
   */
  public void stop() {
    started = false;
  }

  private void takenAway(StandInTv tv) {
    ConnectableDevice device;
    synchronized (this) {
      device = devices.remove(tv.id);
    }
    if (device == null) {
      return;
    }
    if (device.isConnected()) {
      device.disconnect();
    }
    for (DiscoveryManagerListener l : listenersCopy()) {
      l.onDeviceRemoved(this, device);
    }
  }
}
