/*
 * A clickable button built from an inflated logo image and text label, styled from LogoButton XML
 * attributes. Logo alignment pins the image to the parent's left or right edge. Text alignment
 * sets the label's gravity, and when the text and logo share a side it places the label beside the
 * logo with a small margin. setTextAlign reads mLogoAlign, so logo alignment has to be applied
 * before text alignment; initLogoButton follows that order.
 */
package com.garrotec.podcaster.lib.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotec.podcaster.lib.Utils;
import com.garrotec.tomleykis.R;

public class LogoButton extends RelativeLayout {

    public static final String TAG = "LogoButton";
    /**
     * These values are compared against the integers read from the logoButtonLogoAlign and
     * logoButtonTextAlign attributes.
     */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 1;
    public static final int ALIGN_CENTER = 2;

    private Context mContext;
    private TextView mButtonTextView;
    private ImageView mLogoImageView;

    /**
     * Defaults used when the attributes are absent. With null attrs the setters never run, and the
     * inflated layout's own params stay in place.
     */
    private int mLogoAlign = ALIGN_LEFT;
    private int mTextAlign = ALIGN_CENTER;

    public LogoButton(Context context) {
        super(context);
        initLogoButton(context, null);
    }

    public LogoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLogoButton(context, attrs);
    }

    public LogoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLogoButton(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LogoButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLogoButton(context, attrs);
    }

    private void initLogoButton(Context context, AttributeSet attrs) {
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.logo_button, this);

        mLogoImageView = findViewById(R.id.logoImage);
        mButtonTextView = findViewById(R.id.buttonText);

        // Only reached with XML attributes; a view created in code skips setClickable(true) and
        // all attribute styling.
        if (attrs != null) {
            TypedArray a = mContext.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.LogoButton, 0, 0);
            // try/finally makes sure the TypedArray is recycled even if a setter throws.
            try {
                setClickable(true);
                boolean showLogo = a.getBoolean(R.styleable.LogoButton_logoButtonShowLogo, true);
                mLogoImageView.setVisibility(showLogo ? View.VISIBLE : View.GONE);

                // Applied before the text alignment because setTextAlign compares against the
                // stored logo alignment.
                mLogoAlign = a.getInteger(R.styleable.LogoButton_logoButtonLogoAlign, ALIGN_LEFT);
                setLogoAlign(mLogoAlign);

                Drawable d = a.getDrawable(R.styleable.LogoButton_logoButtonLogoSrc);
                mLogoImageView.setImageDrawable(d);

                String text = a.getString(R.styleable.LogoButton_logoButtonText);
                mButtonTextView.setText(text);

                mTextAlign = a.getInteger(R.styleable.LogoButton_logoButtonTextAlign, ALIGN_CENTER);
                setTextAlign(mTextAlign);

                // With no color attribute the text is opaque white.
                int textColor = a.getColor(R.styleable.LogoButton_logoButtonTextColor, 0xFFFFFFFF);
                mButtonTextView.setTextColor(textColor);

                // Read as a plain integer, where 0 or less keeps the layout's size; setTextSize
                // treats the number as scaled sp units.
                int textSize = a.getInteger(R.styleable.LogoButton_logoButtonTextSize, 0);
                if (textSize > 0) {
                    mButtonTextView.setTextSize(textSize);
                }
            } finally {
                a.recycle();
            }
        }
    }

    private LayoutParams newLayoutParams(int width, int height) {
        return new LayoutParams(width, height);
    }

    public void setLogoAlign(int logoAlign) {
        mLogoAlign = logoAlign;
        if (mLogoImageView != null) {
            // New params replace the logo's existing ones, so any rules or margins from the XML
            // layout are dropped. ALIGN_CENTER or an unknown value adds no rule, which leaves the
            // logo at RelativeLayout's default position.
            LayoutParams params = newLayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            if (logoAlign == ALIGN_LEFT) {
                params.addRule(ALIGN_PARENT_LEFT);
            } else if (logoAlign == ALIGN_RIGHT) {
                params.addRule(ALIGN_PARENT_RIGHT);
            }
            mLogoImageView.setLayoutParams(params);
        }
    }

    public void setLogoResourceId(int resId) {
        if (mLogoImageView != null) {
            mLogoImageView.setImageResource(resId);
        }
    }

    public void setText(String text) {
        if (mButtonTextView != null) {
            mButtonTextView.setText(text);
        }
    }

    /**
     * Stores textAlign and compares it with the stored logo alignment.
     */
    public void setTextAlign(int textAlign) {
        mTextAlign = textAlign;
        // Both children are needed because the label's rules refer to the logo's id.
        if (mButtonTextView != null && mLogoImageView != null) {
            if (textAlign == ALIGN_LEFT) {
                mButtonTextView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            } else if (textAlign == ALIGN_RIGHT) {
                mButtonTextView.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
            } else if (textAlign == ALIGN_CENTER) {
                mButtonTextView.setGravity(Gravity.CENTER);
            }

            // When the sides differ, the label fills the parent and only its gravity moves the
            // text.
            LayoutParams params = newLayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Example: logo ALIGN_LEFT and text ALIGN_LEFT places the label RIGHT_OF the logo with
            // a left margin, so the text starts just after the image. For ALIGN_RIGHT it mirrors
            // to LEFT_OF with a right margin.
            if (mLogoAlign == mTextAlign) {
                if (mTextAlign == ALIGN_RIGHT) {
                    params.addRule(LEFT_OF, mLogoImageView.getId());
                    // The margin comes from Utils.getPixelsForDensity(mContext, 5), truncated to
                    // an int.
                    params.rightMargin = (int) Utils.getPixelsForDensity(mContext, 5);
                } else if (mTextAlign == ALIGN_LEFT) {
                    params.addRule(RIGHT_OF, mLogoImageView.getId());
                    params.leftMargin = (int) Utils.getPixelsForDensity(mContext, 5);
                }
            }
            mButtonTextView.setLayoutParams(params);
        }
    }

}
