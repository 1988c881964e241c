/*
 * Stand-in for the MoPub banner (an ad service, not rebuilt here): no ad is ever served, so
 * loadAd() reports no fill and the app shows its own placeholder. Only the members the app calls.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);
        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
        void onBannerClicked(MoPubView banner);
        void onBannerExpanded(MoPubView banner);
        void onBannerCollapsed(MoPubView banner);
    }

    private BannerAdListener listener;

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAutorefreshEnabled(boolean enabled) {
    }

    /**
     * Fails before loadAd() returns, whereas real MoPub reports the result asynchronously.
     */
    public void loadAd() {
        if (listener != null) {
            listener.onBannerFailed(this, MoPubErrorCode.NO_FILL);
        }
    }

    public void destroy() {
        listener = null;
    }
}
