/*
 * Stand-in for Connect SDK's DiscoveryProvider: not the real library. Only named when a service is
 * registered; the stand-in DiscoveryManager finds the stand-in TVs itself.
 */
package com.connectsdk.discovery;

/**
 * Empty here, unlike Connect SDK's DiscoveryProvider, which declares start, stop and listener
 * methods.
 */
public interface DiscoveryProvider {}
