/* Stand-in for Connect SDK's DLNAService: not the real library. All behaviour is in DeviceService. */
package com.connectsdk.service;

public class DLNAService extends DeviceService {}
