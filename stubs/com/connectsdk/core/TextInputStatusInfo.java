/* Stand-in for Connect SDK's TextInputStatusInfo: not the real library. The TV's text field. */
package com.connectsdk.core;

public class TextInputStatusInfo {
  private final boolean focused;
  private final String text;

  public TextInputStatusInfo(boolean focused, String text) {
    this.focused = focused;
    this.text = text;
  }

  public boolean isFocused() {
    return focused;
  }

  /** What has been typed so far. */
  public String getText() {
    return text;
  }

  @Override
  public String toString() {
    return "TextInputStatusInfo(focused=" + focused + ", text=" + text + ")";
  }
}
