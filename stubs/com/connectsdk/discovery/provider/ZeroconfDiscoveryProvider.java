/* Stand-in for Connect SDK's ZeroconfDiscoveryProvider: not the real library. A name only. */
package com.connectsdk.discovery.provider;

import com.connectsdk.discovery.DiscoveryProvider;

public class ZeroconfDiscoveryProvider implements DiscoveryProvider {}
