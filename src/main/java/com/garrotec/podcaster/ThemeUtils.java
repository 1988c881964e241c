/*
 * Static helpers that choose theme-dependent resources and apply colors to views. Each
 * theme-dependent choice goes through isNightMode, and because it returns true, the dark branches
 * are the ones taken. Badge backgrounds are tinted with Podcaster's theme color, which ties view
 * styling to the config file.
 */
package com.garrotec.podcaster;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.view.LoadingView;
import com.garrotec.podcaster.view.ProgressView;
import com.garrotec.tomleykis.R;

public class ThemeUtils {

    // the dark theme is always used
    public static boolean isNightMode(Context context) {
        return true;
    }

    /**
     * With isNightMode returning true, this always gives the dark no-action-bar style.
     */
    public static int getAppThemeStyle(Context context) {
        if (ThemeUtils.isNightMode(context)) {
            return R.style.AppTheme_Dark_NoActionBar;
        } else {
            return R.style.AppTheme_NoActionBar;
        }
    }

    /**
     * Picks the floating-button or plain badge shape, each in a dark or light variant.
     */
    public static int getBadgeResId(Context context, boolean isFab) {
        final boolean nightMode = isNightMode(context);
        if (isFab) {
            return nightMode ? R.drawable.badge_circle_dark_fab
                    : R.drawable.badge_circle_fab;
        } else {
            return nightMode ? R.drawable.badge_circle_dark : R.drawable.badge_circle;
        }
    }

    public static int getCompatColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static int getAccentColor(Context context) {

        int accentColorId;
        if (isNightMode(context)) {
            accentColorId = R.color.nightColorAccent;
        } else {
            accentColorId = R.color.lightColorAccent;
        }
        return ContextCompat.getColor(context, accentColorId);
    }

    public static ColorStateList getColorStateList(Context context, int colorId) {
        return ContextCompat.getColorStateList(context, colorId);
    }

    public static int getAccentBadgeResId(Context context) {
        int drawableId;
        if (ThemeUtils.isNightMode(context)) {
            drawableId = R.drawable.badge_circle_accent_dark;
        } else {
            drawableId = R.drawable.badge_circle_accent;
        }
        return drawableId;
    }

