package com.garrotec.podcaster.lib.cast.v3;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

import java.util.List;

/**
 * Provider for the configuration options needed for Google Cast operation.
 */
public class GoogleCastOptionsProvider implements OptionsProvider {

	@Override
	public List<SessionProvider> getAdditionalSessionProviders(Context context) {
		// We don't need any additional session providers
		return null;
	}

	/**
	 * The receiver id and media options are read by the Cast framework when CastContext is first
	 * created.
	 */
	@Override
	public CastOptions getCastOptions(Context context) {
		// Uses the default media receiver app
		CastMediaOptions.Builder mediaOptionsBuilder = new CastMediaOptions.Builder();
		mediaOptionsBuilder.setNotificationOptions(null);

		return new CastOptions.Builder()
				.setReceiverApplicationId("CC1AD845")
				.setCastMediaOptions(mediaOptionsBuilder.build())
				.setStopReceiverApplicationWhenEndingSession(true)
				.build();
	}
}
