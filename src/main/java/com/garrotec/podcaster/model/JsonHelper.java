/*
 * Reads typed values from a Gson JsonObject without throwing, falling back to a caller-supplied
 * default. Each getter first looks the key up through getJsonElement, which yields null for a null
 * object or a missing key. It then converts the element only when it is a JSON primitive. A
 * conversion failure is logged and the default is returned instead.
 */
package com.garrotec.podcaster.model;

import com.garrotec.podcaster.lib.Log;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JsonHelper {
    /**
     * A JSON null or an object value under the key is not a primitive, so the default comes back
     * unchanged; the same holds for every getter here.
     */
    public static float getFloat(JsonObject jsonObject, String key, float defaultValue) {
        JsonElement je = getJsonElement(jsonObject, key);
        if (je != null) {
            try {
                if (je.isJsonPrimitive()) {
                    // A primitive that is not numeric, such as the string "abc", throws during
                    // conversion, and the catch then keeps the default.
                    defaultValue = je.getAsNumber().floatValue();
                }
            } catch (Exception ex) {
                Log.e("JsonHelper", "Failed to read object for key: " + key + " as float: " + ex.getMessage());
            }
        }

        return defaultValue;
    }

    public static int getInt(JsonObject jsonObject, String key, int defaultValue) {
        JsonElement je = getJsonElement(jsonObject, key);
        if (je != null) {
            try {
                if (je.isJsonPrimitive()) {
                    // A fractional number is narrowed to an int, so 2.9 gives 2.
                    defaultValue = je.getAsNumber().intValue();
                }
            } catch (Exception ex) {
                Log.e("JsonHelper", "Failed to read object for key: " + key + " as int: " + ex.getMessage());
            }
        }

        return defaultValue;
    }

    public static long getLong(JsonObject jsonObject, String key, long defaultValue) {
        JsonElement je = getJsonElement(jsonObject, key);
        if (je != null) {
            try {
                if (je.isJsonPrimitive()) {
                    defaultValue = je.getAsNumber().longValue();
                }
            } catch (Exception ex) {
                Log.e("JsonHelper", "Failed to read object for key: " + key + " as long: " + ex.getMessage());
            }
        }

        return defaultValue;
    }

    /**
     * Returns null both when jsonObject is null and when the key is absent, and callers rely on
     * that to choose the default.
     */
    public static JsonElement getJsonElement(JsonObject jsonObject, String key) {
        JsonElement je = null;

        if (jsonObject != null) {
            if (jsonObject.has(key)) {
                je = jsonObject.get(key);
            }
        }

        return je;
    }

    public static String getString(JsonObject jsonObject, String key) {
        // Returns null when no usable value exists.
        return getString(jsonObject, key, null);
    }

    public static String getString(JsonObject jsonObject, String key, String defaultValue) {
        JsonElement je = getJsonElement(jsonObject, key);
        if (je != null) {
            try {
                if (je.isJsonPrimitive()) {
                    // A numeric primitive is also accepted here, so 5 is returned as "5".
                    defaultValue = je.getAsString();
                }
            } catch (Exception ex) {
                Log.e("JsonHelper", "Failed to read object for key: " + key + " as string: " + ex.getMessage());
            }
        }

        return defaultValue;
    }

    public static boolean getBoolean(JsonObject jsonObject, String key, boolean defaultValue) {
        JsonElement je = getJsonElement(jsonObject, key);
        if (je != null) {
            try {
                if (je.isJsonPrimitive()) {
                    defaultValue = je.getAsBoolean();
                }
            } catch (Exception ex) {
                Log.e("JsonHelper", "Failed to read object for key: " + key + " as boolean: " + ex.getMessage());
            }
        }

        return defaultValue;
    }

    /**
     * Returns null unless the key holds an array; an object or a primitive under the key also
     * gives null.
     */
    public static JsonArray getJsonArray(JsonObject jsonObject, String key) {
        JsonArray jsonArray = null;

        JsonElement je = getJsonElement(jsonObject, key);
        if (je != null) {
            if (je.isJsonArray()) {
                jsonArray = je.getAsJsonArray();
            }
        }

        return jsonArray;
    }
}