    public static Drawable getCompatDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    /**
     * Reads a single color attribute and returns 0 when it has no color; the TypedArray is
     * recycled after the read, as the platform requires.
     */
    public static int resolveAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        TypedArray arr = context.obtainStyledAttributes(value.data, new int[]{attr});
        int resColor = arr.getColor(0, 0);
        arr.recycle();
        return resColor;
    }

    /**
     * SRC_ATOP keeps the badge's shape and paints its opaque pixels in the config's theme color.
     */
    public static Drawable getBadgeDrawable(Context context, boolean isFab) {
        final Drawable badgeDrawable = getCompatDrawable(context, getBadgeResId(context, isFab));
        final int podcastColor = Podcaster.getInstance(context).getThemeColor();
        badgeDrawable.setColorFilter(podcastColor, PorterDuff.Mode.SRC_ATOP);
        return badgeDrawable;
    }

    /**
     * Colors only the first occurrence of text: for "ab" in "xabab", the span covers 1 to 3. A
     * null spannable or an empty text returns null, and text that is not found returns the
     * spannable unchanged. Exceptions are logged, and the spannable is returned as it is.
     */
    public static Spannable setSubstringColor(Spannable spannable, String text, int color) {

        if (spannable != null && text != null && text.length() != 0) {
            try {
                final int start = spannable.toString().indexOf(text);
                if (text.length() > 0 && start >= 0) {

                    int end = start + text.length();
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
                    spannable.setSpan(colorSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }

            } catch (Exception ex) {
                Log.e("ThemeUtils", "Failed to set substring text color: " + ex.getMessage());
            }
        } else {
            spannable = null;
        }
        return spannable;
    }

    public static Spannable createColoredSpannable(String fullText, String coloredText, int color) {
        // The full text is wrapped in a new SpannableString, so the caller's string is not
        // altered.
        Spannable spannable = new SpannableString(fullText);
        return setSubstringColor(spannable, coloredText, color);
    }

    /**
     * The background is tinted with the accent color and the ripple uses the primary dark color of
     * the chosen theme.
     */
    public static void applyFabTheme(FloatingActionButton fab) {

        if (fab != null) {

            int backgroundColor;
            int rippleColor;
            Context context = fab.getContext();

            if (ThemeUtils.isNightMode(context)) {
                backgroundColor = ThemeUtils.getCompatColor(context, R.color.nightColorAccent);
                rippleColor = ThemeUtils.getCompatColor(context, R.color.nightColorPrimaryDark);
            } else {
                backgroundColor = ThemeUtils.getCompatColor(context, R.color.lightColorAccent);
                rippleColor = ThemeUtils.getCompatColor(context, R.color.lightColorPrimaryDark);
            }

            ColorStateList backgroundTintList = ColorStateList.valueOf(backgroundColor);
            fab.setBackgroundTintList(backgroundTintList);
            fab.setRippleColor(rippleColor);
        }
    }

    public static void applySwipeTheme(SwipeRefreshLayout swipeLayout) {

        if (swipeLayout != null) {
            // The spinner arrows are all white on a background of the theme's colorPrimaryDark
            // attribute.
            final int primaryColor = resolveAttrColor(swipeLayout.getContext(), R.attr.colorPrimaryDark);
            swipeLayout.setColorSchemeColors(Color.WHITE, Color.WHITE, Color.WHITE);
            swipeLayout.setProgressBackgroundColorSchemeColor(primaryColor);
        }
    }

    public static void applyProgressTheme(ProgressBar progressBar) {
        // Uses the plain, non-floating badge.
        applyProgressTheme(progressBar, false);
    }

    public static void applyProgressTheme(ProgressBar progressBar, boolean isFab) {

        if (progressBar != null) {
            Drawable drawable = ThemeUtils.getBadgeDrawable(progressBar.getContext(), isFab);
            // The tinted badge replaces the progress bar's background.
            progressBar.setBackground(drawable);
        }
    }

    public static void applyTextViewTheme(TextView textView) {

        if (textView != null) {
            // Gives the text view the same plain tinted badge as a progress bar.
            Drawable drawable = ThemeUtils.getBadgeDrawable(textView.getContext(), false);
            textView.setBackground(drawable);
        }
    }

    public static void applyLoadingTheme(LoadingView loadingView) {

        if (loadingView != null) {
            // If the loadingProgress child is missing, applyProgressTheme receives null and does
            // nothing.
            ProgressBar progress = loadingView.findViewById(R.id.loadingProgress);
            applyProgressTheme(progress);
        }
    }

    public static void applyProgressViewTheme(ProgressView view, boolean secondary) {

        if (view != null) {

            // The four colors are passed to setColors in this order.
            int colorOne, colorTwo, colorThree, colorFour;
            Context context = view.getContext();
            boolean nightMode = isNightMode(context);

            if (secondary) {

                // In secondary mode the first color is light gray, and the fourth repeats the
                // third.
                colorOne = Color.LTGRAY;
                colorTwo = nightMode ? Color.WHITE : Color.BLACK;
                colorThree = nightMode ? getCompatColor(context, R.color.nightColorPrimaryDark) : Color.WHITE;
                colorFour = colorThree;

            } else {

                colorOne = nightMode ? getCompatColor(context, R.color.nightColorPrimaryDark) : Color.WHITE;
                colorTwo = nightMode ? Color.WHITE : Color.BLACK;
                colorThree = getCompatColor(context, R.color.lightColorPrimary);
                // In primary mode the fourth color is a fixed opaque value that does not depend on
                // the theme.
                colorFour = Color.argb(255, 115, 255, 255);
            }
            view.setColors(colorOne, colorTwo, colorThree, colorFour);
        }
    }
}
