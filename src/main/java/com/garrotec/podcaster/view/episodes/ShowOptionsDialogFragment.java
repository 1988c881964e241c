/*
 * Shows an options dialog for one show and lets the user step through a list of shows with
 * previous and next buttons. setShows fills the list and finds the current show, the navigation
 * methods move currentIndex, and updateViews enables or greys out each button from the show's
 * flags, sign-in state and counts. PodcastManager events arrive only between onStart and onStop
 * and redraw the dialog for the displayed show. onClick turns each button into a PodcastManager,
 * Podcaster or activity call.
 */
package com.garrotec.podcaster.view.episodes;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotec.podcaster.PodcastManager;
import com.garrotec.podcaster.Podcaster;
import com.garrotec.podcaster.ThemeUtils;
import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.firebase.LoginManager;
import com.garrotec.podcaster.model.Show;
import com.garrotec.podcaster.view.activity.SettingsActivity;
import com.garrotec.podcaster.view.activity.WebActivity;
import com.garrotec.tomleykis.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShowOptionsDialogFragment extends DialogFragment implements View.OnClickListener, PodcastManager.Listener {

	/**
	 * The show whose options are displayed. Null, or a single show without an identity, makes
	 * hasShow false, which stops updateViews and the show-specific clicks.
	 */
	private Show currentShow;
	
	private List<Show> shows = new ArrayList<>();
	/**
	 * Position of currentShow in shows. It is -1 after setShows when the show is not in the list,
	 * so the first next press moves to 0 and the first previous press moves to the last entry.
	 */
	private int currentIndex = 0;
	
	/**
	 * A refresh click sets this to grey out the refresh button until another show is selected.
	 */
	private boolean refreshing = false;
	
	/**
	 * Finds currentShow in the list by equals; setShows passes that same show as the argument.
	 * Returns -1 when the argument or the list is null, or when nothing matches.
	 */
	private int findShowIndex(Show show) {
		if (show == null || shows == null)
			return -1;
		
		for (int i = 0; i < shows.size(); i++) {
			if (shows.get(i).equals(currentShow))
				return i;
		}
		
		return -1;
	}
	
	/**
	 * Clamps currentIndex into [0, size-1] before reading; an empty list (a dialog restored without
	 * setShows) selects nothing. Clearing refreshing stops a refresh started for one show from
	 * leaving the refresh button disabled for the next.
	 */
	private void selectCurrent() {
		if (shows.isEmpty())
			return;
		if (currentIndex < 0)
			currentIndex = 0;
		else if (currentIndex >= shows.size())
			currentIndex = shows.size()-1;
		
		currentShow = shows.get(currentIndex);
		
		refreshing = false;
		updateViews();
	}
	/**
	 * Wraps past the last show back to the start: with three shows, index 2 becomes 3 and then 0.
	 */
	private void showNext() {
		currentIndex++;
		if (currentIndex >= shows.size())
			currentIndex = 0;
		
		selectCurrent();
	}
	/**
	 * Wraps before the first show to the last: with three shows, index 0 becomes -1 and then 2.
	 * With an empty list the index stays -1, and selectCurrent returns early.
	 */
	private void showPrevious() {
		currentIndex--;
		if (currentIndex < 0)
			currentIndex = shows.size()-1;
		
		selectCurrent();
	}
	
	private void updateViews() {
		View root = getView();
		// This runs from setShows before the view exists and from onEvent after detach.
		// onViewCreated calls it again, so the first draw still happens.
		if (root == null || !isAdded() || !hasShow())
			return;
		
		((TextView)root.findViewById(R.id.titleLabel)).setText(getTitleText());
		
		PodcastManager pm = PodcastManager.getInstance(getActivity());
		Podcaster podcaster = Podcaster.getInstance(getActivity());
		
        Button button = root.findViewById(R.id.refreshButton);
        ImageButton settings = root.findViewById(R.id.settingsButton);
        ImageView favorite = root.findViewById(R.id.favoriteButton);
        ImageButton info = root.findViewById(R.id.infoButton);
        Button unsubscribeButton = root.findViewById(R.id.unsubscribeButton);
        Button promoteFeaturedButton = root.findViewById(R.id.promoteFeaturedButton);
        Button promoteShowButton = root.findViewById(R.id.promoteShowButton);

        boolean isFavourite = currentShow.hasFlag(16L);
        favorite.setImageResource(isFavourite ? R.drawable.ic_heart_filled : R.drawable.ic_heart);
        
        android.support.v4.widget.ImageViewCompat.setImageTintList(favorite,
        		ColorStateList.valueOf(isFavourite ?
        				ThemeUtils.getCompatColor(getContext(), R.color.favorite) :
        				ThemeUtils.getAccentColor(getContext())));
        android.support.v4.widget.ImageViewCompat.setImageTintMode(favorite, PorterDuff.Mode.SRC_ATOP);

        final boolean locked = currentShow.hasFlag(65536L);
        final boolean multiGuid = currentShow.hasMultipleGuids();
        
        // A show with several GUIDs greys out settings, favourite, info, both promote buttons and
        // unsubscribe. A locked show keeps favourite and unsubscribe usable. Disabled controls are
        // drawn at half opacity.
        settings.setEnabled(!multiGuid && !locked);
        settings.setAlpha(multiGuid || locked ? 0.5f : 1.0f);
        favorite.setEnabled(!multiGuid);
        favorite.setAlpha(multiGuid ? 0.5f : 1.0f);
        info.setEnabled(!multiGuid && !locked);
        info.setAlpha(multiGuid || locked ? 0.5f : 1.0f);
        promoteFeaturedButton.setEnabled(!multiGuid && !locked);
        promoteFeaturedButton.setAlpha(multiGuid || locked ? 0.5f : 1.0f);
        promoteShowButton.setEnabled(!multiGuid && !locked);
        promoteShowButton.setAlpha(multiGuid || locked ? 0.5f : 1.0f);

        boolean signedIn = podcaster.isSignedIn(currentShow);
        // Logs out of a signed-in show and unsubscribes from any other, as onClick does.
        unsubscribeButton.setText(signedIn ? R.string.logout : R.string.unsubscribe);
        unsubscribeButton.setEnabled(!multiGuid);
        unsubscribeButton.setAlpha(!multiGuid ? 1.0f : 0.5f);

        boolean busy = pm.isShowBusy(currentShow);
        // Any one of four conditions disables refresh: a pending click, a show that PodcastManager
        // reports busy, a show that requires login, or a lock.
        boolean disabled = refreshing || busy || podcaster.requiresLogin(currentShow) || locked;
        int refreshString = multiGuid ? R.string.refresh_feeds : R.string.refresh_feed;
        button.setEnabled(!disabled);
        button.setAlpha(disabled ? 0.5f : 1.0f);
        button.setText(refreshString);

        // The same variable is reused for the download and listened buttons below.
        button = root.findViewById(R.id.downloadButton);
        // Download clears downloads and listened marks episodes, so each button is greyed out when
        // its count is zero.
        button.setEnabled(currentShow.downloadedCount > 0);
        button.setAlpha(currentShow.downloadedCount > 0 ? 1.0f : 0.5f);
        
        button = root.findViewById(R.id.listenedButton);
        button.setEnabled(currentShow.newCount > 0);
        button.setAlpha(currentShow.newCount > 0 ? 1.0f : 0.5f);

	}
	
	private CharSequence getTitleText() {
		if (hasShow())
			return currentShow.getTitle();
		
		return "";
	}
	
	/**
	 * A show with several GUIDs counts as present even without an identity.
	 */
	private boolean hasShow() {
		return this.currentShow != null &&
				(this.currentShow.hasIdentity() || this.currentShow.hasMultipleGuids());
	}
	
	/**
	 * A null list keeps the previous list, but the index is still looked up again for the new
	 * show.
	 */
	public void setShows(Show currentShow, List<Show> shows) {
		this.currentShow = currentShow;
		if (shows != null) {
			this.shows.clear();
			this.shows.addAll(shows);
		}
		
		this.currentIndex = findShowIndex(this.currentShow);
		
		updateViews();
	}

	@Override
	public void onEvent(Map<String, Object> event) {
		// Only an event carrying a "show" whose guid matches the displayed show triggers a redraw.
		// An event with only "episode" yields a null show and is ignored.
		if (event.containsKey("show") || event.containsKey("episode")) {
			Show show = (Show) event.get("show");
			if (show != null && hasShow() && this.currentShow.guid.equals(show.guid)) {
				updateViews();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		PodcastManager pm = PodcastManager.getInstance(getActivity());
		
		// Share, navigation and close work even without a show. Every other button needs hasShow;
		// without one, the click is only logged.
		if (viewId == R.id.shareButton) {
			pm.shareShow(getActivity(), currentShow, null);
		} else if (viewId == R.id.nextButton) {
			showNext();
		} else if (viewId == R.id.prevButton) {
			showPrevious();
		} else if (viewId == R.id.closeButton) {
			dismiss();
		} else if (hasShow()) {
			if (viewId == R.id.refreshButton) {
				this.refreshing = true;
				
				// Refreshing all feeds redraws at once. A single-show refresh greys the button
				// only when updateViews next runs, for example from a matching event.
				if (currentShow.hasMultipleGuids()) {
					pm.refreshAllShows();
					updateViews();
				} else {
					pm.refreshShow(currentShow, true);
				}
				
			} else if (viewId == R.id.listenedButton) {
				pm.markListened(pm.getEpisodes(currentShow.guid, 0, 0), true);
			} else if (viewId == R.id.downloadButton) {
				pm.deleteShowDownloads(currentShow);
			} else if (viewId == R.id.unsubscribeButton) {
				Podcaster podcaster = Podcaster.getInstance(getActivity());
				// Logging out keeps the dialog open on the same show so the button can be
				// relabelled. Unsubscribing deletes the show asynchronously and closes the dialog.
				if (podcaster.isSignedIn(currentShow)) {
					podcaster.logout(currentShow);
					updateViews();
				} else {
					pm.deleteShowAsync(currentShow);
					dismiss();
				}
			} else if (viewId == R.id.favoriteButton) {
				pm.setShowFavorite(currentShow, !currentShow.hasFlag(16L));
			} else if (viewId == R.id.settingsButton) {
				// A multi-GUID show opens the app-wide settings screen; any other show opens its
				// own settings.
				if (currentShow.hasMultipleGuids()) {
					Intent intent = new Intent(getActivity(), SettingsActivity.class);
					intent.putExtra("settings_screen", "settings_app");
					startActivity(intent);
				} else {
					SettingsActivity.launchSettings(getActivity(), currentShow.guid);
				}
			} else if (viewId == R.id.infoButton) {
				Intent webIntent = new Intent(getActivity(), WebActivity.class);
				webIntent.putExtra("name", currentShow.getTitle());
				webIntent.putExtra("showUid", currentShow.guid);
				startActivity(webIntent);
			} else if (viewId == R.id.promoteFeaturedButton) {
				// Admin status is checked again here, as well as by hiding the admin container in
				// onViewCreated.
				if (LoginManager.sharedInstance(getActivity()).isUserAdmin()) {
					pm.onShowChanged(currentShow);
				}
			} else if (viewId == R.id.promoteShowButton) {
				if (LoginManager.sharedInstance(getActivity()).isUserAdmin()) {
					pm.onShowRenamed(currentShow);
				}
			}
		} else {
			Log.w("ShowOptionsDialogFragment", "Unknown view with id clicked: " + viewId);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        // setStyle must run here in onCreate, before the dialog is built.
        setStyle(STYLE_NO_TITLE, ThemeUtils.isNightMode(getActivity()) ? R.style.ModalDialog_Dark : R.style.ModalDialog_Light);
    	
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_options_menu, container, false);
        root.setBackgroundResource(ThemeUtils.isNightMode(getActivity()) ?
        		R.drawable.dialog_background_dark :
        		R.drawable.dialog_background_light);
    	
        root.findViewById(R.id.shareButton).setOnClickListener(this);
        root.findViewById(R.id.settingsButton).setOnClickListener(this);
        root.findViewById(R.id.favoriteButton).setOnClickListener(this);
        root.findViewById(R.id.infoButton).setOnClickListener(this);

        root.findViewById(R.id.nextButton).setOnClickListener(this);
        root.findViewById(R.id.prevButton).setOnClickListener(this);

        root.findViewById(R.id.closeButton).setOnClickListener(this);
        
        // Every direct child of this container gets this fragment as its click listener, so
        // buttons added to fragment_options_show reach onClick without extra wiring.
        ViewGroup showButtons = root.findViewById(R.id.buttonContainer);
        
        inflater.inflate(R.layout.fragment_options_show, showButtons, true);
        
        for (int i = 0; i < showButtons.getChildCount(); i++) {
        	View v = showButtons.getChildAt(i);
        	
        	v.setOnClickListener(this);
        }

        return root;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
        PodcastManager.getInstance(getActivity()).addListener(this);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
        PodcastManager.getInstance(getActivity()).removeListener(this);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Users who are not admins never see the promote buttons.
        if (!LoginManager.sharedInstance(getActivity()).isUserAdmin())
        	view.findViewById(R.id.adminButtonContainer).setVisibility(View.GONE);
        
        updateViews();
    }
}
