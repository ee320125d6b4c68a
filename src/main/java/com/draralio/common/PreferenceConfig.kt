/*
 * Its one constant's name is the preferences file name.
 */
package com.draralio.common

enum class PreferenceConfig {
    PREFERENCE_NAME
}
