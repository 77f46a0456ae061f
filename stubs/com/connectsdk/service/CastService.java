/* Stand-in for Connect SDK's CastService: not the real library. All behaviour is in DeviceService. */
package com.connectsdk.service;

public class CastService extends DeviceService {}
