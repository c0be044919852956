// Stand-in for an ad service: it shows nothing; a shown interstitial closes at once.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

object MobileAds {
    fun initialize(context: Context, listener: () -> Unit) = listener()
}

class AdRequest {
    class Builder { fun build() = AdRequest() }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {}
}

abstract class AdListener {
    open fun onAdClosed() {}
}

class InterstitialAd(context: Context) {
    var adUnitId = ""
    var adListener: AdListener? = null
    private var loaded = false

    /**
     * Unlike the real interstitial, which loads asynchronously, this one counts as loaded at once.
     */
    fun loadAd(request: AdRequest) { loaded = true }
    fun isLoaded() = loaded

    fun show() {
        loaded = false
        adListener?.onAdClosed()
    }
}
