/* Stand-in for Google Mobile Ads' AdMobAdapter: not the real library. Only its class is used, as
 * the key of the AdMob network extras bundle on an AdRequest. */
package com.google.ads.mediation.admob;

/**
 * Empty here, unlike the real adapter, which loads AdMob ads.
 */
public final class AdMobAdapter {
}
