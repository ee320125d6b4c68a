/*
 * Typed wrapper over the application's default SharedPreferences, with keys and defaults taken
 * from the Item enum. init must run before any get or put, because the static sharedPreferences
 * stays null until then. Every put commits synchronously. Lists and maps of strings are stored as
 * JSON text under the item's key.
 */
package com.draralio.common.udid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Preference {
    private Preference() {
    }

    private static SharedPreferences sharedPreferences;
    private static Preference preference;

    public static Preference instance() {
        // Both blocks lock the same monitor, so the instance is created once under the outer lock.
        synchronized (Preference.class) {
            if (preference == null) {
                synchronized (Preference.class) {
                    preference = new Preference();
                }
            }
        }
        return preference;
    }

    public enum Item {
        /**
         * Defaults are stored as strings. getInt parses the default with Integer.valueOf, so an
         * item read with getInt needs a numeric default. getLong turns a bad default into 0, and
         * getBoolean turns it into false.
         */
        PREF_SID("pref_sid", "");

        private final String key;
        private final String defaultValue;

        Item(String key, String defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }
    }

    public void init(Context context) {
        // Using the application context keeps the static field from holding an Activity.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public void putString(Item item, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(item.key, value);
        editor.commit();
    }

    public String getString(Item item) {
        return sharedPreferences.getString(item.key, item.defaultValue);
    }

    public void putInt(Item item, int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(item.key, value);
        editor.commit();
    }

    public int getInt(Item item) {
        return sharedPreferences.getInt(item.key, Integer.valueOf(item.defaultValue));
    }

    public void putLong(Item item, long value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(item.key, value);
        editor.commit();
    }

    public long getLong(Item item) {
        return sharedPreferences.getLong(item.key, FSString.str2Long(item.defaultValue));
    }

    public void putBoolean(Item item, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(item.key, value);
        editor.commit();
    }

    public boolean getBoolean(Item item) {
        return sharedPreferences.getBoolean(item.key, Boolean.valueOf(item.defaultValue));
    }

    public void putList(Item item, List<Map<String, String>> values) {
        // A null list is ignored, leaving any stored value unchanged. An empty list stores "[]".
        if (values == null) {
            return;
        }

        final JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < values.size(); i++) {
            Map<String, String> map = values.get(i);
            JSONObject jsonObject = map2JObject(map);
            jsonArray.put(jsonObject);

        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(item.key, jsonArray.toString());
        editor.commit();
    }

    public void putMap(Item item, Map<String, String> map) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(item.key, map2JObject(map).toString());
        editor.commit();
    }

    private JSONObject map2JObject(Map<String, String> map) {
        Set<Map.Entry<String, String>> entrys = map.entrySet();
        Iterator<Map.Entry<String, String>> entryIterator = entrys.iterator();
        JSONObject jsonObject = new JSONObject();
        while (entryIterator.hasNext()) {
            Map.Entry<String, String> entry = entryIterator.next();
            try {
                // A JSONException for a null key is swallowed, dropping that entry. A null value
                // leaves the key out of the object.
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (org.json.JSONException e) {
            }
        }
        return jsonObject;
    }

    public List<Map<String, String>> getList(Item item) {
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        // A missing key reads as "", which fails to parse. The catch then returns whatever was
        // collected, here an empty list.
        String json = sharedPreferences.getString(item.key, "");
        try {
            final JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                Map<String, String> map = JObject2Map(jsonObject);
                results.add(map);
            }
        } catch (org.json.JSONException e) {
        }
        return results;
    }

    public Map<String, String> getMap(Item item) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            String json = sharedPreferences.getString(item.key, "");
            // An absent or empty value gives an empty map. Invalid JSON also gives an empty map,
            // after printing the stack trace.
            if (!TextUtils.isEmpty(json)) {
                final JSONObject jsonObject = new JSONObject(json);
                map = JObject2Map(jsonObject);
            }
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    private Map<String, String> JObject2Map(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null)
            return null;

        Map<String, String> map = new HashMap<String, String>();
        // names() is null for an empty object, which yields an empty map. getString converts
        // non-string JSON values to their text form.
        JSONArray jsonArray = jsonObject.names();
        if (jsonArray != null) {
            for (int j = 0; j < jsonArray.length(); j++) {
                String key = jsonArray.getString(j);
                String value = jsonObject.getString(key);
                map.put(key, value);
            }
        }
        return map;

    }

    public void clearString(Item item) {
        // Stores "" rather than removing the key, so getString afterwards returns "" even if the
        // item's default differs.
        putString(item, "");
    }

}
