/*
 * Shows a modal dialog of actions for one episode out of a list, and pages through that list with
 * next and previous buttons that wrap around. setEpisodes copies the list and index, then
 * loadCurrentEpisode clamps the index, picks mEpisode and looks up its show. refreshViews redraws
 * the labels and stores the download button's state as its tag, which onClick reads back to choose
 * delete or download. From onStart to onStop the fragment listens to PodcastManager and
 * TransfersManager, and redraws only for events about the displayed episode or its show.
 */
package com.garrotec.podcaster.view.episodes;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.ImageViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotec.podcaster.PodcastManager;
import com.garrotec.podcaster.PodcastManager.Listener;
import com.garrotec.podcaster.ThemeUtils;
import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.webclient.TransfersManager;
import com.garrotec.podcaster.lib.webclient.TransfersManager.TransferError;
import com.garrotec.podcaster.lib.webclient.TransfersManager.TransferListener;
import com.garrotec.podcaster.lib.webclient.TransfersManager.TransferTask;
import com.garrotec.podcaster.model.PodcastEpisode;
import com.garrotec.podcaster.model.Show;
import com.garrotec.podcaster.view.activity.SettingsActivity;
import com.garrotec.podcaster.view.activity.WebActivity;
import com.garrotec.tomleykis.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EpisodeOptionsDialogFragment extends DialogFragment implements OnClickListener, Listener, TransferListener{
    /**
     * A private copy of the caller's list, filled only by setEpisodes, so later changes to the
     * caller's list don't reach the dialog.
     */
    private List<PodcastEpisode> mEpisodes = new ArrayList<PodcastEpisode>();
    /**
     * May be out of range when set; loadCurrentEpisode clamps it, and next/previous wrap it.
     */
    private int mEpisodeIndex = 0;
    private PodcastEpisode mEpisode;
    /**
     * Looked up from the current episode's podcastUid; hasShow guards every use that could see
     * null.
     */
    private Show mShow;

    @SuppressWarnings("unchecked")
    @Override
    public void onEvent(Map<String, Object> params){
        // Events without a "show" or "episodes" key are ignored; a matching episode takes
        // precedence, and the show check runs only when the episode branch does not match.
        if(params.containsKey("show") || params.containsKey("episodes")){
            Show show = (Show)params.get("show");
            List<PodcastEpisode> episodes = (List<PodcastEpisode>)params.get("episodes");

            // contains and indexOf compare with PodcastEpisode.equals, so a different object
            // describing the same episode still matches.
            if(hasEpisode() && episodes != null && episodes.contains(mEpisode)){
                // The event's copy is the changed one (a download job loads its own copy).
                mEpisode = episodes.get(episodes.indexOf(mEpisode));
                // Keeps the paging list in step, so moving away and back shows the updated copy
                // rather than the stale one.
                mEpisodes.set(mEpisodes.indexOf(mEpisode), mEpisode);
                refreshViews();
            }
            else if(hasShow() && show != null && mShow.guid.equals(show.guid)){
                refreshViews();
            }
        }
    }

    @Override
    public void onClick(View view){
        final int id = view.getId();
        PodcastManager pm = PodcastManager.getInstance(getActivity());

        // Share, next, previous and close work even without a valid episode; every other button is
        // handled only when hasEpisode is true.
        if(id == R.id.shareButton){
            pm.shareShow(getActivity(), mShow, mEpisode);
        }
        else if(id == R.id.nextButton){
            showNextEpisode();
        }
        else if(id == R.id.prevButton){
            showPreviousEpisode();
        }
        else if(id == R.id.closeButton){
            dismiss();
        }
        else if(hasEpisode()){
            if(id == R.id.listenedButton){
                // flag 8 marks the episode as played
                pm.markListened(mEpisode, !mEpisode.hasFlag(8L));
                refreshViews();
            }
            else if(id == R.id.clearProgressButton){
                pm.clearProgress(mEpisode);
                refreshViews();
            }
            else if(id == R.id.downloadButton){
                // The tag comes from refreshViews (0 downloaded, 1 downloading, 2 not downloaded),
                // so refreshViews must have run before a click.
                int tag = (Integer)view.getTag();

                // A running download (tag 1) is also ended through deleteDownload, which doubles
                // as cancel.
                if(tag == 0 || tag == 1){
                    pm.deleteDownload(mEpisode);
                }
                else if(tag == 2 || tag == 3){
                    pm.downloadEpisode(mEpisode);
                }
            }
            else if(id == R.id.playlistButton){
                // A true result means the episode was in the playlist and has now been taken out.
                // A false result means it was absent, so the episode is added instead.
                boolean removed = pm.removeFromPlaylist(mEpisode);
                if(!removed){
                    // add to playlist
                    pm.addToPlaylist(mEpisode);
                }

                refreshViews();
            }
            else if(id == R.id.favoriteButton){
                // flag 16 marks the episode as favorite
                pm.setEpisodeFavorite(mEpisode, !mEpisode.hasFlag(16L));
                refreshViews();
            }
            else if(id == R.id.settingsButton){
                SettingsActivity.launchSettings(getActivity(), mEpisode.podcastUid);
            }
            else if(id == R.id.infoButton){
                // WebActivity receives the episode title and both ids so it can show this
                // episode's details.
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("name", mEpisode.getTitleSpanned());
                intent.putExtra("episodeUid", mEpisode.uid);
                intent.putExtra("showUid", mEpisode.podcastUid);
                startActivity(intent);
            }
        }
        else{
            // Reached for any unknown id, and also for episode-only buttons while no valid episode
            // is loaded.
            Log.w("EpisodeOptionsDialogFragment", "Unknown view with id clicked: "+id);
        }
    }

    /**
     * True only when the task's tag is a PodcastEpisode equal to the displayed one; a null task,
     * no episode or any other tag gives false.
     */
    private boolean isCurrentTransfer(TransferTask task){
        boolean result = false;

        if(task != null && hasEpisode()){
            Object tag = task.getTag();
            if(tag != null && tag instanceof PodcastEpisode){
                result = ((PodcastEpisode)tag).equals(mEpisode);
            }
        }

        return result;
    }

    /**
     * The index is clamped into range before the lookup. An empty list (a dialog restored without
     * its episodes) loads nothing.
     */
    private void loadCurrentEpisode(){
        if(mEpisodes.isEmpty()) return;
        if(mEpisodeIndex < 0) mEpisodeIndex = 0;
        else if(mEpisodeIndex >= mEpisodes.size()) mEpisodeIndex = mEpisodes.size()-1;
        PodcastManager pm = PodcastManager.getInstance(getActivity());
        mEpisode = mEpisodes.get(mEpisodeIndex);
        // Resolved again on every move, because each episode carries its own podcastUid.
        mShow = pm.findShow(mEpisode.podcastUid);
        refreshViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The style is fixed at creation, so a night-mode change takes effect only when the dialog
        // is created again.
        this.setStyle(DialogFragment.STYLE_NO_TITLE,
                      ThemeUtils.isNightMode(getActivity()) ? R.style.ModalDialog_Dark : R.style.ModalDialog_Light);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_options_menu, container, false);
        view.setBackgroundResource(ThemeUtils.isNightMode(getActivity()) ? R.drawable.dialog_background_dark
                                                                         : R.drawable.dialog_background_light);
        view.findViewById(R.id.shareButton).setOnClickListener(this);
        view.findViewById(R.id.settingsButton).setOnClickListener(this);
        view.findViewById(R.id.favoriteButton).setOnClickListener(this);
        view.findViewById(R.id.infoButton).setOnClickListener(this);
        view.findViewById(R.id.nextButton).setOnClickListener(this);
        view.findViewById(R.id.prevButton).setOnClickListener(this);
        view.findViewById(R.id.closeButton).setOnClickListener(this);

        ViewGroup buttonContainer = view.findViewById(R.id.buttonContainer);
        // The episode buttons are inflated straight into buttonContainer and are wired only by the
        // loop below, so they must stay direct children of it.
        inflater.inflate(R.layout.fragment_options_episode, buttonContainer, true);

        // set click handlers
        for(int i = 0;i < buttonContainer.getChildCount();i++){
            View childView = buttonContainer.getChildAt(i);
            childView.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Registered only while started and removed in onStop, so no refresh runs against a
        // stopped dialog.
        PodcastManager.getInstance(getActivity()).addListener(this);
        TransfersManager.sharedInstance().addTransferListener(this);
    }

    @Override
    public void onStop(){
        super.onStop();
        PodcastManager.getInstance(getActivity()).removeListener(this);
        TransfersManager.sharedInstance().removeTransferListener(this);
    }

    @Override
    public void onTransferFailed(TransferTask task, TransferError error){
        // Each of the four transfer callbacks redraws only for the displayed episode; progress
        // events redraw on every update.
        if(isCurrentTransfer(task)){
            refreshViews();
        }
    }

    @Override
    public void onTransferFinished(TransferTask task){
        if(isCurrentTransfer(task)){
            refreshViews();
        }
    }

    @Override
    public void onTransferProgress(TransferTask task, float progress){
        if(isCurrentTransfer(task)){
            refreshViews();
        }
    }

    @Override
    public void onTransferStarted(TransferTask task){
        if(isCurrentTransfer(task)){
            refreshViews();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // First real draw: setEpisodes may run before the view exists, and then refreshViews
        // returns early.
        refreshViews();
    }

    private void refreshViews(){
        View view = getView();
        // Returns early without a view, when detached, or with no valid episode, so callers may
        // invoke it at any time.
        if(view == null || !isAdded() || !hasEpisode()) return;

        TextView titleLabel = view.findViewById(R.id.titleLabel);
        titleLabel.setText(getEpisodeTitle());

        ImageView favoriteImage = view.findViewById(R.id.favoriteButton);
        Button listenedButton = view.findViewById(R.id.listenedButton);
        Button downloadButton = view.findViewById(R.id.downloadButton);
        Button playlistButton = view.findViewById(R.id.playlistButton);
        Button clearProgressButton = view.findViewById(R.id.clearProgressButton);

        PodcastManager pm = PodcastManager.getInstance(getActivity());

        if(hasEpisode()){
            final boolean isFavorite = mEpisode.hasFlag(16L);
            favoriteImage.setImageResource(isFavorite ? R.drawable.ic_heart_filled : R.drawable.ic_heart);

            // Tint the heart with the favorite color when marked as favorite, otherwise with the accent color
            ImageViewCompat.setImageTintList(favoriteImage, ColorStateList.valueOf(isFavorite ? ThemeUtils.getCompatColor(getContext(), R.color.favorite)
                                                                 : ThemeUtils.getAccentColor(getContext())));
            // giving the image view tint mode an explicit value
            ImageViewCompat.setImageTintMode(favoriteImage, PorterDuff.Mode.SRC_ATOP);

            listenedButton.setText(mEpisode.hasFlag(8L) ? R.string.mark_new : R.string.mark_listened);
            // The label follows the player's playlist, so it matches what removeFromPlaylist will
            // find on the next tap.
            playlistButton.setText(pm.getPlayerState().containsEpisode(mEpisode) ? R.string.remove_from_playlist : R.string.add_to_playlist);

            // Clear progress is disabled and dimmed when the episode's progress list is empty.
            final boolean disabled = mEpisode.getProgressList().getRangeCount() == 0;
            clearProgressButton.setEnabled(disabled ? false : true);
            clearProgressButton.setAlpha(disabled ? 0.5f : 1f);

            boolean isDownloaded = pm.isDownloaded(mEpisode);
            boolean isDownloading = pm.isTransferring(mEpisode);

            // Downloaded is checked first, so an episode that is both downloaded and transferring
            // shows delete (tag 0).
            if(isDownloaded){
                downloadButton.setText(R.string.delete_download);
                downloadButton.setTag(0);
            }
            else if(isDownloading){
                downloadButton.setText(R.string.cancel_download);
                downloadButton.setTag(1);
            }
            else{
                downloadButton.setText(R.string.download_episode);
                downloadButton.setTag(2);
            }
        }
    }

    private CharSequence getEpisodeTitle(){
        return hasEpisode() ? mEpisode.getTitleSpanned() : "";
    }

    private boolean hasShow(){
        return mShow != null && mShow.hasIdentity();
    }

    private boolean hasEpisode(){
        return mEpisode != null && mEpisode.isValid();
    }

    /**
     * A null list is ignored and the previous episodes stay; an index beyond the end, e.g. 7 with
     * 5 episodes, is clamped to 4.
     */
    public void setEpisodes(int index, List<PodcastEpisode> episodes){
        if(episodes != null){
            mEpisodes.clear();
            mEpisodes.addAll(episodes);
            mEpisodeIndex = index;
            loadCurrentEpisode();
        }
    }

    private void showNextEpisode(){
        mEpisodeIndex++;
        // Wraps forward: with 3 episodes at index 2, next goes to 0; with an empty list the index
        // becomes 0 and nothing loads.
        if(mEpisodeIndex >= mEpisodes.size()){
            mEpisodeIndex = 0;
        }
        loadCurrentEpisode();
    }

    private void showPreviousEpisode(){
        mEpisodeIndex--;
        // Wraps backward to the last index; with an empty list this gives -1, but
        // loadCurrentEpisode returns before using it.
        if(mEpisodeIndex < 0){
            mEpisodeIndex = mEpisodes.size()-1;
        }
        loadCurrentEpisode();
    }
}
