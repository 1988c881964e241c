/*
 * Collects a username or email and a password for one show, saves them through Podcaster and
 * returns the show id and title to the caller as an activity result. onCreate reads the "show" and
 * "title" extras, prefills both fields from the credentials already saved for that show, routes
 * every button to onClick and binds FieldSyncWatchers that copy the login fields into the
 * registration fields. The activity listens to LoginManager only between onStart and onStop. A
 * progress dialog appears when a login starts and is dismissed on a login exception or on stop.
 * Back and Up either return from the register group to the login group or finish with result code
 * 3001.
 */
package com.garrotec.podcaster.view.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garrotec.podcaster.Podcaster;
import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.Utils;
import com.garrotec.podcaster.lib.firebase.LoginManager;
import com.garrotec.podcaster.lib.view.LogoButton;
import com.garrotec.tomleykis.R;

import java.util.Map;

public class EmailLoginActivity extends BaseActivity
                                implements View.OnClickListener,
                                LoginManager.LoginListener {
    /**
     * Each watcher copies one login field into its registration counterpart; bindWatchers keeps
     * the current pair here so it can sync and detach them before building new ones.
     */
    private FieldSyncWatcher usernameWatcher;
    private FieldSyncWatcher passwordWatcher;
    private String showId;
    private CharSequence showTitle;
    /**
     * Decides whether Back and Up switch to the login group or close the activity; cleared right
     * after switchToLogin is called.
     */
    private boolean registerMode;
    /**
     * Blocks a second switchToLogin while the 300 ms cross-fade is running; cleared only in the
     * fade-out's end callback.
     */
    private boolean animating;
    /**
     * The dialog currently held, or null; showProgress replaces it and hideProgress cancels and
     * clears it.
     */
    private ProgressDialog progressDialog;
    /**
     * One-way mirror: it is attached only to the source field, so each edit there copies the text
     * and then the selection into the mirror, and writes into the mirror never call back into this
     * watcher.
     */
    private class FieldSyncWatcher implements TextWatcher {
        private EditText source;
        private EditText mirror;
        public FieldSyncWatcher(EditText source, EditText mirror) {
            this.source = source;
            this.mirror = mirror;
        }
        public void syncAll() {
            syncText();
            syncSelection();
        }
        @Override
        public void afterTextChanged(Editable s) {
            syncAll();
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        /**
         * Text is synced first so the mirror holds the same string and the source's selection
         * offsets are valid in it; for example, source "abc" with the cursor at 3 makes the mirror
         * "abc" and then calls setSelection(3, 3).
         */
        public void syncSelection() {
            syncText();
            int selStart = source.getSelectionStart();
            int selEnd = source.getSelectionEnd();
            int mirrorStart = mirror.getSelectionStart();
            int mirrorEnd = mirror.getSelectionEnd();
            // setSelection runs only when either end differs, so an unchanged selection is left
            // alone.
            boolean selectionChanged = (mirrorStart != selStart) || (mirrorEnd != selEnd);
            if (selectionChanged) {
                mirror.setSelection(selStart, selEnd);
            }
        }
        public void syncText() {
            String sourceStr = source.getText().toString();
            String mirrorStr = mirror.getText().toString();
            // The mirror is rewritten only when its text differs, so an already matching mirror is
            // not touched.
            boolean textChanged = !mirrorStr.equals(sourceStr);
            if (textChanged) {
                mirror.setText(sourceStr);
            }
        }
    }
    /**
     * Gives showId and showTitle non-null defaults before onCreate replaces them from the intent.
     */
    public EmailLoginActivity() {
        registerMode = false;
        animating = false;
        showId = "";
        showTitle = "";
    }
    private void showStatus(String text, int textColor) {
    }
    /**
     * Validates the address in the login email field with Utils.isValidEmail and reports the
     * outcome through showStatus, in red for an invalid address and in green otherwise.
     */
    private void requestPasswordReset() {
        EditText editField = findViewById(R.id.emailEditText);
        String email = editField.getText().toString();
        if (!Utils.isValidEmail(email)) {
            String msg = getString(R.string.error_invalid_email);
            showStatus(msg, Color.RED);
        }
        else {
            String msg = getString(R.string.error_reset_sent);
            showStatus(msg, Color.GREEN);
        }
    }
    /**
     * Modal alert titled with the login error string; the OK button has a null listener, so it
     * only dismisses the dialog.
     */
    private void showError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error_login);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Username is checked before password, so at most one alert shows and the activity stays open
     * on either error. When both are non-empty, the credentials are saved under showId, the show's
     * stored error is cleared, and RESULT_OK returns with "show" and "title" extras before the
     * activity finishes.
     */
    private void attemptSignIn(boolean isRegistration) {
        EditText editField = findViewById(R.id.emailEditText);
        String username = editField.getText().toString();
        editField = findViewById(R.id.passwordEditText);
        String password = editField.getText().toString();
        if (username.length() == 0) {
            String msg = getString(R.string.error_enter_username);
            showError(msg);
        }
        else if (password.length() == 0) {
            String msg = getString(R.string.error_enter_password);
            showError(msg);
        }
        else {
            Podcaster podcaster = Podcaster.getInstance(this);
            podcaster.saveCredentials(showId, username, password);
            podcaster.clearError(showId);
            Intent data = new Intent();
            data.putExtra("show", showId);
            data.putExtra("title", showTitle);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
    /**
     * Replaces the watcher pair, which always goes from the login fields to the registration
     * fields. When an old pair exists it runs one last full sync, then is removed from the
     * registration fields before the new watchers are attached to the login fields.
     */
    private void bindWatchers() {
        EditText emailField = findViewById(R.id.emailEditText);
        EditText regEmailField = findViewById(R.id.regEmailEditText);
        EditText passwordField = findViewById(R.id.passwordEditText);
        EditText regPasswordField = findViewById(R.id.regPasswordEditText);
        if ((usernameWatcher != null) && (passwordWatcher != null)) {
            usernameWatcher.syncAll();
            passwordWatcher.syncAll();
            regEmailField.removeTextChangedListener(usernameWatcher);
            regPasswordField.removeTextChangedListener(passwordWatcher);
        }
        usernameWatcher = new FieldSyncWatcher(emailField, regEmailField);
        passwordWatcher = new FieldSyncWatcher(passwordField, regPasswordField);
        emailField.addTextChangedListener(usernameWatcher);
        passwordField.addTextChangedListener(passwordWatcher);
        // Focus moves from a focused registration field to the matching login field, so typing
        // continues in the field the new watchers read.
        if (regEmailField.hasFocus()) {
            emailField.requestFocus();
        }
        else if (regPasswordField.hasFocus()) {
            passwordField.requestFocus();
        }
    }
    /**
     * Cross-fades the groups over 300 ms. The login group is set to alpha 0 and made visible
     * before it fades in, and the register group becomes INVISIBLE only when its fade ends, which
     * is also when animating is cleared. setListener(null) drops any listener left on the login
     * group's reused animator so an old end callback does not fire again.
     */
    private void switchToLogin() {
        if (!animating) {
            animating = true;
            bindWatchers();
            final ViewGroup registerGroup = findViewById(R.id.registerGroup);
            final ViewGroup loginGroup = findViewById(R.id.loginGroup);
            loginGroup.setAlpha(0);
            loginGroup.setVisibility(View.VISIBLE);
            loginGroup.animate().alpha(1).setDuration(300).setListener(null);
            registerGroup.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    registerGroup.setVisibility(View.INVISIBLE);
                    animating = false;
                }
            });
        }
    }
    /**
     * Calls hideProgress first so only one dialog is held at a time; setCancelable(false) keeps
     * Back from dismissing it.
     */
    private void showProgress() {
        hideProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        String msg = getString(R.string.login_progress);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    /**
     * Cancels the dialog only while it is showing. Any exception from that call is logged instead
     * of thrown, because this runs from onStop and from login callbacks.
     */
    private void hideProgress() {
        try {
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.cancel();
                progressDialog = null;
            }
        }
        catch (Exception e) {
            String msg = "Error hiding progress dialog: " + e.getMessage();
            Log.e("EmailLoginActivity", msg);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the watchers are bound before the saved credentials are written into
        // the login fields, so those values are copied into the registration fields as well.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_email);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            String userTitle = getString(R.string.login);
            actionBar.setTitle(userTitle);
        }
        // The forgot button is hidden; the register button opens help instead.
        LogoButton button = findViewById(R.id.forgotButton);
        button.setOnClickListener(this);
        button.setVisibility(View.GONE);
        button = findViewById(R.id.regSignInButton);
        button.setOnClickListener(this);
        button = findViewById(R.id.signInButton);
        button.setOnClickListener(this);
        // The register button keeps its id but is relabelled as help, and onClick opens the
        // support URL for it.
        button = findViewById(R.id.registerButton);
        button.setOnClickListener(this);
        button.setText(getString(R.string.help));
        bindWatchers();
        showStatus("", Color.RED);
        TextView statusView = findViewById(R.id.errorView);
        statusView.setVisibility(View.GONE);
        Intent intent = getIntent();
        // A missing extra becomes "", so showId can always be used as the credentials key and the
        // title always has a value for the format string below.
        showId = intent.getStringExtra("show");
        if (showId == null) {
            showId = "";
        }
        showTitle = intent.getCharSequenceExtra("title");
        if (showTitle == null) {
            showTitle = "";
        }
        // For example, a title of "Morning Show" is inserted into the login_show_access format
        // string in place of its %s placeholder.
        String msg = String.format(getString(R.string.login_show_access), showTitle);
        TextView messageView = findViewById(R.id.infoView);
        messageView.setText(msg);
        Podcaster podcaster = Podcaster.getInstance(this);
        String username = podcaster.getUsername(showId);
        String password = podcaster.getPassword(showId);
        EditText editField = findViewById(R.id.emailEditText);
        editField.setText(username);
        editField = findViewById(R.id.passwordEditText);
        editField.setText(password);
    }
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.signInButton) {
            showStatus("", Color.RED);
            attemptSignIn(false);
        }
        else if (id == R.id.registerButton) {
            String url = Podcaster.getInstance(this).getSupportUrl();
            Utils.openURL(this, url);
        }
        else if (id == R.id.regSignInButton) {
            showStatus("", Color.RED);
            attemptSignIn(true);
        }
        else if (id == R.id.forgotButton) {
            requestPasswordReset();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            if (registerMode) {
                switchToLogin();
                registerMode = false;
            }
            else {
                setResult(3001);
                finish();
            }
            return true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    @Override
    public void onBackPressed() {
        if (registerMode) {
            switchToLogin();
            registerMode = false;
        }
        else {
            setResult(3001);
            super.onBackPressed();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        LoginManager.sharedInstance(this).addLoginListener(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        // The progress dialog is dismissed before the listener is removed, so no dialog is left on
        // screen after a callback stops arriving.
        hideProgress();
        LoginManager.sharedInstance(this).removeLoginListener(this);
    }
    @Override
    public void onUserLoginStarted() {
        showProgress();
    }
    @Override
    public void onUserLoggedIn() {
    }
    @Override
    public void onUserLoggedOut() {
    }
    @Override
    public void onUserRefreshed() {
    }
    @Override
    public void onLoginException(Exception exception, Map<String, Object> authData) {
        showStatus(exception.getMessage(), Color.RED);
        hideProgress();
    }
}
