/*
 * Sends a click to the hosting activity's back-press handling, and does nothing when the fragment
 * has no activity.
 */
package com.draralio.ace.selectMusic

import android.view.View

import kotlinx.coroutines.CoroutineScope

class BackPressClickAction(private val fragment: SelectMusicFragment) {
    suspend operator fun invoke(scope: CoroutineScope, view: View) {
        fragment.activity?.onBackPressed()
    }
}
