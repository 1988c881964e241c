/*
 * Holds one podcast episode's feed metadata and per-user listening state, and sets a dirty flag
 * whenever a setter or merge actually changes a field. The progress and bookmarks strings are
 * parsed lazily into ProgressHistory objects by getProgressList and getBookmarkList. After those
 * lists are edited, syncProgress or syncBookmarks must run to write them back into the strings,
 * which are what copies and merges read. merge reconciles an incoming copy of the same episode:
 * feed fields go through Utils.acceptMerge, and listening state goes through mergeStrict, where
 * the side with the later updateStamp wins. Flag bits interact, because setFlags clears bits that
 * conflict with the ones being set.
 */
package com.garrotec.podcaster.model;

import android.text.Html;

import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.Utils;

import java.util.Date;
import java.util.Random;

public class PodcastEpisode
{
	public String uid = "";
	public String podcastUid = "";
	public String title = "";
	public String description = "";
	public String imageUrl = "";
	
	public String mediaUrl = "";
	public String mediaType = "";
	public long mediaSize = 0;
	public long duration = 0;
	
	public String pubDate = "";
	public String updateStamp = "";
	public long position = 0;
	public long flags = 0;
	public String progress = "";
	public String bookmarks = "";

	/**
	 * The transient modifier keeps these caches and bookkeeping out of Java serialization and, by
	 * default, out of Gson.
	 */
	private transient boolean dirty;
	/**
	 * Built from progress on the first getProgressList call; null means the string has not been
	 * parsed yet.
	 */
	private transient ProgressHistory progressList;
	private transient ProgressHistory bookmarkList;
	/**
	 * Cache for getPubDateTime; merge clears it when anything changed.
	 */
	private transient Date cachedPubDate;

	
	public PodcastEpisode()
	{
	}
	
	// Copy Constructor
	public PodcastEpisode(PodcastEpisode source)
	{
		// Copies every string field and the flags, but not the parsed lists, so the copy rebuilds
		// them from its own strings on first use; a null source leaves every field at its default.
		if (source != null)
		{
			this.uid = source.uid;
			this.podcastUid = source.podcastUid;
			this.title = source.title;
			this.description = source.description;
			this.imageUrl = source.imageUrl;

			this.mediaUrl = source.mediaUrl;
			this.mediaType = source.mediaType;
			this.mediaSize = source.mediaSize;
			this.duration = source.duration;

			this.pubDate = source.pubDate;
			this.updateStamp = source.updateStamp;
			this.position = source.position;
			this.flags = source.flags;
			this.progress = source.progress;
			this.bookmarks = source.bookmarks;			

			this.dirty = source.isDirty();
			this.progressList = null;
			this.bookmarkList = null;
		}
		this.cachedPubDate = null;		
	}
	
	public void clearDirty()
	{
		this.dirty = false;
	}
	
	public void markDirty()
	{
		this.dirty = true;
	}
	
	public boolean isDirty()
	{
		return this.dirty;
	}
	
	/**
	 * ORs the given bits into flags and then drops conflicting ones; dirty is set only when the
	 * result differs. Example: with flags 4, setFlags(8) first gives 12, then 4 is cleared,
	 * leaving 8.
	 */
	public void setFlags(long flags)
	{
		long cleared = this.flags | flags;

		// Setting one of these flags clears the ones it conflicts with
		if (BitFlags.anyBitsSet(flags, 8L))
		{
			cleared &= ~4L;
		}
		else if (BitFlags.anyBitsSet(flags, 4L))
		{
			cleared &= ~8L;
		}
		
		// Setting 2 clears 1 and 0x100 even when those were passed in the same call.
		if (BitFlags.anyBitsSet(flags, 2L))
		{
			cleared &= ~1L;
			cleared &= ~0x100L;
		}
		
		// Comparing with the old value keeps an unchanged call from marking the episode dirty.
		if (cleared != this.flags)
		{
			this.flags = cleared;
			this.dirty = true;
		}
	}
	
