package com.garrotec.podcaster.model;

import android.text.Html;

import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.Utils;

import java.util.List;

/**
 * Show metadata; transient fields are per-run progress and paths that are not serialized, and
 * changed records whether a merge or a flag edit altered this show.
 */
public class Show {

    public String guid;
    public String title;
    public String summary;
    public String author;
    public String imageUrl;
    public String url;
    public String category;
    public String copyright;
    public String owner;
    public long publishedAt;
    public long updatedAt;
    public long flags;
    public transient String localPath;
    public transient String progressText;
    public transient String feedUrl;
    public transient String extraInfo;
    public transient long total;
    public transient long completed;
    public transient long totalSize;
    public transient long soFar;
    public transient long skipped;
    public transient long playback;
    /** Title and date of the newest episode at the last fetch (firebase "latest" and "recent"). */
    public transient String downloadUrl;
    public transient String localFile;
    private transient boolean changed;

    public Show() {
        guid = "";
        title = "";
        summary = "";
        author = "";
        imageUrl = "";
        url = "";
        category = "";
        copyright = "";
        owner = "";
        publishedAt = 0;
        updatedAt = 0;
        flags = 0;
        localPath = "";
        progressText = "";
        feedUrl = "";
        extraInfo = "";
        total = 0;
        completed = 0;
        totalSize = 0;
        soFar = 0;
        playback = 0;
        downloadUrl = "";
        localFile = "";
        changed = false;
    }

    /**
     * Copies every field except changed, which starts false.
     */
    public Show(Show srcShow) {
        this();
        if (srcShow != null) {
            this.guid = srcShow.guid;
            this.title = srcShow.title;
            this.summary = srcShow.summary;
            this.author = srcShow.author;
            this.imageUrl = srcShow.imageUrl;
            this.url = srcShow.url;
            this.category = srcShow.category;
            this.copyright = srcShow.copyright;
            this.owner = srcShow.owner;
            this.publishedAt = srcShow.publishedAt;
            this.updatedAt = srcShow.updatedAt;
            this.flags = srcShow.flags;
            this.localPath = srcShow.localPath;
            this.progressText = srcShow.progressText;
            this.feedUrl = srcShow.feedUrl;
            this.extraInfo = srcShow.extraInfo;
            this.total = srcShow.total;
            this.completed = srcShow.completed;
            this.totalSize = srcShow.totalSize;
            this.soFar = srcShow.soFar;
            this.skipped = srcShow.skipped;
            this.playback = srcShow.playback;
            this.downloadUrl = srcShow.downloadUrl;
            this.localFile = srcShow.localFile;
        }
    }

    /**
     * Joins the guids of contributing shows with commas and sums their counters into requestShow;
     * shows with an empty guid are skipped. For example guids "a" and "b" with totals 3 and 4 give
     * "a,b" and 7.
     */
    public static void aggregate(Show requestShow, List<Show> shows) {
        if ((requestShow != null) && (shows != null)) {
            requestShow.resetCounters();
            for (int i = 0; i < shows.size(); i++) {
                Show aShow = shows.get(i);
                if (aShow.guid.length() > 0) {
                    if (requestShow.guid.length() > 0) {
                        requestShow.guid = requestShow.guid + ",";
                    }
                    requestShow.guid = requestShow.guid + aShow.guid;
                    requestShow.total += aShow.total;
                    requestShow.totalSize += aShow.totalSize;
                    requestShow.completed += aShow.completed;
                    requestShow.soFar += aShow.soFar;
                    requestShow.skipped += aShow.skipped;
                    requestShow.playback += aShow.playback;
                }
            }
        }
    }

    public void addFlags(long newFlags) {
        long result = flags | newFlags;

        // The exclusions apply after the union, so adding 8 clears a 4 that is already set, and 4
        // and 8 are never both set afterwards.
        if ((result & 8L) > 0) {
            // Flag 8 excludes flag 4
            result &= ~4L;
        }
        if ((result & 2L) > 0) {
            // Flag 2 excludes flags 1 and 0x100
            result &= ~1L;
            result &= ~0x100L;
        }
        if (result != flags) {
            flags = result;
            changed = true;
        }
    }

