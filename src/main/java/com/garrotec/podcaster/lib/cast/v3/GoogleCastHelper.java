/*
 * Tracks Google Cast sessions for the app through one process-wide instance from sharedInstance,
 * which keeps the application context. init fetches the shared CastContext and SessionManager and
 * registers this object as the session listener, so session state is only tracked after init
 * succeeds. Start and resume callbacks go to handleSessionStart; end, failed-start, failed-resume
 * and suspend callbacks go to handleSessionStop. Those two methods set or clear the current
 * CastSession and RemoteMediaClient and then notify every registered CastSessionListener. The
 * registerCastButton overloads hand a view or menu item to CastButtonFactory.
 */
package com.garrotec.podcaster.lib.cast.v3;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.MediaRouteButton;
import android.view.Menu;
import android.view.MenuItem;

import com.garrotec.podcaster.lib.Log;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.util.ArrayList;

public class GoogleCastHelper implements SessionManagerListener {
	public static final String			TAG = "GoogleCastHelper";

	/**
	 * onCastSessionStarted fires only for sessions that are CastSession instances, while
	 * onCastSessionStopped fires for every stop-type callback.
	 */
	public interface CastSessionListener {
		public void onCastSessionStarted();
		public void onCastSessionStopped();
	}

	/**
	 * Assigned only inside the synchronized sharedInstance, once, on first use.
	 */
	private static GoogleCastHelper	mCastHelper		= null;
	private Context					mAppContext		= null;

	/**
	 * Set together by init and reset together when init throws; isInitialized and isSessionActive
	 * test both.
	 */
	private CastContext				mCastContext	= null;
	private SessionManager			mSessionManager	= null;
	/**
	 * Non-null only between a start or resume of a CastSession and the next stop-type callback.
	 */
	private CastSession				mCastSession	= null;
	private MenuItem				mCastMenuItem	= null;
	private	MediaRouteButton		mCastButton		= null;
	private com.google.android.gms.cast.framework.media.RemoteMediaClient mMediaClient	= null;

	/**
	 * Holds no nulls and no duplicates when filled through addSessionListener.
	 */
	private ArrayList<CastSessionListener> mSessionListeners = null;

	private GoogleCastHelper(Context context) {
		if (context == null) throw new IllegalArgumentException("Cannot create GoogleCastHelper with null context.");
		mAppContext = context.getApplicationContext();
		mSessionListeners = new ArrayList<>();
	}
	
	private void handleSessionStart(Session session) {
		// Any other session type is ignored: fields keep their values and no listener is told.
		if (session instanceof CastSession) {
			mCastSession = (CastSession)session;
			mMediaClient = mCastSession.getRemoteMediaClient();

			// Inform listener(s) of the start
			for (int i = 0; i < mSessionListeners.size(); i++) {
				mSessionListeners.get(i).onCastSessionStarted();
			}
		}
	}
	
	/**
	 * Clears state whatever session arrives, so listeners can get a stop without an earlier start.
	 */
	private void handleSessionStop(Session session) {
		mCastSession = null;
		mMediaClient = null;

		// Inform listener(s) of the stop
		for (int i = 0; i < mSessionListeners.size(); i++) {
			mSessionListeners.get(i).onCastSessionStopped();
		}
	}

	private void refreshMediaButton() {
	}

	/**
	 * Synchronized so concurrent first calls build only one instance; the context argument matters
	 * only on that first call.
	 */
	public static synchronized GoogleCastHelper sharedInstance(Context context) {
		if (mCastHelper == null) {
			mCastHelper = new GoogleCastHelper(context);
		}
		return mCastHelper;
	}

	public synchronized void addSessionListener(CastSessionListener listener) {
		if (listener != null && !mSessionListeners.contains(listener)) {
			mSessionListeners.add(listener);
		}
	}

	/**
	 * Does nothing unless isSessionActive; passing true asks the framework to stop the receiver
	 * app as well.
	 */
	public void disconnectSession() {
		if (isSessionActive()) {
			mSessionManager.endCurrentSession(true);
		}
	}

