/* Stand-in for Connect SDK's SSDPDiscoveryProvider: not the real library. A name only. */
package com.connectsdk.discovery.provider;

import com.connectsdk.discovery.DiscoveryProvider;

public class SSDPDiscoveryProvider implements DiscoveryProvider {}
