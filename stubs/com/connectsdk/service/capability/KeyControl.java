/* Stand-in for Connect SDK's KeyControl: not the real library. Remote-control keys. */
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

/**
 * Connect SDK's KeyControl also declares getKeyControl and a priority-level getter, both absent
 * here.
 */
public interface KeyControl extends CapabilityMethods {
  String Up = "KeyControl.Up";
  String Down = "KeyControl.Down";
  String Left = "KeyControl.Left";
  String Right = "KeyControl.Right";
  String OK = "KeyControl.OK";
  String Back = "KeyControl.Back";
  String Home = "KeyControl.Home";
  String Send_Key = "KeyControl.Send.Key";

  enum KeyCode {
    NUM_0, NUM_1, NUM_2, NUM_3, NUM_4, NUM_5, NUM_6, NUM_7, NUM_8, NUM_9,
    ENTER, MENU, RED, GREEN, YELLOW, BLUE
  }

  void up(ResponseListener<Object> listener);

  void down(ResponseListener<Object> listener);

  void left(ResponseListener<Object> listener);

  void right(ResponseListener<Object> listener);

  void ok(ResponseListener<Object> listener);

  void back(ResponseListener<Object> listener);

  void home(ResponseListener<Object> listener);

  void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener);
}
