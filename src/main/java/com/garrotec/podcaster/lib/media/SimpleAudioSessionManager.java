/*
 * Turns Android audio focus changes, media-button and control broadcasts, and media session
 * callbacks into one stream of plain action Intents delivered to registered listeners.
 * startAudioSession requests music focus, then registers a broadcast receiver and creates an
 * active MediaSessionCompat. stopAudioSession abandons focus and tears down the session and then
 * the receiver. Broadcast and session events are translated into unprefixed SESSION_ACTION_* or
 * SESSION_* actions and are dropped while _ignoreRemoteEvents is set; focus events are never
 * dropped. Focus changes update the interrupted and lowered-volume flags, which decide whether a
 * later focus gain emits SESSION_RESUMED.
 */
package com.garrotec.podcaster.lib.media;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.garrotec.podcaster.lib.Log;

import java.util.ArrayList;

public class SimpleAudioSessionManager implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Actions sent to listeners for focus and session lifecycle changes; they are plain strings
     * with no package prefix.
     */
    public final static String SESSION_INTERRUPTED = "AUDIO_SESSION_INTERRUPTED";
    public final static String SESSION_RESUMED = "AUDIO_SESSION_RESUMED";
    public final static String SESSION_SHOULD_DUCK = "AUDIO_SESSION_SHOULD_DUCK";
    public final static String SESSION_STARTED = "AUDIO_SESSION_STARTED";
    public final static String SESSION_STOPPED = "AUDIO_SESSION_STOPPED";

    /**
     * Actions derived from system broadcasts; a dock event carries the dock state as an int under
     * SESSION_EXTRA_DOCK_STATE.
     */
    public final static String SESSION_BECOMING_NOISY = "AUDIO_SESSION_BECOMING_NOISY";
    public final static String SESSION_DOCK_EVENT = "AUDIO_SESSION_DOCK_EVENT";
    public final static String SESSION_EXTRA_DOCK_STATE = "AUDIO_SESSION_DOCK_STATE";


	/**
	 * Control action names: inside broadcasts they appear prefixed with the package name and a
	 * dot, while listeners receive the bare name, so a broadcast "<package>.ACTION_PLAY" reaches
	 * listeners as an Intent with action ACTION_PLAY.
	 */
	public final static String SESSION_ACTION_NEXT = "ACTION_NEXT";
    public final static String SESSION_ACTION_PREVIOUS = "ACTION_PREVIOUS";
    public final static String SESSION_ACTION_PLAY = "ACTION_PLAY";
    public final static String SESSION_ACTION_PAUSE = "ACTION_PAUSE";
    public final static String SESSION_ACTION_PLAY_PAUSE = "ACTION_PLAY_PAUSE";
    public final static String SESSION_ACTION_STOP = "ACTION_STOP";
    public final static String SESSION_ACTION_DELETE = "ACTION_DELETE";
    public final static String SESSION_ACTION_SEEK_TO = "ACTION_SEEK_TO";
    /**
     * Key of the long extra that carries the target position on a SESSION_ACTION_SEEK_TO event.
     */
    public final static String SESSION_EXTRA_SEEK_POSITION = "EXTRA_SEEK_POSITION";

    /*
     * When set, remote control and media session events are not passed on to the listeners.
     */
    private boolean _ignoreRemoteEvents;

	public final static String TAG = "SimpleAudioSessionManager";

    private Context _context;
    private AudioManager _audioManager;


    /**
     * Stays null until startAudioSession and becomes null again after stopAudioSession; the
     * metadata, state and token methods do nothing or return null while it is null.
     */
    private MediaSessionCompat _mediaSession;
    /**
     * Non-null only while registered; the null check in registerServiceReceiver keeps it from
     * being registered twice.
     */
    private RemoteControlReceiver _remoteControlReceiver;

    /**
     * Set by a transient or permanent focus loss and cleared by the next focus gain.
     */
    private boolean _sessionInterrupted;
    /**
     * Set by a can-duck focus loss and cleared by the next focus gain.
     */
    private boolean _volumeLowered;

    /**
     * Kept free of nulls and duplicates by add and remove; listeners are notified in the order
     * they were added.
     */
    private ArrayList<AudioSessionEventListener> _audioSessionListeners;

    public interface AudioSessionEventListener {
        public void onReceiveAudioSessionEvent(Intent event);
    }

	/**
	 * Inner class, so it reads the outer _context and _ignoreRemoteEvents and calls
	 * notifyListeners; it is registered at runtime, not through a manifest.
	 */
	public class RemoteControlReceiver extends  BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Intents without an action are dropped silently.
            if (action != null) {

                // Prefix that the control actions carry inside broadcasts, used both to translate
                // key codes and to match incoming actions below.
                String prependAction = _context.getPackageName() + ".";

                // The check comes before any translation, so noisy and dock broadcasts are dropped
                // too while remote events are ignored.
                if( _ignoreRemoteEvents ){
                    Log.d(TAG, "Ignoring remote event: "+action);
                    return;
                }

				// see if this is a media event, or an action event
				if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {

					// Each press arrives as a down and an up event; keeping only the up stops one
					// press from toggling playback twice.
					KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

					// only handle the key-up event of each button press
					if (event == null || event.getAction() != KeyEvent.ACTION_UP) return;

					try {
						// Rewrites the action into its prefixed control form so the matching chain
						// below handles buttons and control broadcasts alike; a key code not
						// listed leaves the action as ACTION_MEDIA_BUTTON, which matches no
						// branch, so that press is dropped.
						switch(event.getKeyCode()){
							case KeyEvent.KEYCODE_MEDIA_PLAY:
								action = prependAction + SESSION_ACTION_PLAY;
								break;
							case KeyEvent.KEYCODE_MEDIA_PAUSE:
								action = prependAction + SESSION_ACTION_PAUSE;
								break;

							case KeyEvent.KEYCODE_MEDIA_STOP:
								action = prependAction + SESSION_ACTION_PAUSE;
								break;

							case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
								action = prependAction+ SESSION_ACTION_PLAY_PAUSE;
								break;

							case KeyEvent.KEYCODE_MEDIA_NEXT:
								action = prependAction + SESSION_ACTION_NEXT;
								break;

							case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
								action = prependAction + SESSION_ACTION_PREVIOUS;
								break;
						}
					}
					catch(Exception e){
						// On an exception the action may still be ACTION_MEDIA_BUTTON, so nothing
						// is sent to listeners.
						Log.e(TAG,"Exception handling remote media button event: "+ e.getMessage());
					}
				}

				Log.d(TAG, "Received RemoteControl action: " + intent.getAction() +" and resolved to: "+action);
				
				// Matching ignores case and the first match wins; an action that matches nothing
				// is only logged.
				if(action.equalsIgnoreCase(prependAction + SESSION_ACTION_PLAY_PAUSE)){
					notifyListeners(new Intent(SESSION_ACTION_PLAY_PAUSE));
				}
				else if(action.equalsIgnoreCase(prependAction + SESSION_ACTION_PLAY)){
					notifyListeners(new Intent(SESSION_ACTION_PLAY));
				}
				else if(action.equalsIgnoreCase(prependAction+ SESSION_ACTION_PAUSE)){
					notifyListeners(new Intent(SESSION_ACTION_PAUSE));
				}
				else if(action.equalsIgnoreCase(prependAction+ SESSION_ACTION_STOP)){
					notifyListeners(new Intent(SESSION_ACTION_STOP));
				}
				else if(action.equalsIgnoreCase(prependAction+ SESSION_ACTION_PREVIOUS)){
					notifyListeners(new Intent(SESSION_ACTION_PREVIOUS));
				}
				else if(action.equalsIgnoreCase(prependAction + SESSION_ACTION_NEXT)){
					notifyListeners(new Intent(SESSION_ACTION_NEXT));
				}
                else if(action.equalsIgnoreCase(prependAction + SESSION_ACTION_DELETE )){
                    notifyListeners(new Intent(SESSION_ACTION_DELETE));
                }
                else if(action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
                    notifyListeners(new Intent(SESSION_BECOMING_NOISY));
                }
                else if(action.equalsIgnoreCase(Intent.ACTION_DOCK_EVENT)){

                    Intent dockEvent = new Intent(SESSION_DOCK_EVENT);
                    // A dock event without a state extra is passed on with state 0.
                    dockEvent.putExtra(SESSION_EXTRA_DOCK_STATE, intent.getIntExtra(Intent.EXTRA_DOCK_STATE, 0));

                    notifyListeners(dockEvent);
                }

			}
		}
		
	}

    /**
     * Creates no receiver, session or focus request; call startAudioSession before expecting any
     * events.
     */
    public SimpleAudioSessionManager(Context context){
        _ignoreRemoteEvents = false;
        _context = context;
    	_audioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
        _audioSessionListeners = new ArrayList<>();
    }

    /**
     * Runs on the caller's thread, over a copy of the listeners, so a listener that adds or
     * removes listeners during the call doesn't make the loop skip one.
     */
    private void notifyListeners(Intent event){

        for( AudioSessionEventListener listener : new ArrayList<>(_audioSessionListeners)){
            listener.onReceiveAudioSessionEvent(event);
        }
    }


	private void registerMediaSession(){

        Log.d(TAG, "Registering Media Session");

        // Names the inner receiver class as the media-button component for the session.
        ComponentName cn = new ComponentName(_context.getPackageName(),
                RemoteControlReceiver.class.getName());


        Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier button PendingIntent of the
        // same form before making a new one.
        PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(_context, 0, buttonIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);


        // Builds a new session on each call and stores it in the field.
        _mediaSession = new MediaSessionCompat(_context, TAG, cn, buttonPendingIntent);
        _mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Same control actions as the broadcast path, but the ignore flag is checked in each
        // callback after logging, so ignored events still appear in the log.
        MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {

            @Override
            public void onPlay() {
                super.onPlay();

                Log.d(TAG, "Session Play");

                if( !_ignoreRemoteEvents ) {
                    notifyListeners(new Intent(SESSION_ACTION_PLAY));
                }
            }

            @Override
            public void onPause() {
                super.onPause();

                Log.d(TAG, "Session Pause");

                if( !_ignoreRemoteEvents ) {
                    notifyListeners(new Intent(SESSION_ACTION_PAUSE));
                }
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();

                Log.d(TAG, "Session Skip to Next");

                if( !_ignoreRemoteEvents ) {
                    notifyListeners(new Intent(SESSION_ACTION_NEXT));
                }
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();

                Log.d(TAG, "Session Skip to Previous");

                if( !_ignoreRemoteEvents ) {
                    notifyListeners(new Intent(SESSION_ACTION_PREVIOUS));
                }
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);

                Log.d(TAG, "Session seek to pos: "+pos);
                if( !_ignoreRemoteEvents ){
                    // The position is passed on exactly as the session delivered it, as a long.
                    Intent seekIntent = new Intent(SESSION_ACTION_SEEK_TO);
                    seekIntent.putExtra(SESSION_EXTRA_SEEK_POSITION, pos);
                    notifyListeners(seekIntent);
                }
            }

            @Override
            public void onStop() {
                super.onStop();

                Log.d(TAG, "Session Stop");

                if( !_ignoreRemoteEvents ) {
                    notifyListeners(new Intent(SESSION_ACTION_STOP));
                }
            }
        };
        // The callback is attached before setActive so the session has a handler as soon as it
        // starts taking transport controls.
        _mediaSession.setCallback(callback);

        _mediaSession.setPlaybackToLocal(3);
        _mediaSession.setActive(true);
    }

	private void registerServiceReceiver(){

        // Registers once; later calls do nothing until unregisterServiceReceiver clears the field.
        if( _remoteControlReceiver == null ) {

            /* Update the RemoteCommand Receiver to receive our pause/stop/etc commands */
            String servicePackage = _context.getPackageName() + ".";

            IntentFilter actionFilter = new IntentFilter();
            actionFilter.addAction(servicePackage + SESSION_ACTION_DELETE);
            actionFilter.addAction(servicePackage + SESSION_ACTION_STOP);
            actionFilter.addAction(servicePackage + SESSION_ACTION_PREVIOUS);
            actionFilter.addAction(servicePackage + SESSION_ACTION_NEXT);
            actionFilter.addAction(servicePackage + SESSION_ACTION_PLAY_PAUSE);
            actionFilter.addAction(servicePackage + SESSION_ACTION_PLAY);
            actionFilter.addAction(servicePackage + SESSION_ACTION_PAUSE);

            // System broadcasts for media buttons, audio becoming noisy and docking go to the same
            // receiver as the prefixed control actions.
            actionFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
            actionFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            actionFilter.addAction(Intent.ACTION_DOCK_EVENT);

            _remoteControlReceiver = new RemoteControlReceiver();
            _context.registerReceiver(_remoteControlReceiver, actionFilter);
        }
	}

    public void addSessionEventListener(AudioSessionEventListener listener){
        // Null is ignored and duplicates are found with equals, so adding the same listener twice
        // still gives it one callback per event.
        if( listener != null && !_audioSessionListeners.contains(listener)){
            _audioSessionListeners.add(listener);
        }
    }

    public MediaSessionCompat.Token getMediaSessionToken(){
        // Null before startAudioSession and after stopAudioSession.
        return _mediaSession != null ? _mediaSession.getSessionToken() : null;
    }

	public boolean isSessionInterrupted(){
		
		return _sessionInterrupted;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {

        // The name is used only for logging; codes not listed are logged as "Unknown".
        String audioFocusState = "Unknown";
        switch( focusChange ){

            case AudioManager.AUDIOFOCUS_GAIN : audioFocusState = "AUDIOFOCUS_GAIN"; break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT : audioFocusState = "AUDIOFOCUS_GAIN_TRANSIENT"; break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK : audioFocusState= "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK"; break;
            case AudioManager.AUDIOFOCUS_LOSS : audioFocusState = "AUDIOFOCUS_LOSS"; break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: audioFocusState = "AUDIOFOCUS_LOSS_TRANSIENT"; break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK : audioFocusState = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK"; break;
        }
        Log.d(TAG, "AudioFocus changed to "+ audioFocusState + "(" + focusChange + ")");
		
		// Example: LOSS_TRANSIENT sets _sessionInterrupted and sends SESSION_INTERRUPTED; the next
		// GAIN sends SESSION_RESUMED and clears both flags, so a second GAIN sends nothing.
		// Transient gain codes match no branch and change no state.
		if( focusChange == AudioManager.AUDIOFOCUS_GAIN ){

            // resume playback if paused or volume lowered
            if( _sessionInterrupted || _volumeLowered){
                Log.d(TAG, "Resuming playback from AudioFocus gain (playback was interrupted or volume lowered).");
                notifyListeners(new Intent(SESSION_RESUMED));
            }

			_sessionInterrupted = false;
			_volumeLowered = false;
			
		}
		else if( focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK){
            _volumeLowered = true;
            notifyListeners(new Intent(SESSION_SHOULD_DUCK));
		}
		else if( focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS){
            _sessionInterrupted = true;
            notifyListeners(new Intent(SESSION_INTERRUPTED));
		}
	}



    public void removeSessionEventListener( AudioSessionEventListener listener){
        // Only the first equal entry is removed; add keeps duplicates out, so there is never more
        // than one.
        if( listener != null && _audioSessionListeners.contains(listener)){
            _audioSessionListeners.remove(listener);
        }
    }

    public void setIgnoreRemoteEvents( boolean ignore ){

        // Affects both the broadcast receiver and the session callbacks, but not focus events.
        _ignoreRemoteEvents = ignore;
    }

    /**
     * Does nothing until a session exists; rjName is stored as the artist.
     */
    public void setSessionMetaInfo( CharSequence title, CharSequence rjName, Bitmap albumArt) {

        if( _mediaSession != null ){

            MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder();

            metaDataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, rjName);
            metaDataBuilder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, title);
            metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);

            MediaMetadataCompat metaData = metaDataBuilder.build();

            _mediaSession.setMetadata(metaData);
        }
    }

    public void setSessionPlaybackState(int state, int speed, long pos, long duration){

        if( _mediaSession != null ) {

            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();

            // The same set of actions is advertised whatever the state, so controllers always
            // offer play, pause, stop, skip and seek.
            stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SEEK_TO);

            // The int speed is widened to the float the builder expects.
            stateBuilder.setState( state, pos, speed );

            PlaybackStateCompat playbackState = stateBuilder.build();

            _mediaSession.setPlaybackState(playbackState);
        }
    }

	public boolean startAudioSession() {
    	
		// Asks for lasting focus on the music stream, with this object as the focus listener.
		boolean acquired = (_audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		Log.d(TAG, "Audio focus granted: "+acquired );

        if( acquired ){
            // SESSION_STARTED is sent only when focus is granted.
            notifyListeners(new Intent(SESSION_STARTED));
        }

        // The receiver and session are set up even when focus is refused; the return value reports
        // focus only.
        registerServiceReceiver();
        registerMediaSession();

        return acquired;
	}
    
    public boolean stopAudioSession() {
    	
    	// SESSION_STOPPED is sent only if abandoning focus succeeds, but teardown below runs
    	// either way.
    	boolean abandoned = (_audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		Log.d(TAG, "Audio Focus released: "+ abandoned);

        if( abandoned ){
            notifyListeners(new Intent(SESSION_STOPPED));
        }

        // Tears down in the reverse order of startAudioSession: session first, then receiver.
        unregisterMediaSession();
        unregisterServiceReceiver();

        return abandoned;
	}

    private void unregisterMediaSession(){
        if( _mediaSession != null ){

            Log.d(TAG, "Shutting down Media Session");

            // Deactivated before release; clearing the field makes the setters do nothing and the
            // token method return null.
            _mediaSession.setActive(false);
            _mediaSession.release();
            _mediaSession = null;
        }
    }

    private void unregisterServiceReceiver() {

        if( _remoteControlReceiver != null ){
            _context.unregisterReceiver(_remoteControlReceiver);
            // Clearing the field lets the next startAudioSession register a fresh receiver.
            _remoteControlReceiver = null;
        }
    }
}
