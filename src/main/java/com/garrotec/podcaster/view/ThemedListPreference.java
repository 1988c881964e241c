package com.garrotec.podcaster.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.garrotec.podcaster.ThemeUtils;

/**
 * A ListPreference whose summary shows the selected entry in the theme's accent color.
 */
public class ThemedListPreference extends ListPreference {
    public ThemedListPreference(Context context) {
        super(context);
    }

    public ThemedListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ThemedListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ThemedListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Replaces the summary text with the summary string, passing the selected entry and the accent
     * color to ThemeUtils.createColoredSpannable.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        TextView summary = view.findViewById(android.R.id.summary);

        // getEntry() returns null when no value is selected, and the summary is then left as bound
        // above; a null summary throws.
        if(summary != null && getEntry() != null) {
            String selectedValue = getEntry().toString();
            Spannable str = ThemeUtils.createColoredSpannable(getSummary().toString(), selectedValue, ThemeUtils.getAccentColor(getContext()));

            summary.setText(str);
        }
    }
}
