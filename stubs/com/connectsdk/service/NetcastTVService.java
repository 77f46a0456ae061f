/* Stand-in for Connect SDK's NetcastTVService: not the real library. All behaviour is in DeviceService. */
package com.connectsdk.service;

public class NetcastTVService extends DeviceService {}
