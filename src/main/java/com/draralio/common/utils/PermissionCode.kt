/*
 * Maps three request names to the fixed integers 0, 1 and 99, read through value.
 */
package com.draralio.common.utils

enum class PermissionCode(val value: Int) {
    REQUEST_LOCAL_MUSIC_CODE(0),
    REQUEST_LOCAL_VIDEO_CODE(1),
    REQUEST_NO_CODE(99)
}
