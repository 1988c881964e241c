/*
 * Turns podcast XML into plain data: parseFeed walks an RSS stream with a pull parser and returns
 * one JsonObject holding a "show" object and an "episodes" array, and parseOpml collects feed urls
 * from outline elements. Both build keys for tag text and attributes through parseAttributes and
 * buildName, which flatten the enclosing tag, the tag and the attribute into dotted names such as
 * "itunes.image.href". Values reach the show or episode objects through mergeObjects and
 * mergeField, and the first value stored for a key is kept. Episode order is checked by pubDate
 * through parseDate, comparePubDate and isDescending, which decides whether parsing can stop early
 * at the limit or must read everything and sort.
 */
package com.garrotec.podcaster.model;

import android.util.Xml;

import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.Profiler;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;

public class PodcastParser {

    private static final String TAG = "PodcastParser";

    /**
     * Parse an episode feed and return show metadata plus episodes in a single Json object
     */
    static JsonObject parseFeed(String url, InputStream feed, int limit) throws Exception {
        JsonObject result;
        // A null stream gives an empty object with neither a "show" nor an "episodes" key, so
        // callers must not assume either is present.
        if (feed != null) {
            result = new JsonObject();
            JsonObject showData = new JsonObject();
            String name;
            String parentTag;
            String namespace;
            // State 0 skips everything before the first channel start tag and state 1 reads the
            // channel. The channel tag's own attributes are never recorded, because its event only
            // flips the state.
            int state = 0;
            // Collects text and CDATA across events and is emptied only when a leaf tag closes, so
            // whitespace left over from earlier tags reaches the next value and is removed by
            // trim.
            StringBuilder buffer = new StringBuilder();
            ArrayList<JsonObject> episodes = new ArrayList<>();
            JsonObject episode = null;
            // True from an item's start tag to its end tag; it routes values to episode instead of
            // showData.
            boolean recordEpisode;
            // Stays true while each committed item is strictly older than the one before it; once
            // false it never becomes true again.
            boolean orderedFeed = true;
            Profiler profiler = new Profiler();

            profiler.start("PodcastParser: " + url); // *** Start Profiling

            // Create pull parser without namespace processing
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the pull parser detect the encoding from the stream itself.
            parser.setInput(feed, null);

            // parentTag is the open tag whose text is pending, namespace is the tag enclosing it,
            // and parents holds the enclosing tags further out; inside <channel><image><url>,
            // parentTag is "url", namespace is "image" and parents holds "".
            Stack<String> parents = new Stack<>();
            parentTag = "";
            namespace = "";
            recordEpisode = false;

            // Exceptions from the parser are not caught here and reach the caller, as parseFeed
            // declares throws Exception.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                int eventType = parser.getEventType();
                name = parser.getName();

                if (state == 0) {
                    // The event type is tested first, so getName, which is null for text events,
                    // is only compared on start tags.
                    if ((eventType == XmlPullParser.START_TAG) && (name.equalsIgnoreCase("channel"))) {
                        state = 1;
                    }
                } else {
                    // Commit the current tag if needed
                    if (eventType == XmlPullParser.START_TAG) {
                        // A still-pending tag means the new tag is its child, so the current
                        // enclosing tag is saved before moving down a level. Otherwise the
                        // previous sibling has already closed, and parentTag briefly takes the
                        // enclosing tag so that the two assignments below leave namespace
                        // unchanged.
                        if (parentTag.length() > 0) {
                            parents.push(namespace);
                        } else {
                            parentTag = namespace;
                        }
                        // An item start begins a fresh episode; its own attributes and everything
                        // up to the item's end tag go into that episode.
                        if (name.equalsIgnoreCase("item")) {
                            recordEpisode = true;
                            episode = new JsonObject();
                        }
                        // Attribute keys are prefixed with the enclosing tag, which is dropped
                        // when it is "item" inside an episode; <enclosure url=...> inside an item
                        // gives the key "enclosure.url".
                        JsonObject attributeObj = parseAttributes(parser, normalizeNamespace(parentTag, recordEpisode), name);
                        if ((attributeObj != null) && (attributeObj.entrySet().size() > 0)) {
                            if (recordEpisode) {
                                mergeObjects(episode, attributeObj, false);
                            } else {
                                mergeObjects(showData, attributeObj, false);
                            }
                        }
                        namespace = parentTag;
                        parentTag = name;
                    } else if ((eventType == XmlPullParser.TEXT) || (eventType == XmlPullParser.CDSECT)) {
                        buffer.append(parser.getText());
                    } else if (eventType == XmlPullParser.END_TAG) {
                        // Closing the pending tag stores its trimmed text under namespace.tag, or
                        // under just the tag inside an item or directly under channel. For
                        // <pubDate> in an item the key is "pubDate", which comparePubDate reads.
                        // Empty text stores nothing.
                        if (parentTag.equalsIgnoreCase(name)) { // Same state
                            // Record the value
                            String value = buffer.toString().trim();
                            if (value.length() > 0) {
                                String aName = buildName(normalizeNamespace(namespace, recordEpisode), parentTag, "");
                                JsonPrimitive primitive = new JsonPrimitive(value);
                                if (recordEpisode) {
                                    mergeField(episode, aName, primitive, false);
                                } else {
                                    mergeField(showData, aName, primitive, false);
                                }
                            }
                            // Clearing parentTag marks that the next start tag is a sibling, not a
                            // child.
                            parentTag = "";
                            buffer.setLength(0);
                        } else if (namespace.equalsIgnoreCase(name)) { // Pop state
                            if (namespace.equalsIgnoreCase("item")) { // Commit episode
                                if (episode != null) {
                                    // Each item from the second on is compared to the one just
                                    // committed.
                                    if (orderedFeed && (episodes.size() > 0)) {
                                        // isDescending is true only when the new item's date is
                                        // strictly earlier than the previous one's, so two items
                                        // with equal dates turn off the early stop.
                                        orderedFeed = isDescending(episode, episodes.get(episodes.size() - 1).getAsJsonObject());
                                        if (!orderedFeed) {
                                            Log.d(TAG, "Parser found that rss feed at " + url + " is not in descending order " +
                                                    "and will parse the entire feed.");
                                        }
                                    }
                                    episodes.add(episode);
                                }
                                recordEpisode = false;
                                episode = null;
                            }
                            namespace = parents.pop();
                        }

                        // Checked on every end tag, so with limit 3 in a descending feed parsing
                        // stops right after the third item closes; a limit of 0 or less never
                        // stops early.
                        if (orderedFeed && (limit > 0) && (episodes.size() >= limit)) {
                            Log.d(TAG, "Parser hit episode limit of " + limit);
                            break;
                        }

                        // Anything after the channel closes is ignored.
                        if (name.equalsIgnoreCase("channel")) {
                            break;
                        }
                    }
                }
            }

            if (!orderedFeed) {
                // The parser didn't encounter episodes in a descending order, so we really don't know
                // where the desired limit was reached. As a result, we have to sort the episodes
                // by descending publish date and then apply the limit
                Collections.sort(episodes, new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject lhs, JsonObject rhs) {
                        // The arguments are swapped so that the newest date sorts first.
                        return comparePubDate(rhs, lhs);
                    }
                });
            }

            // In an ordered feed this is a no-op because parsing stopped exactly at the limit;
            // otherwise it keeps the newest limit entries after sorting.
            if ((limit > 0) && (episodes.size() > limit)) {
                episodes.subList(limit, episodes.size()).clear();
            }

            JsonArray episodeArray = new JsonArray();
            for (int i = 0; i < episodes.size(); i++) {
                episodeArray.add(episodes.get(i));
            }

            result.add("show", showData);
            result.add("episodes", episodeArray);

            profiler.stop(); // *** Stop Profiling
        } else {
            result = new JsonObject();
        }

        return result;
    }

    /**
     * Returns an object keyed by buildName(parentTag, name, attribute) and skips attributes whose
     * trimmed name or value is empty. A null parser or name gives an empty object, never null.
     */
    private static JsonObject parseAttributes(XmlPullParser parser, String parentTag, String name) {
        JsonObject result = new JsonObject();

        if ((parser != null) && (name != null)) {
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                String aName = parser.getAttributeName(i).trim();
                String value = parser.getAttributeValue(i).trim();
                if ((aName.length() > 0) && (value.length() > 0)) {
                    JsonPrimitive primitive = new JsonPrimitive(value);
                    result.add(buildName(parentTag, name, aName), primitive);
                }
            }
        }

        return result;
    }

    /**
     * Joins the non-empty parts with dots and turns every colon into a dot, so ("itunes:owner",
     * "itunes:email", "") gives "itunes.owner.itunes.email". An empty or null tag gives ""
     * whatever the other parts are.
     */
    private static String buildName(String namespace, String tag, String element) {
        String result = "";
        if ((tag != null) && (tag.length() != 0)) {
            StringBuilder buffer = new StringBuilder();
            if ((namespace != null) && (namespace.length() > 0)) {
                buffer.append(namespace.replace(":", ".")).append(".");
            }
            buffer.append(tag.replace(":", "."));
            if ((element != null) && (element.length() > 0)) {
                buffer.append(".").append(element.replace(":", "."));
            }
            result = buffer.toString();
        }

        return result;
    }

    /**
     * Drops "item" as the enclosing tag while an episode is being recorded, so episode fields are
     * stored without an "item." prefix; null becomes "".
     */
    private static String normalizeNamespace(String namespace, boolean recordEpisode) {
        String result;
        if (namespace == null) {
            result = "";
        } else if ((recordEpisode) && (namespace.equalsIgnoreCase("item"))) {
            result = "";
        } else {
            result = namespace;
        }

        return result;
    }

    /**
     * Tries the three patterns in order and keeps the first that parses. Locale.US keeps English
     * day and month names whatever the device locale, and the zone-less pattern reads the time in
     * the default time zone. Null or empty input returns null without logging, while unparsable
     * text returns null and logs.
     */
    public static Date parseDate(String value) {
        Date result = null;
        if ((value != null) && (value.length() != 0)) {
            List<SimpleDateFormat> formats = new ArrayList<>();
            formats.add(new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss Z", Locale.US));  // Mon, 15 Jan 2008 09:00:00 EST
            formats.add(new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss z", Locale.US));  // Mon, 15 Jan 2008 09:00:00 GMT
            formats.add(new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss", Locale.US));    // Mon, 15 Jan 2008 09:00:00
            for (int i = 0; i < formats.size(); i++) {
                // SimpleDateFormat.parse throws on a mismatch, so each failure just moves on to
                // the next pattern.
                try {
                    result = formats.get(i).parse(value);
                    if (result != null) break;
                } catch (Exception ignored) {
                }
            }
            if (result == null) {
                Log.e(TAG, "Failed to parse date in format: " + value);
            }
        }

        return result;
    }

    /**
     * Parses an outline xml file and returns the found podcast urls
     *
     * @return The list of podcast feed urls found in the xml structure
     */
    static List<String> parseOpml(InputStream opmlStream) {
        List<String> result = new ArrayList<>();

        // Any exception is logged and the urls found so far are returned.
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(opmlStream, null);
            parser.nextTag();
            // require throws when the root element is not opml, which ends the parse with an empty
            // list.
            parser.require(XmlPullParser.START_TAG, null, "opml");

            parser.nextTag(); // opml/body

            // The loop starts with the token after the element reached above, so that element
            // itself is never checked as an outline.
            while (parser.nextToken() != XmlPullParser.END_DOCUMENT) {
                int eventType = parser.getEventType();
                String name = parser.getName();

                // Every token in the document is visited, so nested outlines are found too.
                if ((eventType == XmlPullParser.START_TAG) && (name.equalsIgnoreCase("outline"))) {
                    // We found an outline element, so collect its feed url
                    JsonObject outlineObj = parseAttributes(parser, null, name);
                    // xmlUrl is preferred and url is the fallback; the keys carry the "outline."
                    // prefix because buildName is given the tag name.
                    String url = JsonHelper.getString(outlineObj, "outline.xmlUrl", "");
                    if (url.length() == 0) {
                        url = JsonHelper.getString(outlineObj, "outline.url", "");
                    }
                    // A url already collected is skipped, so the list keeps first-seen order
                    // without duplicates.
                    if ((url.length() > 0) && (!result.contains(url))) {
                        result.add(url);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse OPXML feed: " + e.getMessage());
        }

        return result;
    }

    /**
     * Applies mergeField to each entry; a null object leaves the destination unchanged.
     */
    private static void mergeObjects(JsonObject destObj, JsonObject srcObj, boolean preserveSrc) {
        if ((destObj != null) && (srcObj != null)) {
            for (Map.Entry<String, JsonElement> entry : srcObj.entrySet()) {
                JsonElement jsonValue = entry.getValue();
                String path = entry.getKey();
                mergeField(destObj, path, jsonValue, preserveSrc);
            }
        }
    }

    /**
     * Ignores null or empty paths and null values. A missing key is added. An existing key is kept
     * unless preserveSrc is true, in which case the values are gathered in an array without
     * duplicates: "a" then "b" gives ["a","b"], and "b" again leaves it as it is. Every call in
     * this file passes false, so the first value seen for a key wins.
     */
    private static void mergeField(JsonObject destObj, String path, JsonElement value, boolean preserveSrc) {
        if ((destObj != null) && (path != null) && (path.length() != 0) && (value != null)) {
            if (!destObj.has(path)) {
                destObj.add(path, value);
            } else if (preserveSrc) {
                JsonArray array;
                JsonElement destValue = destObj.get(path);

                // We need to merge this value with the values that are already present.
                if (destValue.equals(value)) {
                    return; // Nothing to do
                } else if (destValue.isJsonArray()) {
                    array = destValue.getAsJsonArray();
                } else {
                    array = new JsonArray();
                    array.add(destValue);
                }
                if (!array.contains(value)) {
                    array.add(value);
                }
                destObj.remove(path);
                destObj.add(path, array);
            }
        }
    }

    /**
     * True only when a's pubDate is strictly earlier than b's: 9 Jan against 10 Jan gives true,
     * and equal dates give false.
     */
    private static boolean isDescending(JsonObject a, JsonObject b) {
        return comparePubDate(a, b) < 0;
    }

    /**
     * A missing or unparsable pubDate is replaced by the current time, so such an entry compares
     * as newer than any past date.
     */
    private static int comparePubDate(JsonObject left, JsonObject right) {
        Date leftDate = parseDate(JsonHelper.getString(left, "pubDate", ""));
        if (leftDate == null) {
            leftDate = new Date();
        }
        Date rightDate = parseDate(JsonHelper.getString(right, "pubDate", ""));
        if (rightDate == null) {
            rightDate = new Date();
        }
        return leftDate.compareTo(rightDate);
    }
}
