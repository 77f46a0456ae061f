/*
 * Stand-in for Samsung's multiscreen SDK Service: not the real library. A Samsung TV, here one of
 * the stand-in TVs (standin.StandInTvs) whose manufacturer contains "Samsung". Search finds those
 * whose Connect SDK service is DLNAService; create finds the one at an address.
 */
package com.samsung.multiscreen;

import android.content.Context;
import android.net.Uri;

import java.util.Locale;

import standin.StandInTv;
import standin.StandInTvs;

public class Service {
  private final StandInTv tv;
  private final Uri uri;

  Service(StandInTv tv, Uri uri) {
    this.tv = tv;
    this.uri = uri;
  }

  /** A new search for Samsung TVs; it finds nothing until started. */
  public static Search search(Context context) {
    return new Search();
  }

  /** Answers with the Samsung TV at uri's host, or a ServiceError when there is none. */
  public static void create(Uri uri, ServiceCallback<Service> callback) {
    String host = uri == null ? null : uri.getHost();
    for (StandInTv tv : StandInTvs.all()) {
      // Only the host is matched here, with the port and path ignored and nothing fetched; the
      // real create asks the TV at uri for its details.
      if (isSamsung(tv) && tv.address.equals(host)) {
        tv.receive("Service.create " + uri);
        callback.onSuccess(new Service(tv, uri));
        return;
      }
    }
    callback.onError(new ServiceError("no Samsung TV at " + host));
  }

  static boolean isSamsung(StandInTv tv) {
    return tv.manufacturer.toLowerCase(Locale.ROOT).contains("samsung");
  }

  static Uri uriOf(StandInTv tv) {
    return Uri.parse("http://" + tv.address + ":8001/api/v2/");
  }

  StandInTv tv() {
    return tv;
  }

  public String getId() {
    return tv.id;
  }

  public String getName() {
    return tv.name;
  }

  public Uri getUri() {
    return uri;
  }

  public VideoPlayer createVideoPlayer(String name) {
    return new VideoPlayer(this, name);
  }

  public Application createApplication(String id, String channelId) {
    return new Application(this, id, channelId);
  }

  @Override
  public String toString() {
    return "Service{id=" + tv.id + ", name=" + tv.name + ", uri=" + uri + "}";
  }
}
