/* Stand-in for Connect SDK's WebOSTVService: not the real library. All behaviour is in DeviceService. */
package com.connectsdk.service;

public class WebOSTVService extends DeviceService {}
