/* Stand-in for Connect SDK's TextInputControl: not the real library. Types text on the TV. */
package com.connectsdk.service.capability;

import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;

public interface TextInputControl extends CapabilityMethods {
  String Send = "TextInputControl.Send";
  String Subscribe = "TextInputControl.Subscribe";

  interface TextInputStatusListener extends ResponseListener<TextInputStatusInfo> {}

  void sendText(String text);

  /** Answers at once with the current status. */
  void subscribeTextInputStatus(TextInputStatusListener listener);
}
