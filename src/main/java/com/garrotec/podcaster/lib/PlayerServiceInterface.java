/*
 * Media service calls split into transport controls, sleep-timer control and playback queries.
 * Stub registers itself under DESCRIPTOR when constructed. asInterface hands the same object back
 * only for an in-process binder. There is no proxy class, so a binder from another process yields
 * null rather than a remote wrapper.
 */
package com.garrotec.podcaster.lib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The media service's binder interface, in the shape AIDL would generate for an in-process
 * service: MediaService returns a Stub from onBind, and MediaServiceController gets it back through
 * asInterface, so each call is a direct method call.
 */
public interface PlayerServiceInterface extends IInterface
{
    void play() throws RemoteException;
    void pause() throws RemoteException;
    void save() throws RemoteException;
    void stopAndReset() throws RemoteException;
    void startTimer() throws RemoteException;
    void stopTimer() throws RemoteException;
    void seekBack() throws RemoteException;
    void seekNext() throws RemoteException;
    void seekTo(long position) throws RemoteException;
    void setPlaybackSpeed(float speed) throws RemoteException;
    boolean isReady() throws RemoteException;
    boolean isPlaying() throws RemoteException;
    boolean isPaused() throws RemoteException;
    boolean isTimerRunning() throws RemoteException;
    int timeLeft() throws RemoteException;
    long getPlaybackPosition() throws RemoteException;
    float getPlaybackSpeed() throws RemoteException;
    long getPlaybackDuration() throws RemoteException;

    abstract class Stub extends Binder implements PlayerServiceInterface
    {
        /**
         * The same string must be used to attach and to query, or asInterface finds nothing.
         */
        private static final String DESCRIPTOR = "com.garrotec.podcaster.lib.PlayerServiceInterface";

        public Stub()
        {
            // Registering here is what lets queryLocalInterface on this binder return the Stub
            // itself.
            attachInterface(this, DESCRIPTOR);
        }

        public static PlayerServiceInterface asInterface(IBinder binder)
        {
            // A null binder gives null. A binder from another process has no local interface, so
            // it also gives null.
            IInterface local = (binder == null) ? null : binder.queryLocalInterface(DESCRIPTOR);
            return (local instanceof PlayerServiceInterface) ? (PlayerServiceInterface) local : null;
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }
}
