/*
 * Builds a Google Mobile Ads AdRequest from a non-personalized flag and a keyword list, with no
 * state kept between calls.
 */
package co.garrebex.mladskit

import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest

class RequestFactory {
  companion object {
    fun createAdRequest(nonPersonalizedAds: Boolean, keywords: List<String>): AdRequest {
      val builder = AdRequest.Builder()
      if (nonPersonalizedAds) {
        // "npa" = "1" asks AdMob for non-personalized ads
        val extra = Bundle()
        extra.putString("npa", "1")
        builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extra)
      }

      // Keywords are added in list order, and an empty list adds none.
      keywords.forEach {
        builder.addKeyword(it)
      }
      return builder.build()
    }
  }
}