    /**
     * Also true for an empty guid, so a show with no identity is treated like an aggregate.
     */
    public boolean hasMultipleGuids() {
        return (guid.length() == 0) || (guid.contains(","));
    }

    public boolean mergeFrom(Show srcShow) {
        boolean result;
        // Merges only shows with the same guid; a mismatch or null source logs an error and
        // changes nothing.
        if ((srcShow != null) && (guid.equals(srcShow.guid))) {
            boolean merged = Utils.acceptMerge(title, srcShow.title);
            changed |= merged;
            // Utils.acceptMerge decides for each field whether the source value replaces the
            // current one.
            if (merged) {
                title = srcShow.title;
            }

            merged = Utils.acceptMerge(summary, srcShow.summary);
            changed |= merged;
            if (merged) {
                summary = srcShow.summary;
            }
            merged = Utils.acceptMerge(author, srcShow.author);
            changed |= merged;
            if (merged) {
                author = srcShow.author;
            }

            merged = Utils.acceptMerge(imageUrl, srcShow.imageUrl);
            changed |= merged;
            if (merged) {
                imageUrl = srcShow.imageUrl;
            }
            merged = Utils.acceptMerge(url, srcShow.url);
            changed |= merged;
            if (merged) {
                url = srcShow.url;
            }
            merged = Utils.acceptMerge(category, srcShow.category);
            changed |= merged;
            if (merged) {
                category = srcShow.category;
            }
            merged = Utils.acceptMerge(copyright, srcShow.copyright);
            changed |= merged;
            if (merged) {
                copyright = srcShow.copyright;
            }

            merged = Utils.acceptMerge(owner, srcShow.owner);
            changed |= merged;
            if (merged) {
                owner = srcShow.owner;
            }
            merged = Utils.acceptMerge(publishedAt, srcShow.publishedAt);
            changed |= merged;
            if (merged) {
                publishedAt = srcShow.publishedAt;
            }
            merged = Utils.acceptMerge(updatedAt, srcShow.updatedAt);
            changed |= merged;
            if (merged) {
                updatedAt = srcShow.updatedAt;
            }

            merged = Utils.acceptMerge(feedUrl, srcShow.feedUrl);
            changed |= merged;
            if (merged) {
                feedUrl = srcShow.feedUrl;
            }
            merged = Utils.acceptMerge(extraInfo, srcShow.extraInfo);
            changed |= merged;
            if (merged) {
                extraInfo = srcShow.extraInfo;
            }
            merged = Utils.acceptMerge(localPath, srcShow.localPath);
            changed |= merged;
            if (merged) {
                localPath = srcShow.localPath;
            }
            merged = Utils.acceptMerge(progressText, srcShow.progressText);
            changed |= merged;
            if (merged) {
                progressText = srcShow.progressText;
            }

            merged = Utils.acceptMerge(total, srcShow.total);
            changed |= merged;
            if (merged) {
                total = srcShow.total;
            }
            merged = Utils.acceptMerge(completed, srcShow.completed);
            changed |= merged;
            if (merged) {
                completed = srcShow.completed;
            }
            merged = Utils.acceptMerge(totalSize, srcShow.totalSize);
            changed |= merged;
            if (merged) {
                totalSize = srcShow.totalSize;
            }
            merged = Utils.acceptMerge(soFar, srcShow.soFar);
            changed |= merged;
            if (merged) {
                soFar = srcShow.soFar;
            }
            merged = Utils.acceptMerge(playback, srcShow.playback);
            changed |= merged;
            if (merged) {
                playback = srcShow.playback;
            }

            // Flags are combined by union through addFlags, so flags are only ever added here,
            // never removed, apart from the exclusions addFlags applies.
            addFlags(srcShow.flags);
            // Returns the accumulated changed flag, so it can be true from an earlier edit even
            // when this merge altered nothing.
            result = changed;
        } else {
            Log.e("PodcastShow", "Illegal merge operation attempted for show!");
            result = false;
        }

        return result;
    }

    public boolean matchesQuery(String query) {
        boolean result = false;

        if ((query != null) && (query.length() != 0)) {
            String lowerQuery = query.toLowerCase();
            String lowerTitle = (title != null ? title.toLowerCase() : "");
            String lowerSummary = (summary != null ? summary.toLowerCase() : "");
            result = (lowerTitle.contains(lowerQuery) || lowerSummary.contains(lowerQuery));
        }

        return result;
    }