	public void clearFlags(long flags)
	{
		long newFlags = this.flags & ~flags;
		if (newFlags != this.flags)
		{
			this.flags = newFlags;
			this.dirty = true;
		}
	}
	
	public boolean hasFlag(long flag)
	{
		return BitFlags.anyBitsSet(this.flags, flag);
	}

	/**
	 * Returns this.dirty after the merge, so an episode that was already dirty before the call
	 * reports true even when other adds nothing.
	 */
	public boolean merge(PodcastEpisode other)
	{
		boolean updated = false;
		
		// Only episodes with the same uid can merge; otherwise this object is left untouched, an
		// error is logged and false is returned.
		if (other != null && this.uid.equals(other.uid))
		{
			// Same show, so every feed field may be taken from other.
			if (this.podcastUid.equals(other.podcastUid))
			{
				boolean accepted = Utils.acceptMerge(this.title, other.title);
				this.dirty |= accepted;
				if (accepted) this.title = other.title;

				accepted = Utils.acceptMerge(this.description, other.description);
				this.dirty |= accepted;
				if (accepted) this.description = other.description;
				
				accepted = Utils.acceptMerge(this.imageUrl, other.imageUrl);
				this.dirty |= accepted;
				if (accepted) this.imageUrl = other.imageUrl;
	
				accepted = Utils.acceptMerge(this.mediaUrl, other.mediaUrl);
				this.dirty |= accepted;
				if (accepted) this.mediaUrl = other.mediaUrl;
				
				accepted = Utils.acceptMerge(this.mediaType, other.mediaType);
				this.dirty |= accepted;
				if (accepted) this.mediaType = other.mediaType;

				accepted = Utils.acceptMerge(this.mediaSize, other.mediaSize);
				this.dirty |= accepted;
				if (accepted) this.mediaSize = other.mediaSize;
				
				accepted = Utils.acceptMerge(this.pubDate, other.pubDate);
				this.dirty |= accepted;
				if (accepted) this.pubDate = other.pubDate;
				
				this.dirty |= mergeStrict(other);
				// setFlags only adds other's bits and clears their conflicts, so bits set here but
				// absent in other stay set.
				this.setFlags(other.flags);
			}
			else
			{
				// For a different podcastUid, imageUrl is filled only when this side has none, and
				// the listening state is still merged.
				if (Utils.acceptMerge(this.imageUrl, other.imageUrl) && this.imageUrl.length() == 0)
				{
					this.imageUrl = other.imageUrl;
					this.dirty = true;
				}
				
				this.dirty |= mergeStrict(other);
			}
			
			if (this.dirty)
			{
				// pubDate may have changed, so the parsed date is rebuilt on the next
				// getPubDateTime call.
				cachedPubDate = null;
			}
			updated = this.dirty;
		}
		else
		{
			updated = false;
			Log.e("PodcastEpisode", "Illegal merge operation attempted!");
		}
		
		return updated;
	}
	
