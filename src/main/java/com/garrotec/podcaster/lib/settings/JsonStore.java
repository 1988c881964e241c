package com.garrotec.podcaster.lib.settings;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.AtomicFile;

import com.garrotec.podcaster.model.JsonHelper;
import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A JSON backed settings store.
 */
public class JsonStore implements SettingsStore
{
    /** Classname for logging. */
    public static final String TAG = "JsonStore";
    // Default to this if no other name specified.
    private static final String DEFAULT_NAME = "settings.json";

    // Root node for the settings, all properties are stored under this. Changes to it and its
    // serialization in save() hold this store's lock.
    private JsonObject _rootNode;
    // Use this to ensure only one async load and save can occur at a time.
    private final Object _fileLock = new Object();
    // This is for reading/writing the file, so stores can set their own name.
    private String _name = DEFAULT_NAME;
    // Our context (app context) for reading files.
    private Context _context;
    // Executor for use by async methods.
    private ExecutorService _settingsExecutor;



    // Constructors

    /**
     * Create a JsonStore from an application context with the default store name..
     * @param appContext The app context. This should probably be the application context.
     */
    public JsonStore(Context appContext)
    {
        init(appContext, DEFAULT_NAME);
    }


    /**
     * Create a JsonStore with an application context and custom name.
     * @param appContext The app context. This should probably be the application context.
     * @param name The name of the backing store (filename).
     */
    public JsonStore(Context appContext, String name)
    {
        init(appContext, name);
    }




    // Public Methods..

    /**
     * Save the values stored in memory to disk. No-op if {@link JsonStore} not loaded.
     */
    public void apply()
    {
        // Queues a full save on the single-thread executor, so saves run one at a time in the
        // order they were requested. Each save writes whatever the tree holds when it runs. If the
        // store is not loaded, save() returns without touching the file.
        new AsyncTask<Void, Void, Void>() {


            @Override
            protected Void doInBackground(Void... params)
            {
                save();
                return null;
            }
        }.executeOnExecutor(_settingsExecutor);
    }


    /**
     * Does nothing until load() has run. Keys are taken off through the iterator so the key set is
     * not changed behind the loop. One save is queued at the end instead of one per key.
     */
    @Override
    public synchronized void clear()
    {
        if (isLoaded())
        {
            final Set<String> entryKeys = _rootNode.keySet();
            // Removes through the iterator rather than by key alone, which would risk a
            // ConcurrentModificationException on the next hasNext().
            for(final Iterator<String> iter = entryKeys.iterator(); iter.hasNext();)
            {
                iter.next();
                iter.remove();
            }
            apply();
        }
    }


    @Override
    public boolean contains(String key)
    {
        boolean found = false;
        if (valid(key) && isLoaded())
        {
            found = _rootNode.has(key);
        }

        return found;
    }


    /**
     * Checks whether the preferences contains a preference.
     * @param group The group of the key.
     * @param key The name of the preference to check.
     * @return True if the preference exists in the preferences, otherwise false.
     */
    public boolean contains(String group, String key)
    {
        boolean found = false;
        // A null or empty group returns false here instead of falling back to the root, unlike the
        // getters.
        if (valid(key) && valid(group) && isLoaded())
        {
            // getChildNode adds an empty group when none usable exists, so this check can add a
            // node to the tree in memory. The node is not written to disk until a later put,
            // remove or clear triggers apply().
            final JsonObject groupNode = getChildNode(group, _rootNode);
            found = groupNode.has(key);
        }

        return found;
    }


    @Override
    public boolean getBool(String key, boolean defVal)
    {
        return getBool(null, key, defVal);
    }


