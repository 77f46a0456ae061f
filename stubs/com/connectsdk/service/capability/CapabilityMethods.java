/* Stand-in for Connect SDK's CapabilityMethods: not the real library. What every capability is. */
package com.connectsdk.service.capability;

/**
 * Empty here; Connect SDK's CapabilityMethods holds the CapabilityPriorityLevel enum.
 */
public interface CapabilityMethods {}
