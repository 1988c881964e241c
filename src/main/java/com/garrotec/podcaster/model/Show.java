/*
 * Holds one show's metadata, download counters and bit flags, with a changed mark that addFlags,
 * removeFlags and mergeFrom set and clearChanged resets. mergeFrom folds another instance with the
 * same guid into this one field by field. aggregate sums the counters of several shows into one
 * whose guid lists theirs joined by commas, which hasMultipleGuids detects. equals and hashCode
 * read the same fields and call methods on the string fields directly, so those fields must stay
 * non-null, as the constructors leave them. getTitle and getSummary render the stored HTML text.
 */
package com.garrotec.podcaster.model;

import android.text.Html;

import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.Utils;

import java.util.List;

public class Show {

    public String guid;
    public String title;
    public String summary;
    public String website;
    public String rssUrl;
    public String url;
    public String imageUrl;
    public String category;
    public String updated;
    public long totalMinutes;
    public long unsyncedMinutes;
    /**
     * Bit set changed through addFlags and removeFlags, which also set the changed mark.
     */
    public long flags;
    /**
     * The fields from here down are transient, so Java serialization and any serializer that
     * honors the modifier skip them.
     */
    public transient String ownerName;
    public transient String ownerEmail;
    public transient String feedUrl;
    public transient String extraInfo;
    public transient long total;
    public transient long downloadedCount;
    public transient long downloadedSize;
    public transient long newCount;
    public transient long favoriteCount;
    public transient long bookmarkedCount;
    /** Title and date of the newest episode at the last fetch (firebase "latest" and "recent"). */
    public transient String latestEpisodeTitle;
    public transient String latestEpisodeDate;
    /**
     * The copy constructor does not copy this mark, and neither equals nor hashCode compares it.
     */
    private transient boolean changed;

    /**
     * Every string starts as "" and every number as 0; equals, hashCode and mergeFrom depend on
     * the strings being non-null.
     */
    public Show() {
        guid = "";
        title = "";
        summary = "";
        website = "";
        rssUrl = "";
        url = "";
        imageUrl = "";
        category = "";
        updated = "";
        totalMinutes = 0;
        unsyncedMinutes = 0;
        flags = 0;
        ownerName = "";
        ownerEmail = "";
        feedUrl = "";
        extraInfo = "";
        total = 0;
        downloadedCount = 0;
        downloadedSize = 0;
        newCount = 0;
        bookmarkedCount = 0;
        latestEpisodeTitle = "";
        latestEpisodeDate = "";
        changed = false;
    }

    /**
     * Copies every field except changed, which stays false; a null source yields the same empty
     * show as the no-argument constructor.
     */
    public Show(Show srcShow) {
        this();
        if (srcShow != null) {
            this.guid = srcShow.guid;
            this.title = srcShow.title;
            this.summary = srcShow.summary;
            this.website = srcShow.website;
            this.rssUrl = srcShow.rssUrl;
            this.url = srcShow.url;
            this.imageUrl = srcShow.imageUrl;
            this.category = srcShow.category;
            this.updated = srcShow.updated;
            this.totalMinutes = srcShow.totalMinutes;
            this.unsyncedMinutes = srcShow.unsyncedMinutes;
            this.flags = srcShow.flags;
            this.ownerName = srcShow.ownerName;
            this.ownerEmail = srcShow.ownerEmail;
            this.feedUrl = srcShow.feedUrl;
            this.extraInfo = srcShow.extraInfo;
            this.total = srcShow.total;
            this.downloadedCount = srcShow.downloadedCount;
            this.downloadedSize = srcShow.downloadedSize;
            this.newCount = srcShow.newCount;
            this.favoriteCount = srcShow.favoriteCount;
            this.bookmarkedCount = srcShow.bookmarkedCount;
            this.latestEpisodeTitle = srcShow.latestEpisodeTitle;
            this.latestEpisodeDate = srcShow.latestEpisodeDate;
        }
    }

