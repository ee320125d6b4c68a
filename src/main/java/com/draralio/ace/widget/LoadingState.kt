/*
 * Footer states that LoadFootView maps to its display modes.
 */
package com.draralio.ace.widget

enum class LoadingState(value: Int) {
    RESET(0),
    LOADING(1),
    LOAD_ERROR(2),
    HAS_NO_MORE(3)
}
