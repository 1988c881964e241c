/*
 * A loading overlay that inflates a label and a progress indicator into itself. show and hide
 * switch the whole view, while startAnimating and stopAnimating switch only the indicator. Every
 * constructor runs initLoadingView, and each setter checks its child for null, so a layout missing
 * either id does not crash.
 */
package com.garrotec.podcaster.lib.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotec.tomleykis.R;

public class LoadingView extends RelativeLayout {

    public static final String TAG = "LoadingView";
    
    private Context mContext;
    private ProgressBar mLoadingIndicator;
    private TextView mLoadingTextView;

    public LoadingView(Context context) {
        super(context);
        initLoadingView(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLoadingView(context, attrs);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLoadingView(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLoadingView(context, attrs);
    }

    private void initLoadingView(Context context, AttributeSet attrs) {
        mContext = context;
        // Inflated with this as the root, so the layout's children attach directly under this
        // RelativeLayout.
        LayoutInflater.from(mContext).inflate(R.layout.loading_view, this);
        // findViewById returns null if the layout lacks the id; the methods below check for that.
        mLoadingTextView = findViewById(R.id.loadingLabel);
        mLoadingIndicator = findViewById(R.id.loadingProgress);
    }

    public void hide() {
        // GONE also frees the view's space in its parent, unlike INVISIBLE.
        setVisibility(View.GONE);
    }

    public void setText(String text) {
        if (mLoadingTextView != null) {
            mLoadingTextView.setText(text);
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * Animating here only means making the indicator visible; the indicator is not otherwise
     * started or stopped.
     */
    public void startAnimating() {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }
    }

    public void stopAnimating() {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.GONE);
        }
    }

}