    /**
     * Resets requestShow's counters, then for each show with a non-empty guid appends that guid
     * after a comma and adds its counters: a guid of "" with shows "a" and "b" becomes "a,b".
     * requestShow's own guid is not cleared first, and totalMinutes, unsyncedMinutes and flags are
     * not summed.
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
                    requestShow.downloadedSize += aShow.downloadedSize;
                    requestShow.downloadedCount += aShow.downloadedCount;
                    requestShow.newCount += aShow.newCount;
                    requestShow.favoriteCount += aShow.favoriteCount;
                    requestShow.bookmarkedCount += aShow.bookmarkedCount;
                }
            }
        }
    }

    /**
     * ORs in the new bits and then enforces the exclusions: flags 0x101 with addFlags(2) gives
     * 0x103 and then 2. The exclusions also apply to bits that were already set, and changed is
     * set only if the final value differs.
     */
    public void addFlags(long newFlags) {
        long result = flags | newFlags;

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
     * True for an empty guid or for a comma-joined list such as one built by aggregate.
     */
    public boolean hasMultipleGuids() {
        return (guid.length() == 0) || (guid.contains(","));
    }

    /**
     * Only a source with exactly the same guid is merged; otherwise nothing changes, an error is
     * logged and false is returned. Each field is taken from the source when Utils.acceptMerge
     * allows it; favoriteCount and the latest-episode fields are not merged.
     */
    public boolean mergeFrom(Show srcShow) {
        boolean result;
        if ((srcShow != null) && (guid.equals(srcShow.guid))) {
            boolean merged = Utils.acceptMerge(title, srcShow.title);
            changed |= merged;
            if (merged) {
                title = srcShow.title;
            }

            merged = Utils.acceptMerge(summary, srcShow.summary);
            changed |= merged;
            if (merged) {
                summary = srcShow.summary;
            }
            merged = Utils.acceptMerge(website, srcShow.website);
            changed |= merged;
            if (merged) {
                website = srcShow.website;
            }

            merged = Utils.acceptMerge(rssUrl, srcShow.rssUrl);
            changed |= merged;
            if (merged) {
                rssUrl = srcShow.rssUrl;
            }
            merged = Utils.acceptMerge(url, srcShow.url);
            changed |= merged;
            if (merged) {
                url = srcShow.url;
            }
            merged = Utils.acceptMerge(imageUrl, srcShow.imageUrl);
            changed |= merged;
            if (merged) {
                imageUrl = srcShow.imageUrl;
            }
            merged = Utils.acceptMerge(category, srcShow.category);
            changed |= merged;
            if (merged) {
                category = srcShow.category;
            }

            merged = Utils.acceptMerge(updated, srcShow.updated);
            changed |= merged;
            if (merged) {
                updated = srcShow.updated;
            }
            merged = Utils.acceptMerge(totalMinutes, srcShow.totalMinutes);
            changed |= merged;
            if (merged) {
                totalMinutes = srcShow.totalMinutes;
            }
            merged = Utils.acceptMerge(unsyncedMinutes, srcShow.unsyncedMinutes);
            changed |= merged;
            if (merged) {
                unsyncedMinutes = srcShow.unsyncedMinutes;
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
            merged = Utils.acceptMerge(ownerName, srcShow.ownerName);
            changed |= merged;
            if (merged) {
                ownerName = srcShow.ownerName;
            }
            merged = Utils.acceptMerge(ownerEmail, srcShow.ownerEmail);
            changed |= merged;
            if (merged) {
                ownerEmail = srcShow.ownerEmail;
            }

            merged = Utils.acceptMerge(total, srcShow.total);
            changed |= merged;
            if (merged) {
                total = srcShow.total;
            }
            merged = Utils.acceptMerge(downloadedCount, srcShow.downloadedCount);
            changed |= merged;
            if (merged) {
                downloadedCount = srcShow.downloadedCount;
            }
            merged = Utils.acceptMerge(downloadedSize, srcShow.downloadedSize);
            changed |= merged;
            if (merged) {
                downloadedSize = srcShow.downloadedSize;
            }
            merged = Utils.acceptMerge(newCount, srcShow.newCount);
            changed |= merged;
            if (merged) {
                newCount = srcShow.newCount;
            }
            merged = Utils.acceptMerge(bookmarkedCount, srcShow.bookmarkedCount);
            changed |= merged;
            if (merged) {
                bookmarkedCount = srcShow.bookmarkedCount;
            }

            // Flags are combined through addFlags rather than replaced, so bits already set here
            // stay, apart from the exclusions that addFlags applies.
            addFlags(srcShow.flags);
            // Returns the changed mark, which also reflects changes made before this call unless
            // clearChanged ran in between.
            result = changed;
        } else {
            Log.e("PodcastShow", "Illegal merge operation attempted for show!");
            result = false;
        }

        return result;
    }

    /**
     * Case-insensitive substring match on the raw title or summary text, lowercased with the
     * default locale; a null or empty query never matches.
     */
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

    /**
     * Clears the given bits; changed is set only if at least one of them was set.
     */
    public void removeFlags(long oldFlags) {
        long result = flags & (~oldFlags);
        if (result != flags) {
            flags = result;
            changed = true;
        }
    }

    public boolean needsAttention() {
        return (hasFlag(131072L) || hasFlag(262144L));
    }

    /**
     * For total 10, downloadedCount 3 and a positive downloadedSize it gives "3 / 10 / " followed
     * by the size text. A negative count shows as 0, and a total of 0 or less gives "".
     */
    public String progressLabel() {
        StringBuilder sb = new StringBuilder("");
        if (total > 0) {
            sb.append((downloadedCount < 0 ? 0 : downloadedCount)).append(" / ").append(total);
            if (downloadedSize > 0) {
                sb.append(" / ").append(Utils.convertSizeToString(downloadedSize));
            }
        }

        return sb.toString();
    }

    public boolean hasFlag(long flag) {
        return BitFlags.anyBitsSet(flags, flag);
    }

    /**
     * Clears the six counters that aggregate sums; totalMinutes and unsyncedMinutes are left as
     * they are.
     */
    public void resetCounters() {
        total = 0;
        downloadedSize = 0;
        downloadedCount = 0;
        bookmarkedCount = 0;
        newCount = 0;
        favoriteCount = 0;
    }

    /**
     * Requires both guid and url to be non-empty; PodcastState.isReady depends on this.
     */
    public boolean hasIdentity() {
        return ((guid != null) && (guid.length() > 0) && (url != null) && (url.length() > 0));
    }

    /**
     * Compares transient progress fields too, but leaves out favoriteCount and changed, matching
     * hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Show show = (Show) o;

        if (total != show.total) return false;
        if (downloadedCount != show.downloadedCount) return false;
        if (downloadedSize != show.downloadedSize) return false;
        if (newCount != show.newCount) return false;
        if (bookmarkedCount != show.bookmarkedCount) return false;
        if (totalMinutes != show.totalMinutes) return false;
        if (unsyncedMinutes != show.unsyncedMinutes) return false;
        if (flags != show.flags) return false;
        if (!guid.equals(show.guid)) return false;
        if (!title.equals(show.title)) return false;
        if (!summary.equals(show.summary)) return false;
        if (!website.equals(show.website)) return false;
        if (!rssUrl.equals(show.rssUrl)) return false;
        if (!url.equals(show.url)) return false;
        if (!imageUrl.equals(show.imageUrl)) return false;
        if (!category.equals(show.category)) return false;
        if (!updated.equals(show.updated)) return false;
        if (!ownerName.equals(show.ownerName)) return false;
        if (!ownerEmail.equals(show.ownerEmail)) return false;
        if (!feedUrl.equals(show.feedUrl)) return false;
        return extraInfo.equals(show.extraInfo);

    }

    public boolean isChanged() {
        return changed;
    }

    public void clearChanged() {
        changed = false;
    }


    /**
     * Folds each long into an int by XOR of its high and low halves and combines the fields with
     * the multiplier 31. It covers the same fields that equals compares, so equal shows get equal
     * hashes.
     */
    @Override
    public int hashCode() {
        int result = guid.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + summary.hashCode();
        result = 31 * result + website.hashCode();
        result = 31 * result + rssUrl.hashCode();
        result = 31 * result + url.hashCode();
        result = 31 * result + imageUrl.hashCode();
        result = 31 * result + category.hashCode();
        result = 31 * result + updated.hashCode();
        result = 31 * result + ownerName.hashCode();
        result = 31 * result + ownerEmail.hashCode();
        result = 31 * result + feedUrl.hashCode();
        result = 31 * result + extraInfo.hashCode();
        result = 31 * result + (int) (total ^ (total >>> 32));
        result = 31 * result + (int) (downloadedCount ^ (downloadedCount >>> 32));
        result = 31 * result + (int) (downloadedSize ^ (downloadedSize >>> 32));
        result = 31 * result + (int) (newCount ^ (newCount >>> 32));
        result = 31 * result + (int) (bookmarkedCount ^ (bookmarkedCount >>> 32));
        result = 31 * result + (int) (totalMinutes ^ (totalMinutes >>> 32));
        result = 31 * result + (int) (unsyncedMinutes ^ (unsyncedMinutes >>> 32));
        result = 31 * result + (int) (flags ^ (flags >>> 32));
        return result;
    }

    public String getRssUrl() {
        // Falls back to url when there is no rss url.
        return (rssUrl != null && rssUrl.length() > 0 ? rssUrl : url);
    }

    /**
     * Html.fromHtml turns markup and entities in the stored title into styled text; a null or
     * empty title gives "".
     */
    public CharSequence getTitle() {
        return ((title == null || title.length() == 0) ? "" : Html.fromHtml(title));
    }

    /**
     * Same rendering as getTitle, applied to the summary.
     */
    public CharSequence getSummary() {
        return ((summary == null || summary.length() == 0) ? "" : Html.fromHtml(summary));
    }
}