    /**
     * Get a boolean value, optionally from a child group.
     * @param group The child group to get the value from. Use null for root node.
     * @param key The name of the preference to retrieve.
     * @param defVal Value to return if this preference does not exist.
     * @return Boolean value if this is a root node. Return defVal if not exists.
     */
    public boolean getBool(String group, String key, boolean defVal)
    {
        boolean val = defVal;
        if (valid(key) && isLoaded())
        {
            try
            {
                // If the group does not hold the key, the lookup falls through to the root node. A
                // key missing from its group can therefore return a root value with the same name
                // instead of defVal.
                if (valid(group) && contains(group, key))
                {
                    final JsonObject groupNode = getChildNode(group, _rootNode);
                    val = JsonHelper.getBoolean(groupNode, key, defVal);
                }
                else
                {
                    val = JsonHelper.getBoolean(_rootNode, key, defVal);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to lookup boolean value: " + e.getMessage());
            }
        }

        return val;
    }


    @Override
    public float getFloat(String key, float defVal)
    {
        return getFloat(null, key, defVal);
    }


    /**
     * Get a float value, optionally from a child group.
     * @param group The child group to get the value from. Use null for root node.
     * @param key The name of the preference to retrieve.
     * @param defVal Value to return if this preference does not exist.
     * @return Float value if this is a root node. Return defVal if not exists.
     */
    public float getFloat(String group, String key, float defVal)
    {
        float val = defVal;
        if (valid(key) && isLoaded())
        {
            try
            {
                // Same rule as getBool: a key missing from the group is read from the root.
                if (valid(group) && contains(group, key))
                {
                    final JsonObject groupsNode = getChildNode(group, _rootNode);
                    val = JsonHelper.getFloat(groupsNode, key, defVal);
                }
                else
                {
                    val = JsonHelper.getFloat(_rootNode, key, defVal);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to lookup float value: " + e.getMessage());
            }
        }

        return val;
    }


    /**
     * Returns all keys from the specified group.
     * @param group The name of the group to get keys for.
     * @return An empty list if group does not exist.
     */
    public List<String> getGroupEntryKeys(String group)
    {
        final List<String> keys = new ArrayList<>();
        // A missing group is created empty as a side effect, and an empty list is returned.
        // Unloaded stores and null or empty groups also give an empty list.
        if (valid(group) && isLoaded())
        {
            final JsonObject groupsNode = getChildNode(group, _rootNode);
            for (Map.Entry<String, JsonElement> node : groupsNode.entrySet())
            {
                keys.add(node.getKey());
            }
        }
        return keys;
    }


    @Override
    public int getInt(String key, int defVal)
    {
        return getInt(null, key, defVal);
    }


    /**
     * Get an integer value, optionally from a child group.
     * @param group The child group to get the value from. Use null for root node.
     * @param key The name of the preference to retrieve.
     * @param defVal Value to return if this preference does not exist.
     * @return Integer value if this is a root node. Return defVal if not exists.
     */
    public int getInt(String group, String key, int defVal)
    {
        int val = defVal;
        if (valid(key) && isLoaded())
        {
            try
            {
                // Same rule as getBool: a key missing from the group is read from the root.
                if (valid(group) && contains(group, key))
                {
                    final JsonObject groupNode = getChildNode(group, _rootNode);
                    val = JsonHelper.getInt(groupNode, key, defVal);
                }
                else
                {
                    val = JsonHelper.getInt(_rootNode, key, defVal);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to lookup int value: " + e.getMessage());
            }
        }

        return val;
    }


    @Override
    public long getLong(String key, long defVal)
    {
        return getLong(null, key, defVal);
    }


    /**
     * Get a long value, optionally from a child group.
     * @param group The child group to get the value from. Use null for root node.
     * @param key The name of the preference to retrieve.
     * @param defVal Value to return if this preference does not exist.
     * @return Long value if this is a root node. Return defVal if not exists.
     */
    public long getLong(String group, String key, long defVal)
    {
        long val = defVal;
        if (valid(key) && isLoaded())
        {
            try
            {
                // Same rule as getBool: a key missing from the group is read from the root.
                if (valid(group) && contains(group, key))
                {
                    final JsonObject groupNode = getChildNode(group, _rootNode);
                    val = JsonHelper.getLong(groupNode, key, defVal);
                }
                else
                {
                    val = JsonHelper.getLong(_rootNode, key, defVal);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to lookup long value: " + e.getMessage());
            }
        }

        return val;
    }


    @Override
    public String getString(String key, String defVal)
    {
        return getString(null, key, defVal);
    }


    /**
     * Get a string value, optionally from a child group.
     * @param group The child group to get the value from. Use null for root node.
     * @param key The name of the preference to retrieve.
     * @param defVal Value to return if this preference does not exist.
     * @return String value if this is a root node. Return defVal if not exists.
     */
    public String getString(String group, String key, String defVal)
    {
        String val = defVal;
        if (valid(key) && isLoaded())
        {
            try
            {
                // Same rule as getBool: a key missing from the group is read from the root.
                if (valid(group) && contains(group, key))
                {
                    final JsonObject groupNode = getChildNode(group, _rootNode);
                    val = JsonHelper.getString(groupNode, key, defVal);
                }
                else
                {
                    val = JsonHelper.getString(_rootNode, key, defVal);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to lookup string value: " + e.getMessage());
            }
        }

        return val;
    }


    /**
     * The store counts as loaded only after load() has set the root node. Until then, reads return
     * defaults and writes are dropped silently.
     */
    public boolean isLoaded()
    {
        return _rootNode != null;
    }


    /**
     * Load the JSON backed settings from the internal storage.
     */
    public void load()
    {
        synchronized(_fileLock)
        {
            // Read the root node, or create a new one.
            JsonObject rootNode = null;
            final String rootDir = Utils.getDataDir(_context);
            final File settingsFile = new File(rootDir, _name);
            // A missing file is not an error. The store starts with an empty root, which is
            // written on the next apply().
            if (settingsFile.exists())
            {
                try
                {
                    // Wrap the file resource in an outer try/catch.
                    Gson gson = new GsonBuilder()
                            .create();

                    try (JsonReader reader = gson.newJsonReader(new FileReader(settingsFile)))
                    {
                        // An empty file can make fromJson return null, and so can any parse or
                        // read error caught below. Both cases end in the empty-root branch.
                        rootNode = gson.fromJson(reader, JsonObject.class);
                    }
                }
                catch (Exception error)
                {
                    Log.e(TAG, "Error loading " + _name + ": " + error.getMessage());
                }
            }

            // The store always ends up loaded after this method, even if the file could not be
            // read.
            if (rootNode != null)
            {
                // Loaded node successfully, save in memory value.
                _rootNode = rootNode;
                Log.d(TAG, "Loaded " + _name + " with " + _rootNode.size() + " properties.");
            }
            else
            {
                // Hmm we failed to load or create root node. Make a new empty one then.
                _rootNode = new JsonObject();
                Log.d(TAG, "Created new json settings store.");
            }
        }
    }


    /**
     * Load the JSON backed settings from the internal storage asynchronously.
     * @param loadCompleteListener Callback interface for when load is complete.
     */
    public void loadAsync(final JsonStore.LoadCompleteListener loadCompleteListener)
    {
        // Runs on the same executor as apply(), so a load queued after pending saves reads the
        // file only once those saves have finished.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params)
            {
                load();
                return null;
            }


            // onPostExecute runs on the main thread, so the listener can touch UI directly. A null
            // listener is allowed.
            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);
                if (loadCompleteListener != null)
                {
                    loadCompleteListener.onLoadComplete(JsonStore.this);
                }
            }

        }.executeOnExecutor(_settingsExecutor);
    }


    /**
     * Store a boolean value inside a child group.
     * @param group Child group to store value in.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     */
    public synchronized void putBool(String group, String key, boolean value)
    {
        // The group overloads need a non-empty group and never fall back to the root node, unlike
        // the getters.
        if (valid(key) && valid(group) && isLoaded())
        {
            try
            {
                // Get the group node, then write to that.
                final JsonObject groupsNode = getChildNode(group, _rootNode);
                groupsNode.addProperty(key, value);
                // Every put rewrites the whole file. Batches of writes queue one full save each.
                apply();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to save bool: " + e.getMessage());
            }
        }
    }


    /**
     * Only valid keys on a loaded store are stored. Anything else is ignored without logging.
     */
    @Override
    public synchronized void putBool(String key, boolean value)
    {
        if (valid(key) && isLoaded())
        {
            try
            {
                _rootNode.addProperty(key, value);
                apply();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to save bool: " + e.getMessage());
            }
        }
    }


    @Override
    public synchronized void putFloat(String key, float value)
    {
        if (valid(key) && isLoaded())
        {
            try
            {
                _rootNode.addProperty(key, value);
                apply();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to save float: " + e.getMessage());
            }
        }
    }


    /**
     * Store a float value inside a child group.
     * @param group Child group to store value in.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     */
    public synchronized void putFloat(String group, String key, float value)
    {
        if (valid(key) && valid(group) && isLoaded())
        {
            try
            {
                if (valid(group))
                {
                    final JsonObject groupsNode = getChildNode(group, _rootNode);
                    groupsNode.addProperty(key, value);
                }
                else
                {
                    _rootNode.addProperty(key, value);
                }

                apply();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to save float: " + e.getMessage());
            }
        }
    }


    @Override
    public synchronized void putInt(String key, int value)
    {
        if (valid(key) && isLoaded())
        {
            try
            {
                _rootNode.addProperty(key, value);
                apply();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to save int: " + e.getMessage());
            }
        }
    }


    /**
     * Store an integer value inside a child group.
     * @param group Child group to store value in.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     */
    public synchronized void putInt(String group, String key, int value)
    {
        if (valid(key) && valid(group) && isLoaded())
        {
            try
            {
                final JsonObject groupsNode = getChildNode(group, _rootNode);
                groupsNode.addProperty(key, value);
                apply();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to save int: " + e.getMessage());
            }
        }
    }


    @Override
    public synchronized void putLong(String key, long value)
    {
        if (valid(key) && isLoaded())
        {
            try
            {
                _rootNode.addProperty(key, value);
                apply();
            } catch (Exception e)
            {
                Log.e(TAG, "Failed to save long: " + e.getMessage());
            }
        }
    }


    /**
     * Store a long value inside a child group.
     * @param group Child group to store value in.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     */
    public synchronized void putLong(String group, String key, long value)
    {
        if (valid(key) && valid(group) && isLoaded())
        {
            try
            {
                final JsonObject groupsNode = getChildNode(group, _rootNode);
                groupsNode.addProperty(key, value);
                apply();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to save long: " + e.getMessage());
            }
        }
    }


    @Override
    public synchronized void putString(String key, String value)
    {
        if (valid(key) && isLoaded())
        {
            try
            {
                _rootNode.addProperty(key, value);
                apply();
            }
            catch (Exception e)
            {
                Log.e(TAG, " Failed to save string: " + e.getMessage());
            }
        }
    }


    /**
     * Store a string value inside a child group.
     * @param group Child group to store value in.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     */
    public synchronized void putString(String group, String key, String value)
    {
        if (valid(key) && valid(group) && isLoaded())
        {
            try
            {
                final JsonObject groupsNode = getChildNode(group, _rootNode);
                groupsNode.addProperty(key, value);
                apply();
            }
            catch (Exception e)
            {
                Log.e(TAG, " Failed to save string: " + e.getMessage());
            }
        }
    }


    @Override
    public synchronized void remove(String key)
    {
        if (valid(key) && isLoaded())
        {
            // Saves only when the key was present, so removing an absent key causes no disk write.
            if (contains(key))
            {
                _rootNode.remove(key);
                apply();
            }
        }
    }


    /**
     * Remove a key from a group.
     * @param group Child group the value is stored in.
     * @param key The name of the preference to modify.
     */
    public synchronized void remove(String group, String key)
    {
        if (valid(key) && valid(group) && isLoaded())
        {
            // The presence check itself may create an empty group, as in contains(group, key).
            // That node is not saved here when the key is absent.
            if (contains(group, key))
            {
                final JsonObject groupsNode = getChildNode(group, _rootNode);
                groupsNode.remove(key);
                apply();
            }
        }
    }


    /**
     * Returns an empty string, not "{}", while the store is not loaded.
     */
    @Override
    public String toString()
    {
        String str = "";
        if (isLoaded())
        {
            Gson gson = new GsonBuilder()
                    .setPrettyPrinting()
                    .create();
            str = gson.toJson(_rootNode);
        }
        return str;
    }


    // Private Methods..

    // Returns a the child node matching group, or creates a new child node with group as a name,
    // if one does not already exist.
    private synchronized JsonObject getChildNode(String group, JsonObject parentNode)
    {
        // If no usable child exists under group, a new empty object replaces it. The caller then
        // always gets an object it can write into.
        JsonElement groupNode = parentNode.get(group);
        if (groupNode == null || !groupNode.isJsonObject())
        {
            // Doesn't exist, create the group like a nicer person.
            groupNode = new JsonObject();
            parentNode.add(group, groupNode);
        }

        return groupNode.getAsJsonObject();
    }


    // Initialize the store.
    private void init(Context appContext, String name)
    {
        // Keeps the application context rather than the one passed in, so the store does not hold
        // on to an Activity.
        if (appContext != null)
        {
            _context = appContext.getApplicationContext();
        }
        else
        {
            throw new IllegalArgumentException("Cannot create JsonStore with null context.");
        }

        // Set name/file to load/save.
        _name = (name != null && name.length() > 0) ? name : DEFAULT_NAME;

        // Create executors we'll be using.
        _settingsExecutor = Executors.newSingleThreadExecutor();
    }


    // Return boolean indicating if string is valid.
    private boolean valid(String string)
    {
        return (string != null && string.length() > 0);
    }


    // Save the JSON backed settings from the internal storage. We return true if successful, and
    // false if not successful.
    private boolean save()
    {
        boolean saved = false;
        // Returns false without taking the lock when the store is not loaded. Otherwise it returns
        // true only after a complete write.
        if (isLoaded())
        {
            synchronized(_fileLock)
            {
                final String rootDir = Utils.getDataDir(_context);
                final File settingsFile = new File(rootDir, _name);
                // AtomicFile leaves the previous file in place until the new contents are
                // complete. A crash part way through therefore does not leave half-written JSON
                // for load() to read.
                AtomicFile atomicStore = new AtomicFile(settingsFile);

                FileOutputStream stream = null;
                try
                {
                    // Wrap the file resource in an outer try/catch.
                    stream = atomicStore.startWrite();

                    Gson gson = new GsonBuilder()
                            .setPrettyPrinting()
                            .create();

                    JsonWriter jsonWriter = gson.newJsonWriter(new OutputStreamWriter(stream));
                    // The tree is written under the lock that every change takes, so a put on
                    // another thread waits for this save instead of changing the tree under it.
                    synchronized (this)
                    {
                        gson.toJson(_rootNode, jsonWriter);
                    }
                    // Flushes the writer's buffer into the stream before the write is finished, so
                    // the file is not cut short.
                    jsonWriter.flush();

                    atomicStore.finishWrite(stream);
                    Log.d(TAG, "Saved " + _name + " with " + _rootNode.size() + " properties to "
                            + settingsFile.getAbsolutePath());

                    saved = true;
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Failed to save " + _name + ": " + e.getMessage());
                    // The stream is null when startWrite itself failed, and there is then nothing
                    // to abandon.
                    if (stream != null)
                    {
                        atomicStore.failWrite(stream);
                    }
                }
            }
        }

        return saved;
    }



    // Inner Classes..

    /**
     * Callback interface for when load completes.
     */
    public interface LoadCompleteListener
    {
        /**
         * Notification that settings load has completed.
         * @param settingsStore The store that finished loading.
         */
        void onLoadComplete(JsonStore settingsStore);
    }
}
