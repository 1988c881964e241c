/*
 * Holds process-wide login state through one instance from sharedInstance, built from the
 * application context on first call. Callers register LoginListener objects and query user details
 * and sign-in provider availability. Each query returns an empty string, null or false, so
 * isUserLoggedInAndVerified is false too, and init and logOut change nothing. None of the methods
 * here invokes a listener callback.
 */
package com.garrotec.podcaster.lib.firebase;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Map;

/**
 * Placeholder for login handling: the queries return empty or negative results.
 */
public class LoginManager {
	public static final String TAG = "LoginManager";

	/**
	 * Keys for extras maps, kept as constants so senders and readers use the same strings.
	 */
	public static final String EXTRAS_USERNAME		= "extra.user";
	public static final String EXTRAS_PASSWORD		= "extra.password";
	public static final String EXTRAS_REGISTRATION	= "extra.registration";

	/**
	 * Distinct codes naming the sign-in method.
	 */
	public static final int LOGIN_TYPE_EMAIL		= 2000;
	public static final int LOGIN_TYPE_GOOGLE		= 2001;
	public static final int LOGIN_TYPE_FACEBOOK		= 2003;
	public static final int LOGIN_TYPE_TWITTER		= 2004;

	public interface LoginListener {
		public void onUserLoginStarted();
		public void onUserLoggedIn();
		public void onUserLoggedOut();
		public void onUserRefreshed();
		public void onLoginException(Exception exception, Map<String, Object> extras);
	}

	private Context 				_context		= null;
	/**
	 * Bound to the main looper, so anything posted through it runs on the UI thread.
	 */
	private Handler					_listenerHandler= null;
	private ArrayList<LoginListener>_listeners		= null;

	private static LoginManager		_sharedInstance	= null;


	private LoginManager(Context context) {
		if (context == null) throw new IllegalArgumentException("Cannot create LoginManager with null context.");
		_context = context.getApplicationContext();
		_listeners = new ArrayList<>();
		_listenerHandler = new Handler(Looper.getMainLooper());
	}


	/**
	 * Synchronized so only one instance is built; the context is ignored after the first call.
	 */
	public static synchronized LoginManager sharedInstance(Context context) {
		if (_sharedInstance == null) _sharedInstance = new LoginManager(context);
		return _sharedInstance;
	}


	/**
	 * Listeners already present by equals are skipped, so each is held at most once.
	 */
	public void addLoginListener(LoginListener listener) {
		if (! _listeners.contains(listener)) _listeners.add(listener);
	}

	public String getUserEmail() {
		return "";
	}

	public String getUserId() {
		return "";
	}

	public String getUserName() {
		return "";
	}

	public Uri getUserPhotoUri() {
		return null;
	}

	public void init() {

	}

	public boolean isEmailAvailable() {
		return false;
	}

	public boolean isFacebookAvailable() {
		return false;
	}

	public boolean isGoogleAvailable() {
		return false;
	}

	public boolean isTwitterAvailable() {
		return false;
	}

	public boolean isUserAdmin() {
		return false;
	}

	public boolean isUserLoggedIn() {
		return false;
	}

	/**
	 * Both checks must hold; with the values returned here the result is false.
	 */
	public boolean isUserLoggedInAndVerified() {
		return isUserLoggedIn() && isUserVerified();
	}

	public boolean isUserVerified() {
		return false;
	}

	public void logOut() {

	}

	/**
	 * Removes by equals; an unknown listener is ignored.
	 */
	public void removeLoginListener(LoginListener listener) {
		if (_listeners.contains(listener)) _listeners.remove(listener);
	}

}
