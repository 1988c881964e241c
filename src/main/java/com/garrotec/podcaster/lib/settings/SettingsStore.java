package com.garrotec.podcaster.lib.settings;

/**
 * A store of typed settings by key: PreferenceStore keeps them in SharedPreferences, JsonStore in
 * a JSON file.
 */
public interface SettingsStore
{
    void clear();

    boolean contains(String key);

    /**
     * Each getter returns its defVal when the key is absent.
     */
    boolean getBool(String key, boolean defVal);

    float getFloat(String key, float defVal);

    int getInt(String key, int defVal);

    long getLong(String key, long defVal);

    String getString(String key, String defVal);

    void putBool(String key, boolean value);

    void putFloat(String key, float value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putString(String key, String value);

    void remove(String key);
}