	public com.google.android.gms.cast.framework.media.RemoteMediaClient getMediaClient() {
		return mMediaClient;
	}

	public void init(String castAppId) {
		// Runs only while either field is null, so calls after a success do nothing, and a failure
		// leaves both null so a later call retries.
		if (mCastContext == null || mSessionManager == null) {
			try {
				mCastContext = CastContext.getSharedInstance(mAppContext);
				mSessionManager = mCastContext.getSessionManager();
				mSessionManager.addSessionManagerListener(this);
			} catch (Exception ex) {
				Log.e(TAG, "Failed to initialize GoogleCastHelper: " + ex.getMessage());
				mCastContext = null;
				mSessionManager = null;
			}
		}
	}

	public boolean isInitialized() {
		return mCastContext != null && mSessionManager != null;
	}

	/**
	 * True only after init succeeded and a CastSession start or resume arrived with no stop since.
	 */
	public boolean isSessionActive() {
		return mCastContext != null && mSessionManager != null && mMediaClient != null && mCastSession != null;
	}

	@Override
	public void onSessionEnded(Session session, int error) {
		Log.d(TAG, "Session ended: " + error);
		handleSessionStop(session);
	}

	/**
	 * The ending, resuming and starting callbacks only log; state changes wait for the final
	 * callbacks.
	 */
	@Override
	public void onSessionEnding(Session session) {
		Log.d(TAG, "Session ending");
	}

	@Override
	public void onSessionResumeFailed(Session session, int error) {
		Log.d(TAG, "Session resume failed: " + error);
		handleSessionStop(session);
	}

	@Override
	public void onSessionResumed(Session session, boolean wasSuspended) {
		Log.d(TAG, "Session resumed: " + wasSuspended);
		handleSessionStart(session);
	}

	@Override
	public void onSessionResuming(Session session, String sessionId) {
		Log.d(TAG, "Session resuming: " + sessionId);
	}

	@Override
	public void onSessionStartFailed(Session session, int error) {
		Log.d(TAG, "Session failed: " + error);
		handleSessionStop(session);
	}

	@Override
	public void onSessionStarted(Session session, String sessionId) {
		Log.d(TAG, "Session Started: " + sessionId);
		handleSessionStart(session);
	}

	@Override
	public void onSessionStarting(Session session) {
		Log.d(TAG, "Session Starting");
	}

	/**
	 * A suspension clears the media client like an end; a later resumed callback restores it
	 * through handleSessionStart.
	 */
	@Override
	public void onSessionSuspended(Session session, int error) {
		Log.d(TAG, "Session suspended: " + error);
		handleSessionStop(session);
	}

	/**
	 * A null button only clears the stored reference; a setup exception is logged and also clears
	 * it.
	 */
	public void registerCastButton(MediaRouteButton button) {
		try {
			mCastButton = button;
			if (mCastButton != null) {
				CastButtonFactory.setUpMediaRouteButton(mAppContext, mCastButton);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Failed to register cast button: " + ex.getMessage());
			mCastButton = null;
		}
	}

	public void registerCastButton(Menu menu, int menuItemResourceId) {
		// With a null menu or id 0, the previous mCastMenuItem is left unchanged.
		if (menu != null && menuItemResourceId != 0) {
			try {
				mCastMenuItem = CastButtonFactory.setUpMediaRouteButton(mAppContext, menu, menuItemResourceId);
			} catch (Exception ex) {
				Log.e(TAG, "Failed to register cast MenuItem: " + ex.getMessage());
				mCastMenuItem = null;
			}
		}
	}

	public void registerNotificationIntent(Intent broadcastIntent) {
	}

	public synchronized void removeSessionListener(CastSessionListener listener) {
		if (listener != null && mSessionListeners.contains(listener)) {
			mSessionListeners.remove(listener);
		}
	}

	public void startDiscovery() {
	}

	public void stopDiscovery() {
	}
}
