package com.garrotec.podcaster.lib.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garrotec.podcaster.lib.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * An implementation using Android's backed SharedPreferences.
 */
public class PreferenceStore implements SettingsStore
{
    public static final String TAG = "PreferenceStore";

    // Our preferences, managed by Android.
    private SharedPreferences _sharedPrefs;


    /**
     * Return the default settings.
     * @param appContext An application context.
     * @return A default PreferenceStore.
     */
    public static PreferenceStore defaultStore(Context appContext)
    {
        // Each call builds a new wrapper. The underlying SharedPreferences object is shared by
        // Android.
        PreferenceStore store = new PreferenceStore(appContext);
        return store;
    }


    /**
     * Retrieve or create a named PreferenceStore.
     * @param appContext An application context.
     * @param name The name of the store to read/write.
     * @return An existing, or newly created PreferenceStore.
     */
    public static PreferenceStore withName(Context appContext, String name)
    {
        PreferenceStore store = new PreferenceStore(appContext, name);
        return store;
    }


    // Constructors

    /** Create a PreferenceStore backed by the default shared preferences. */
    public PreferenceStore(Context appContext)
    {
        if (appContext != null)
        {
            _sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
        else
        {
            throw new IllegalArgumentException("Cannot create PreferenceStore with null context.");
        }
    }


    /**
     * Create a PreferenceStore with the specified name.
     * @param appContext Android application context.
     * @param name Name of the store to read/write. If the store with this name does not exist,
     *             it will be created when the first save is performed.
     */
    public PreferenceStore(Context appContext, String name)
    {
        if (appContext != null)
        {
            // Private mode keeps the file readable only by this app.
            _sharedPrefs = appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
        else
        {
            throw new IllegalArgumentException("Cannot create PreferenceStore with null context.");
        }
    }




    @Override
    public void clear()
    {
        // apply() commits to memory at once and writes to disk in the background.
        _sharedPrefs.edit().clear().apply();
    }


    @Override
    public boolean contains(String key)
    {
        boolean found = false;
        // A null or empty key returns false without asking SharedPreferences.
        if (key != null && key.length() != 0)
        {
            found = _sharedPrefs.contains(key);
        }
        return found;
    }


    @Override
    public boolean getBool(String key, boolean defVal)
    {
        boolean val = defVal;
        try
        {
            // SharedPreferences throws ClassCastException when the key holds another type. That is
            // caught here, and defVal is returned.
            val = _sharedPrefs.getBoolean(key, defVal);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to lookup boolean value: " + e.getMessage());
        }

        return val;
    }


    @Override
    public float getFloat(String key, float defVal)
    {
        float val = defVal;
        try
        {
            val = _sharedPrefs.getFloat(key, defVal);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to lookup float value: " + e.getMessage());
        }

        return val;
    }


    @Override
    public int getInt(String key, int defVal)
    {
        int val = defVal;
        try
        {
            val = _sharedPrefs.getInt(key, defVal);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to lookup int value: " + e.getMessage());
        }

        return val;
    }


    @Override
    public long getLong(String key, long defVal)
    {
        long val = defVal;
        try
        {
            val = _sharedPrefs.getLong(key, defVal);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to lookup long value: " + e.getMessage());
        }

        return val;
    }


    @Override
    public String getString(String key, String defVal)
    {
        String val = defVal;
        try
        {
            val = _sharedPrefs.getString(key, defVal);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to lookup string value: " + e.getMessage());
        }

        return val;
    }


    /**
     * Returns a string set, or default value.
     * @param key The name of the preference to retrieve.
     * @param defVal Value to return if this preference does not exist.
     * @return A string set if the preference exists, otherwise defVal.
     */
    public Set<String> getStringSet(String key, Set<String> defVal)
    {
        Set<String> foundSet = defVal;

        try
        {
            // The returned set belongs to SharedPreferences and must not be changed; callers below
            // copy it first.
            foundSet = _sharedPrefs.getStringSet(key, defVal);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to read string set for key: " + key + ":" + e.getMessage());
        }

        return foundSet;
    }


    @Override
    public void putBool(String key, boolean value)
    {
        _sharedPrefs.edit().putBoolean(key, value).apply();
    }


    @Override
    public void putFloat(String key, float value)
    {
        _sharedPrefs.edit().putFloat(key, value).apply();
    }


    /**
     * Add a string to the string set at key. If the string already
     * exists in the set, no changes are made.
     * @param key The preference key of the set.
     * @param str String to add.
     */
    public void putInStringSet(String key, String str)
    {
        // Read, copy, write is not atomic. Two callers changing the same set at once can lose one
        // of the changes.
        Set<String> stringSet = getStringSet(key, null);
        if (stringSet == null)
        {
            // Create a new set.
            stringSet = new HashSet<>();
        }
        else
        {
            // Copy, the set returned by the preferences must not be modified.
            stringSet = new HashSet<>(stringSet);
        }

        // Is the string in the set?
        if (!stringSet.contains(str))
        {
            // No it's not so add it.
            stringSet.add(str);
        }

        // Write new set back to settings.
        putStringSet(key, stringSet);
    }


    @Override
    public void putInt(String key, int value)
    {
        _sharedPrefs.edit().putInt(key, value).apply();
    }


    @Override
    public void putLong(String key, long value)
    {
        _sharedPrefs.edit().putLong(key, value).apply();
    }


    @Override
    public void putString(String key, String value)
    {
        _sharedPrefs.edit().putString(key, value).apply();
    }


    /**
     * Store a string set.
     * @param key The key to store the set in.
     * @param set The set of strings.
     */
    public void putStringSet(String key, Set<String> set)
    {
        // SharedPreferences stores its own copy of the set at apply(), so the caller's set is not
        // kept.
        _sharedPrefs.edit().putStringSet(key, set).apply();
    }


    @Override
    public void remove(String key)
    {
        // Removing a missing key is harmless.
        _sharedPrefs.edit().remove(key).apply();
    }


    /**
     * Remove a string from a string set.
     * @param key The key of the set.
     * @param str The string to remove.
     */
    public void removeFromStringSet(String key, String str)
    {
        Set<String> stringSet = getStringSet(key, null);
        if (stringSet == null)
        {
            // Create a new set.
            stringSet = new HashSet<>();
        }
        else
        {
            // Copy, the set returned by the preferences must not be modified.
            stringSet = new HashSet<>(stringSet);
        }

        // Is the string in the set?
        if (stringSet.contains(str))
        {
            // Yes it does exist, remove the string.
            stringSet.remove(str);
        }

        // Write new set back to settings.
        putStringSet(key, stringSet);
    }


    /**
     * Check if the string set at key contains string.
     * @param key The preference key to check.
     * @param str The string value to check for.
     * @return True if key exists and key contains string, otherwise false.
     */
    public boolean stringSetContains(String key, String str)
    {
        Set<String> stringSet = getStringSet(key, null);
        // A missing key counts as not containing the string.
        return (stringSet == null) ? false : stringSet.contains(str);
    }
}
