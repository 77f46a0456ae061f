/*
 * Stand-in for Samsung's multiscreen SDK VideoPlayer: not the real library. It plays on the
 * stand-in TV of its Service: prepare (or playContent) plays a URI there, and play, pause, stop,
 * seek, forward and rewind act on the TV's play state. The listener hears onPlayerInitialized and
 * onStreamingStarted(duration) when content starts, onPlay, onPause, onStop, onForward, onRewind
 * as the player is driven, and, from a timer thread, onCurrentPlayTime(position) every second
 * while the TV plays, then onStreamCompleted when the end is reached. Times are milliseconds.
 */
package com.samsung.multiscreen;

import android.net.Uri;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import standin.StandInTv;

public class VideoPlayer {
  /** Player events; the ones with a default body may be left out. */
  public interface OnVideoPlayerListener {
    void onPlayerInitialized();

    void onStreamingStarted(int duration);

    void onCurrentPlayTime(int progress);

    void onPlay();

    void onPause();

    default void onStop() {}

    default void onStreamCompleted() {}

    default void onForward() {}

    default void onRewind() {}

    default void onError(ServiceError error) {}
  }

  private static final long STEP_MS = 10_000;
  private static final long TICK_MS = 1_000;

  private final Service service;
  private final String name;
  private volatile OnVideoPlayerListener listener;
  private volatile boolean active;
  private String contentUrl;
  private Timer timer;

  VideoPlayer(Service service, String name) {
    this.service = service;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** True from content played until close(). */
  public boolean isActive() {
    return active;
  }

  public void setVideoPlayerListener(OnVideoPlayerListener listener) {
    this.listener = listener;
  }

  /** Loads uri on the TV and starts playing it. */
  public void prepare(Uri uri, ServiceCallback<Boolean> callback) {
    playContent(uri, callback);
  }

  public void playContent(Uri uri, ServiceCallback<Boolean> callback) {
    if (uri == null) {
      ServiceError error = new ServiceError("no content to play");
      if (callback != null) {
        callback.onError(error);
      }
      OnVideoPlayerListener l = listener;
      if (l != null) {
        l.onError(error);
      }
      return;
    }
    StandInTv tv = service.tv();
    tv.receive("VideoPlayer.playContent " + uri);
    synchronized (this) {
      contentUrl = uri.toString();
      tv.play(contentUrl);
      active = true;
    }
    // The callback and listener are called on the caller's thread before playContent returns; the
    // real player hears back from the TV asynchronously.
    if (callback != null) {
      callback.onSuccess(true);
    }
    OnVideoPlayerListener l = listener;
    if (l != null) {
      l.onPlayerInitialized();
      l.onStreamingStarted((int) tv.durationMs());
    }
    startTicking();
  }

  public void play() {
    StandInTv tv = service.tv();
    tv.receive("VideoPlayer.play");
    tv.setPlayState("Playing");
    OnVideoPlayerListener l = listener;
    if (l != null) {
      l.onPlay();
    }
    startTicking();
  }

  public void resume() {
    play();
  }

  public void pause() {
    StandInTv tv = service.tv();
    tv.receive("VideoPlayer.pause");
    tv.setPlayState("Paused");
    OnVideoPlayerListener l = listener;
    if (l != null) {
      l.onPause();
    }
  }

  public void stop() {
    StandInTv tv = service.tv();
    tv.receive("VideoPlayer.stop");
    tv.setPlayState("Idle");
    stopTicking();
    OnVideoPlayerListener l = listener;
    if (l != null) {
      l.onStop();
    }
  }

  public void seek(int time, TimeUnit unit) {
    long ms = unit.toMillis(time);
    StandInTv tv = service.tv();
    tv.receive("VideoPlayer.seek " + ms);
    tv.seek(ms);
    OnVideoPlayerListener l = listener;
    if (l != null) {
      l.onCurrentPlayTime((int) tv.positionMs());
    }
  }

  public void forward() {
    StandInTv tv = service.tv();
    tv.receive("VideoPlayer.forward");
    tv.seek(tv.positionMs() + STEP_MS);
    OnVideoPlayerListener l = listener;
    if (l != null) {
      l.onForward();
    }
  }

  public void rewind() {
    StandInTv tv = service.tv();
    tv.receive("VideoPlayer.rewind");
    tv.seek(tv.positionMs() - STEP_MS);
    OnVideoPlayerListener l = listener;
    if (l != null) {
      l.onRewind();
    }
  }

  /** Closes the player on the TV, which stops what it plays. */
  public void close() {
    StandInTv tv = service.tv();
    tv.receive("VideoPlayer.close");
    stopTicking();
    synchronized (this) {
      if (active && contentUrl != null && contentUrl.equals(tv.mediaUrl)) {
        tv.setPlayState("Idle");
      }
      active = false;
    }
  }

  private synchronized void startTicking() {
    stopTicking();
    timer = new Timer("VideoPlayer-" + name, true);
    // Play times here come from this local daemon timer, which reads the TV's position each
    // second, not from messages the TV sends.
    timer.schedule(
        new TimerTask() {
          @Override
          public void run() {
            tick();
          }
        },
        TICK_MS,
        TICK_MS);
  }

  private synchronized void stopTicking() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  private void tick() {
    StandInTv tv = service.tv();
    synchronized (this) {
      if (!active || contentUrl == null || !contentUrl.equals(tv.mediaUrl)) {
        stopTicking();
        return;
      }
    }
    if (!"Playing".equals(tv.playState)) {
      return;
    }
    long position = tv.positionMs();
    OnVideoPlayerListener l = listener;
    if (l != null) {
      l.onCurrentPlayTime((int) position);
    }
    if (position >= tv.durationMs()) {
      tv.setPlayState("Finished");
      stopTicking();
      if (l != null) {
        l.onStreamCompleted();
      }
    }
  }
}
