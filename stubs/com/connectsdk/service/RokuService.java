/* Stand-in for Connect SDK's RokuService: not the real library. All behaviour is in DeviceService. */
package com.connectsdk.service;

public class RokuService extends DeviceService {}
