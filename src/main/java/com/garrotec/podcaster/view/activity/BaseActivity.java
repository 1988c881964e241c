package com.garrotec.podcaster.view.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.garrotec.podcaster.ThemeUtils;
import com.garrotec.podcaster.lib.CoreActivity;
import com.garrotec.podcaster.lib.GAHelper;

/**
 * Base of the app's activities: the app theme before the views are made, the analytics screen
 * hooks, and the up arrow going back.
 */
public class BaseActivity extends CoreActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and before any view is inflated, otherwise
        // the views are built with the manifest theme.
        setTheme(ThemeUtils.getAppThemeStyle(this));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        GAHelper.onActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GAHelper.onActivityStop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves exactly like back: it returns to the previous screen, not to a declared
            // parent.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