    public void removeFlags(long oldFlags) {
        long result = flags & (~oldFlags);
        if (result != flags) {
            flags = result;
            changed = true;
        }
    }

    public boolean needsAttention() {
        // Bits 131072 and 262144 are each enough on their own to flag the show.
        return (hasFlag(131072L) || hasFlag(262144L));
    }

    public String progressLabel() {
        StringBuilder sb = new StringBuilder("");
        if (total > 0) {
            // A negative completed is shown as 0, e.g. "0 / 12 / " followed by the formatted size.
            sb.append((completed < 0 ? 0 : completed)).append(" / ").append(total);
            if (totalSize > 0) {
                sb.append(" / ").append(Utils.convertSizeToString(totalSize));
            }
        }

        return sb.toString();
    }

    public boolean hasFlag(long flag) {
        return BitFlags.anyBitsSet(flags, flag);
    }

    public void resetCounters() {
        total = 0;
        totalSize = 0;
        completed = 0;
        playback = 0;
        soFar = 0;
        skipped = 0;
    }

    public boolean hasIdentity() {
        return ((guid != null) && (guid.length() > 0) && (url != null) && (url.length() > 0));
    }

    /**
     * Compares transient progress fields too, but leaves out skipped and changed, matching
     * hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Show show = (Show) o;

        if (total != show.total) return false;
        if (completed != show.completed) return false;
        if (totalSize != show.totalSize) return false;
        if (soFar != show.soFar) return false;
        if (playback != show.playback) return false;
        if (publishedAt != show.publishedAt) return false;
        if (updatedAt != show.updatedAt) return false;
        if (flags != show.flags) return false;
        if (!guid.equals(show.guid)) return false;
        if (!title.equals(show.title)) return false;
        if (!summary.equals(show.summary)) return false;
        if (!author.equals(show.author)) return false;
        if (!imageUrl.equals(show.imageUrl)) return false;
        if (!url.equals(show.url)) return false;
        if (!category.equals(show.category)) return false;
        if (!copyright.equals(show.copyright)) return false;
        if (!owner.equals(show.owner)) return false;
        if (!localPath.equals(show.localPath)) return false;
        if (!progressText.equals(show.progressText)) return false;
        if (!feedUrl.equals(show.feedUrl)) return false;
        return extraInfo.equals(show.extraInfo);

    }

    public boolean isChanged() {
        return changed;
    }

    public void clearChanged() {
        changed = false;
    }


    @Override
    public int hashCode() {
        int result = guid.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + summary.hashCode();
        result = 31 * result + author.hashCode();
        result = 31 * result + imageUrl.hashCode();
        result = 31 * result + url.hashCode();
        result = 31 * result + category.hashCode();
        result = 31 * result + copyright.hashCode();
        result = 31 * result + owner.hashCode();
        result = 31 * result + localPath.hashCode();
        result = 31 * result + progressText.hashCode();
        result = 31 * result + feedUrl.hashCode();
        result = 31 * result + extraInfo.hashCode();
        result = 31 * result + (int) (total ^ (total >>> 32));
        result = 31 * result + (int) (completed ^ (completed >>> 32));
        result = 31 * result + (int) (totalSize ^ (totalSize >>> 32));
        result = 31 * result + (int) (soFar ^ (soFar >>> 32));
        result = 31 * result + (int) (playback ^ (playback >>> 32));
        result = 31 * result + (int) (publishedAt ^ (publishedAt >>> 32));
        result = 31 * result + (int) (updatedAt ^ (updatedAt >>> 32));
        result = 31 * result + (int) (flags ^ (flags >>> 32));
        return result;
    }

    public String getImageUrl() {
        // Falls back to url when there is no image url.
        return (imageUrl != null && imageUrl.length() > 0 ? imageUrl : url);
    }

    public CharSequence getTitle() {
        return ((title == null || title.length() == 0) ? "" : Html.fromHtml(title));
    }

    public CharSequence getSummary() {
        return ((summary == null || summary.length() == 0) ? "" : Html.fromHtml(summary));
    }
}