	/**
	 * Merges progress state; apart from the listened progress, the other side wins only when its updateStamp
	 * sorts later as a string.
	 */
	public boolean mergeStrict(PodcastEpisode other)
	{
		boolean updated = false;
		
		// Unlike merge, podcastUid is not compared here, which lets merge use it for the
		// cross-show case.
		if (other != null && this.uid.equals(other.uid))
		{
			if (Utils.acceptMerge(this.progress, other.progress))
			{
				// Progress lists are merged range by range rather than replaced, and only when the
				// other side has some.
				if (other.progress.length() > 0)
				{
					// Calling getProgressList on other parses and caches other's progress list as
					// a side effect.
					this.getProgressList().merge(other.getProgressList());
					// The merged ranges are written back into progress, and updated is reported
					// true even if the merged string equals the old one.
					syncProgress();
					updated = true;
				}
			}
			
			if (other.updateStamp.length() > 0)
			{
				// A plain string comparison: it follows time order only when both stamps share the
				// same fixed-width format.
				if (this.updateStamp.length() == 0 || this.updateStamp.compareTo(other.updateStamp) < 0)
				{
					this.updateStamp = other.updateStamp;
					updated = true;
					
					// The newer side's duration is taken only when this side still has 0.
					if (Utils.acceptMerge(this.duration, other.duration, 1L))
					{
						if (this.duration == 0)
						{
							this.duration = other.duration;
							updated = true;
						}
					}
					
					if (Utils.acceptMerge(this.position, other.position, 0L))
					{
						this.position = other.position;
						updated = true;
					}
					
					if (Utils.acceptMerge(this.bookmarks, other.bookmarks, 0))
					{
						// Bookmarks are replaced outright by the newer side, unlike progress.
						this.getBookmarkList().parse(other.bookmarks);
						syncBookmarks();
						updated = true;
					}

					// Favorite is bit 16, and the newer side's value is copied in either
					// direction.
					boolean favorite = this.hasFlag(16L);
					boolean otherFavorite = other.hasFlag(16L);
					
					if (favorite != otherFavorite)
					{
						if (otherFavorite)
						{
							this.setFlags(16L);
						}
						else
						{
							this.clearFlags(16L);
						}

						updated = true;
					}
				}
			}
		}
		else
		{
			updated = false;
			Log.e("PodcastEpisode", "Illegal strict merge operation attempted!");
		}
		
		return updated;
	}
	
	@Override
	public boolean equals(Object other)
	{
		boolean equal = false;
		
		if (this == other)
		{
			equal = true;
		}
		else if (other != null && this.getClass() == other.getClass())
		{
			PodcastEpisode that = (PodcastEpisode)other;
			// Identity is uid plus podcastUid only, and hashCode uses the same two.
			equal = (this.uid.equals(that.uid) && this.podcastUid.equals(that.podcastUid));
		}
		
		return equal;
	}
	
	@Override
	public int hashCode()
	{
		int result = uid.hashCode();
		result = 31 * result + this.podcastUid.hashCode();
		
		return result;
	}
	
	/**
	 * An episode needs a non-empty uid, podcastUid and mediaUrl; title is not checked.
	 */
	public boolean isValid()
	{
		return (this.uid != null && this.uid.length() > 0 && this.podcastUid != null && this.podcastUid.length() > 0 &&
				this.mediaUrl != null && this.mediaUrl.length() > 0);
	}
	
	/**
	 * Parses pubDate once and caches it. When parsing yields null, the current time is cached
	 * instead, so later calls return that same instant until merge clears the cache.
	 */
	public Date getPubDateTime()
	{
		 Date date = null;
		 
		if (cachedPubDate != null)
		{
			date = cachedPubDate;
		}
		else
		{
			cachedPubDate = Utils.getSQLGMTDate(this.pubDate);
			if (cachedPubDate == null)
			{
				cachedPubDate = new Date();
			}
			date = cachedPubDate;
		}
		
		return date;
	}
	
	public CharSequence getTitleSpanned()
	{
		// Html.fromHtml renders markup in the title, so a plain-text title with angle brackets is
		// interpreted as HTML.
		return (this.title != null && this.title.length() != 0) ? Html.fromHtml(this.title) : "";
	}
	
	public String getDurationString()
	{
		String output = "";
		if (duration > 0)
		{
			// duration is in milliseconds and the helper gets whole seconds; for example, 90500 ms
			// becomes 90.
			output = Utils.convertTimeToString(duration / 1000);
		}

		return output;
	}
	
	public void syncProgress()
	{
		if (this.progressList != null)
		{
			String temp = this.progressList.toString();
			// equalsIgnoreCase means a change only in letter case is not written back and does not
			// set dirty.
			if (!progress.equalsIgnoreCase(temp))
			{
				this.progress = temp;
				this.dirty = true;
			}
		}
	}
	
