/*
 * Fixed request codes for activity results, each carried in code.
 */
package com.draralio.ace.utils

enum class ActivityRequestCode(val code: Int) {
    APP_IMAGE(1),
    APP_SCAN(2),
    LOCATION_CODE(3),
    CALL_USER(4)
}
