/*
 * Stand-in for the MoPub banner (an ad service, not rebuilt here): no ad is ever served, so
 * loadAd() reports no fill and the app shows its own placeholder. Only the members the app calls.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
