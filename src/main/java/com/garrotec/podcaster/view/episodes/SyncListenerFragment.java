/*
 * Keeps one listener registered with MediaServiceController, PodcastManager and TransfersManager
 * from onStart until onStop. Every callback is empty, so the fragment only keeps those
 * registrations alive while it is started. Each add in onStart is matched by a remove in onStop
 * with the same instance.
 */
package com.garrotec.podcaster.view.episodes;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.garrotec.podcaster.MediaServiceController;
import com.garrotec.podcaster.PodcastManager;
import com.garrotec.podcaster.lib.webclient.TransfersManager;

import java.util.Map;

/**
 * Registers for media, podcast and transfer events while the fragment is started. All callbacks are no-ops here.
 */
public class SyncListenerFragment extends Fragment implements MediaServiceController.MediaEventListener, PodcastManager.Listener, TransfersManager.TransferListener {

    public SyncListenerFragment() {
        //Required empty constructor
    }

    @Override
    public void onMediaEvent(Context context, Intent intent) {
        //Noop
    }

    @Override
    public void onEvent(Map<String, Object> data) {
        //Noop
    }

    @Override
    public void onStart() {
        super.onStart();

        // The same instance goes to all three registries, and the Context from getContext is used
        // to reach the media and podcast singletons.
        MediaServiceController.getInstance(getContext()).connect(null, this);
        PodcastManager.getInstance(getContext()).addListener(this);
        TransfersManager.sharedInstance().addTransferListener(this);
    }

    @Override
    public void onStop() {
        // super.onStop runs before the three removes, which match the three adds in onStart one
        // for one.
        super.onStop();

        MediaServiceController.getInstance(getContext()).disconnect(this);
        PodcastManager.getInstance(getContext()).removeListener(this);
        TransfersManager.sharedInstance().removeTransferListener(this);
    }

    @Override
    public void onTransferStarted(TransfersManager.TransferTask task) {
        //Noop
    }

    @Override
    public void onTransferProgress(TransfersManager.TransferTask task, float progress) {
        //Noop
    }

    @Override
    public void onTransferFailed(TransfersManager.TransferTask task, TransfersManager.TransferError error) {
        //Noop
    }

    @Override
    public void onTransferFinished(TransfersManager.TransferTask task) {
        //Noop
    }

}
