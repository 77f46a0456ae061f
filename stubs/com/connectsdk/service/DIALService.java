/* Stand-in for Connect SDK's DIALService: not the real library. All behaviour is in DeviceService. */
package com.connectsdk.service;

public class DIALService extends DeviceService {}
