/*
 * Typed access to the private preferences file named by PreferenceConfig.PREFERENCE_NAME, keyed by
 * each PreferenceKey's name. put picks the setter from the value's runtime type, and get picks the
 * getter from the default's type and casts the result to T, so a key must be read with the type it
 * was written with.
 */
package com.draralio.common

import android.content.Context

fun Context.getPreference()=getSharedPreferences(PreferenceConfig.PREFERENCE_NAME.name, Context.MODE_PRIVATE)

//preference

fun Context.put(key: PreferenceKey, value: Any) {
    val sharedPreferences = getSharedPreferences(PreferenceConfig.PREFERENCE_NAME.name, Context.MODE_PRIVATE)
    val editor = sharedPreferences.edit()
    // A value of any other type, e.g. Double, matches no branch, so nothing is stored.
    when (value) {
        is String -> editor.putString(key.name, value)
        is Long -> editor.putLong(key.name, value)
        is Int -> editor.putInt(key.name, value)
        is Boolean -> editor.putBoolean(key.name, value)
        is Float -> editor.putFloat(key.name, value)
    }
    // apply writes to disk in the background and returns at once.
    editor.apply()
}

fun <T> Context.get(key: PreferenceKey, defaultValue: T ):T {
    val sharedPreferences = getSharedPreferences(PreferenceConfig.PREFERENCE_NAME.name, Context.MODE_PRIVATE)
    var result=defaultValue
    // A null default matches no branch and is returned unchanged; a key stored with another type
    // makes the getter throw ClassCastException.
    when (defaultValue) {
        is String -> result = sharedPreferences.getString(key.name, defaultValue) as T
        is Long -> result = sharedPreferences.getLong(key.name, defaultValue) as T
        is Int -> result = sharedPreferences.getInt(key.name, defaultValue) as T
        is Boolean -> result = sharedPreferences.getBoolean(key.name, defaultValue) as T
        is Float -> result = sharedPreferences.getFloat(key.name, defaultValue) as T
    }
    return result
}
