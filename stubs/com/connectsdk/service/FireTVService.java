/* Stand-in for Connect SDK's FireTVService: not the real library. All behaviour is in DeviceService. */
package com.connectsdk.service;

public class FireTVService extends DeviceService {}
