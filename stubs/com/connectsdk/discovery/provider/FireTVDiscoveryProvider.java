/* Stand-in for Connect SDK's FireTVDiscoveryProvider: not the real library. A name only. */
package com.connectsdk.discovery.provider;

import com.connectsdk.discovery.DiscoveryProvider;

public class FireTVDiscoveryProvider implements DiscoveryProvider {}