	public ProgressHistory getProgressList()
	{
		if (this.progressList == null)
		{
			// Parsed only on the first call, so a later direct assignment to progress does not
			// refresh an existing list.
			this.progressList = new ProgressHistory(this.progress);
		}
		
		return this.progressList;
	}
	
	public void setPosition(long position)
	{
		// Negative or unchanged positions are ignored, so dirty is not set needlessly.
		if (position >= 0 && position != this.position)
		{
			this.position = position;
			this.dirty = true;
		}
	}

	public void syncBookmarks()
	{
		if (this.bookmarkList != null)
		{
			String temp = this.bookmarkList.toString();
			if (!bookmarks.equalsIgnoreCase(temp))
			{
				this.bookmarks = temp;
				this.dirty = true;
				
				// Flag 32 mirrors whether any bookmarks exist.
				if (bookmarks.length() > 0)
				{
					this.setFlags(32L);
				}
				else
				{
					this.clearFlags(32L);
				}
			}
		}
	}
	
	public ProgressHistory getBookmarkList()
	{
		if (this.bookmarkList == null)
		{
			this.bookmarkList = new ProgressHistory(this.bookmarks);
		}
		
		return this.bookmarkList;
	}
	
	/**
	 * Fills empty fields with sample values and always replaces progress, bookmarks and position
	 * with random data.
	 */
	public void fillDefaults() 
	{
		Random r = new Random();

		if (this.title.length() == 0)
		{
			this.title = "My Podcast";
		}
		
		if (this.mediaUrl.length() == 0)
		{
			this.mediaUrl = "https://media.example/sample-1.mp3";
		}
		
		if (this.uid.length() == 0)
		{
			this.uid = String.valueOf(r.nextInt());
		}

		if (this.podcastUid.length() == 0)
		{
			this.podcastUid = String.valueOf(r.nextInt());
		}
		
		if (this.duration == 0)
		{
			int seconds = 60 + r.nextInt(6000);
			// 60 to 6059 seconds, stored as milliseconds.
			this.duration = seconds * 1000;
		}
		
		// Add some progress entries
		ProgressHistory list = this.getProgressList();
		
		list.clear();
		
		// max is the duration in whole seconds, the unit used for the sample ranges and bookmark
		// points.
		int max = (int)(this.duration / 1000);
		int pos = 0;
		int next = 0;

		// Range lengths and gaps are drawn from delta, which is a tenth of the length capped at
		// 2000 seconds; for example, 3000 s gives 300 and 30000 s gives 2000.
		int delta = max / 10;
		if (delta > 2000)
		{
			delta = 2000;
		}
				
		while (pos <= max)
		{
			next = pos + Utils.randInt(r, 10, delta);
			// The range is added before next is clamped, so the last range can reach past max; the
			// clamp then sets the next start just after max, which ends the loop.
			list.addRange(pos, next);
			
			if (next > max)
			{
				next = max;
			}
			
			pos = next + (Utils.randInt(r, 10, delta) / 4);
		}
		
		// The loop starts at pos 0, so when max is not negative at least one range exists to pick
		// from; its end in seconds becomes the position in milliseconds.
		LongRange entry = list.getRange(Utils.randInt(r, 0, list.getRangeCount() - 1));
		
		this.position = entry.getEnd() * 1000L;

		list = this.getBookmarkList();
		list.clear();
		// pos is reused here as the number of bookmark points to add.
		pos = Utils.randInt(r, 1, 5);
		
		for (int i = 0; i < pos; i++) 
		{
			next = Utils.randInt(r, 0, max);
			list.addPoint(next);
		}
		
		// Writes both lists back into their strings; syncBookmarks also sets or clears flag 32.
		this.syncProgress();
		this.syncBookmarks();
	}	
}
