/*
 * Wraps a MoPub banner inflated from a shared layout and shows either the banner or a placeholder
 * image in its place. The constructor inflates the layout, finds the container, banner and
 * placeholder, and registers this view as the banner's listener and as the placeholder's click
 * handler. The banner callbacks swap which of the two is visible: a failed load shows the
 * placeholder and a successful load shows the banner. Taps on the placeholder go to the
 * OnAdClickListener, if one is set. loadAd, destroy and the two setters forward to the banner
 * view.
 */
package com.garrotec.podcaster.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrotec.podcaster.lib.Log;
import com.garrotec.tomleykis.R;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

/**
 * Custom MoPub AdView implementation using a standard layout
 */
public class AdBannerView extends RelativeLayout implements View.OnClickListener, MoPubView.BannerAdListener {
    /**
     * Receives taps on the placeholder image; sender is the view that was tapped.
     */
    public interface OnAdClickListener {
        void onAdClick(View sender);
    }

    /**
     * Starts empty; setAdUnitId updates it and copies it to the banner view.
     */
    private String adUnitId = "";
    private boolean autoRefresh = true;
    private RelativeLayout containerLayout;
    private MoPubView adView = null;
    private ImageView placeholder = null;
    /**
     * Stays null until setOnDefaultAdClickListener is called; until then, placeholder taps are
     * ignored.
     */
    private OnAdClickListener defaultAdClickListener;

    public AdBannerView(Context context) {
        super(context);

        initViews(context);
    }

    private void initViews(Context context) {
        // Passing this as the root attaches the inflated views as children, so the findViewById
        // calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.adview_shared, this);

        containerLayout = findViewById(R.id.adRoot);
        adView = findViewById(R.id.adview);
        placeholder = findViewById(R.id.adview_placeholder);

        // These two registrations drive the visibility swap in onBannerFailed and onBannerLoaded
        // and the forwarding in onClick.
        adView.setBannerAdListener(this);
        placeholder.setOnClickListener(this);
    }

    public void loadAd() {
        if(adView != null) {
            adView.loadAd();
        }
    }

    public void destroy() {
        if(adView != null) {
            adView.destroy();
        }
    }

    public RelativeLayout getContainerLayout() {
        return containerLayout;
    }

    // BannerAdListener callbacks
    @Override
    public void onBannerClicked(MoPubView moPubView) {

    }

    @Override
    public void onBannerCollapsed(MoPubView moPubView) {

    }

    @Override
    public void onBannerExpanded(MoPubView moPubView) {

    }

    @Override
    public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
        Log.d("TMADView", "Banner ad failed with error code " + moPubErrorCode);

        // GONE takes the banner out of the layout, so the placeholder gets its space instead of
        // leaving an empty gap.
        if(placeholder != null && adView != null) {
            placeholder.setVisibility(View.VISIBLE);
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBannerLoaded(MoPubView moPubView) {
        Log.d("TMADView", "Banner ad loaded.");

        if(placeholder != null && adView != null) {
            placeholder.setVisibility(View.GONE);
            adView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the placeholder registers this handler, so view is always the placeholder here.
        if(defaultAdClickListener != null) {
            defaultAdClickListener.onAdClick(view);
        }
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;

        if(adView != null) {
            adView.setAdUnitId(this.adUnitId);
        }
    }

    public void setAutoRefresh(boolean value) {
        autoRefresh = value;

        if(adView != null) {
            adView.setAutorefreshEnabled(autoRefresh);
        }
    }

    public void setOnDefaultAdClickListener(OnAdClickListener listener) {
        defaultAdClickListener = listener;
    }
}
