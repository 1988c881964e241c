/*
 * Holds what the player works with for one podcast: the show, the episode list, the current
 * episode and its playback history, plus artwork fields. Episodes are matched by equals rather
 * than by identity throughout. clearPlayback, syncEpisode and updateEpisode apply a change to
 * every other instance held here that equals the given one, and next and previous find the current
 * episode in the list by equals. load and reset set the show and the current episode and mark the
 * state loaded, and isReady then requires a show with identity and a valid current episode.
 */
package com.garrotec.podcaster.model;

import android.graphics.Bitmap;

import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.image.CloseableImage;

import java.util.ArrayList;
import java.util.List;

public class PodcastState {

    public boolean loaded;
    public boolean playing;
    public boolean loadingArtwork;
    public List<PodcastEpisode> episodes;
    public Show show;
    public PodcastEpisode currentEpisode;
    public ProgressHistory playback;
    /**
     * thumbnail, imageUrl and imageRef are not set by the constructor and start as null.
     */
    public Bitmap thumbnail;
    public String imageUrl;
    public CloseableReference<CloseableImage> imageRef;

    /**
     * Starts with a non-null empty show, episode and history, and with loaded false.
     */
    public PodcastState() {
        loaded = false;
        playing = false;
        loadingArtwork = false;
        episodes = new ArrayList<>();
        show = new Show();
        currentEpisode = new PodcastEpisode();
        playback = new ProgressHistory();
    }

    /**
     * Hashes the show and current episode, as equals compares them; the episode list is left out
     * of both.
     */
    @Override
    public int hashCode() {
        int result = show != null ? show.hashCode() : 0;
        result = 31 * result + (currentEpisode != null ? currentEpisode.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PodcastState that = (PodcastState) o;

        if (show != null ? !show.equals(that.show) : that.show != null) return false;
        return currentEpisode != null ? currentEpisode.equals(that.currentEpisode) : that.currentEpisode == null;
    }

    public boolean hasNext() {
        return next() != null;
    }

    public boolean hasPrevious() {
        return previous() != null;
    }

    /**
     * Clears cached progress on every other instance equal to newEpisode, but not on newEpisode
     * itself; playback is cleared only when currentEpisode is such an equal but distinct instance.
     */
    public void clearPlayback(PodcastEpisode newEpisode) {
        if (newEpisode != null) {
            if ((currentEpisode != null) && (newEpisode != currentEpisode)) {
                if (newEpisode.equals(currentEpisode)) {
                    currentEpisode.getProgressList().clear();
                    currentEpisode.progress = "";
                    if (playback != null) {
                        playback.clear();
                    }
                }
            }
            for (int i = 0; i < episodes.size(); i++) {
                PodcastEpisode episode = episodes.get(i);
                if ((newEpisode != episode) && (newEpisode.equals(episode))) {
                    episode.getProgressList().clear();
                    episode.progress = "";
                }
            }
        }
    }

    public void addEpisode(PodcastEpisode episode) {
        // Invalid episodes and episodes already present by equals are ignored, so a list filled
        // only through here holds no two equal episodes.
        if ((episodes != null) && (episode != null) && (episode.isValid())) {
            if (!episodes.contains(episode)) {
                episodes.add(episode);
            }
        }
    }

    public void syncEpisode(PodcastEpisode episode) {
        if (episode != null) {
            // Only flags and updateStamp are copied, and only onto distinct instances equal to
            // episode; the argument itself is never stored.
            if ((currentEpisode != null) && (episode != currentEpisode)) {
                if (episode.equals(currentEpisode)) {
                    currentEpisode.flags = episode.flags;
                    currentEpisode.updateStamp = episode.updateStamp;
                }
            }
            if (episodes != null) {
                for (int i = 0; i < episodes.size(); i++) {
                    PodcastEpisode anEpisode = episodes.get(i);
                    if ((episode != anEpisode) && (episode.equals(anEpisode))) {
                        anEpisode.flags = episode.flags;
                        anEpisode.updateStamp = episode.updateStamp;
                    }
                }
            }
        }
    }

    public boolean removeEpisode(PodcastEpisode episode) {
        // Goes through containsEpisode, so an invalid episode is never removed even when an equal
        // one is listed; List.remove then drops the first equal element.
        return ((episodes != null) && (containsEpisode(episode))) ? episodes.remove(episode) : false;
    }

    public boolean containsEpisode(PodcastEpisode episode) {
        return ((episodes != null) && (episode != null) && (episode.isValid()) && (episodes.contains(episode)));
    }

    public PodcastEpisode episodeAt(int index) {
        PodcastEpisode result = null;
        // An index outside the list gives null instead of throwing.
        if ((episodes != null) && (index >= 0) && (index < episodes.size())) {
            result = episodes.get(index);
        }

        return result;
    }

    public void clearEpisodes() {
        if (episodes == null) {
            episodes = new ArrayList<>();
        } else {
            episodes.clear();
        }
    }

    /**
     * Null arguments become fresh empty objects, so show and currentEpisode are never null after
     * this call.
     */
    public void load(Show newShow, PodcastEpisode episode) {
        show = (newShow == null ? new Show() : newShow);
        currentEpisode = (episode == null ? new PodcastEpisode() : episode);
        loaded = true;
    }

    /**
     * Goes through load, so a reset state is still marked loaded, but isReady is false because the
     * new show has no identity.
     */
    public void reset() {
        load(new Show(), new PodcastEpisode());
    }

    public boolean isReady() {
        return ((show != null) && (show.hasIdentity()) && (currentEpisode != null) && (currentEpisode.isValid()));
    }

    public boolean isLiveStream() {
        // A ready state whose current episode has the live stream flag (65536).
        return isReady() && currentEpisode.hasFlag(65536L);
    }

    public PodcastEpisode next() {
        PodcastEpisode result = null;

        // With fewer than two episodes there is no neighbour. With three episodes and the current
        // one at index 2, episodeAt(3) returns null, which makes hasNext false.
        if ((episodes != null) && (episodes.size() >= 2)) {
            int index = indexOfEpisode(currentEpisode);
            if (index >= 0) {
                result = episodeAt(index + 1);
            }
        }

        return result;
    }

    public PodcastEpisode previous() {
        PodcastEpisode result = null;
        if ((episodes != null) && (episodes.size() >= 2)) {
            int index = indexOfEpisode(currentEpisode);
            // At index 0, episodeAt(-1) returns null.
            if (index >= 0) {
                result = episodeAt(index - 1);
            }
        }

        return result;
    }

    /**
     * Returns the first position whose entry equals episode, or -1; next and previous rely on this
     * rather than on identity.
     */
    public int indexOfEpisode(PodcastEpisode episode) {
        if ((episodes != null) && (episode != null)) {
            for (int i = 0; i < episodes.size(); i++) {
                PodcastEpisode anEpisode = episodes.get(i);
                if (anEpisode.equals(episode)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Each equal but distinct instance, currentEpisode included, is replaced by its own new
     * PodcastEpisode built from episode, so no slot ends up holding the argument or another slot's
     * object.
     */
    public void updateEpisode(PodcastEpisode episode) {
        if (episode != null) {
            if ((currentEpisode != null) && (episode != currentEpisode)) {
                if (episode.equals(currentEpisode)) {
                    currentEpisode = new PodcastEpisode(episode);
                }
            }
            if (episodes != null) {
                for (int i = 0; i < episodes.size(); i++) {
                    PodcastEpisode anEpisode = episodes.get(i);
                    if ((episode != anEpisode) && (episode.equals(anEpisode))) {
                        episodes.set(i, new PodcastEpisode(episode));
                    }
                }
            }
        }
    }
}
