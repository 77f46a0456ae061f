/*
 * Stand-in for Samsung's multiscreen SDK Search: not the real library. start() looks through the
 * stand-in TVs for Samsung TVs served as DLNAService: each new one is reported as found, and each
 * one found before that is gone now is reported as lost. stop() ends the search.
 */
package com.samsung.multiscreen;

import java.util.ArrayList;
import java.util.List;

import standin.StandInTv;
import standin.StandInTvs;

public class Search {
  public interface OnServiceFoundListener {
    void onFound(Service service);
  }

  public interface OnServiceLostListener {
    void onLost(Service service);
  }

  private final List<Service> services = new ArrayList<>();
  private volatile boolean searching;
  private volatile OnServiceFoundListener foundListener;
  private volatile OnServiceLostListener lostListener;

  Search() {}

  public void setOnServiceFoundListener(OnServiceFoundListener listener) {
    foundListener = listener;
  }

  public void setOnServiceLostListener(OnServiceLostListener listener) {
    lostListener = listener;
  }

  public boolean isSearching() {
    return searching;
  }

  public synchronized List<Service> getServices() {
    return new ArrayList<>(services);
  }

  /**
   * Scans once on the caller's thread and calls the listeners before returning, whereas the real
   * search keeps discovering TVs on the network in the background.
   */
  public boolean start() {
    searching = true;
    List<Service> found = new ArrayList<>();
    List<Service> lost = new ArrayList<>();
    synchronized (this) {
      List<StandInTv> now = new ArrayList<>();
      for (StandInTv tv : StandInTvs.all()) {
        if ("DLNAService".equals(tv.service) && Service.isSamsung(tv)) {
          now.add(tv);
        }
      }
      for (Service service : new ArrayList<>(services)) {
        if (!containsId(now, service.getId())) {
          services.remove(service);
          lost.add(service);
        }
      }
      for (StandInTv tv : now) {
        boolean known = false;
        for (Service service : services) {
          known |= service.getId().equals(tv.id);
        }
        if (!known) {
          Service service = new Service(tv, Service.uriOf(tv));
          services.add(service);
          found.add(service);
        }
      }
    }
    OnServiceLostListener onLost = lostListener;
    OnServiceFoundListener onFound = foundListener;
    for (Service service : lost) {
      if (onLost != null) {
        onLost.onLost(service);
      }
    }
    for (Service service : found) {
      if (onFound != null) {
        onFound.onFound(service);
      }
    }
    return true;
  }

  /** Ends the search; answers false when it was not searching. */
  public boolean stop() {
    // Here stop only clears the flag, since no search runs in the background.
    boolean was = searching;
    searching = false;
    return was;
  }

  private static boolean containsId(List<StandInTv> tvs, String id) {
    for (StandInTv tv : tvs) {
      if (tv.id.equals(id)) {
        return true;
      }
    }
    return false;
  }
}
