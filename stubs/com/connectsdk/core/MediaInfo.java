/* Stand-in for Connect SDK's MediaInfo: not the real library. What a MediaPlayer is asked to play. */
package com.connectsdk.core;

import com.connectsdk.service.capability.MediaControl;

public class MediaInfo {
  private final String url;
  private final String mimeType;
  private final String title;
  private final String description;
  private final String icon;
  private final boolean shouldLoop;
  private final boolean live;
  private final MediaControl.PlayStateListener mediaEventListener;

  private MediaInfo(Builder b) {
    url = b.url;
    mimeType = b.mimeType;
    title = b.title;
    description = b.description;
    icon = b.icon;
    shouldLoop = b.shouldLoop;
    live = b.live;
    mediaEventListener = b.mediaEventListener;
  }

  public String getUrl() {
    return url;
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getIcon() {
    return icon;
  }

  public boolean isShouldLoop() {
    return shouldLoop;
  }

  public boolean isLive() {
    return live;
  }

  /** Told of every play-state change of this media. */
  public MediaControl.PlayStateListener getMediaEventListener() {
    return mediaEventListener;
  }

  @Override
  public String toString() {
    return "MediaInfo(" + url + ", " + mimeType + ", " + title + ")";
  }

  public static class Builder {
    private final String url;
    private final String mimeType;
    private String title;
    private String description;
    private String icon;
    private boolean shouldLoop;
    private boolean live;
    private MediaControl.PlayStateListener mediaEventListener;

    public Builder(String url, String mimeType) {
      this.url = url;
      this.mimeType = mimeType;
    }

    public Builder setTitle(String title) {
      this.title = title;
      return this;
    }

    public Builder setDescription(String description) {
      this.description = description;
      return this;
    }

    public Builder setIcon(String icon) {
      this.icon = icon;
      return this;
    }

    public Builder setShouldLoop(boolean shouldLoop) {
      this.shouldLoop = shouldLoop;
      return this;
    }

    public Builder setLive(boolean live) {
      this.live = live;
      return this;
    }

    public Builder setMediaEventListener(MediaControl.PlayStateListener listener) {
      this.mediaEventListener = listener;
      return this;
    }

    public MediaInfo build() {
      return new MediaInfo(this);
    }
  }
}
