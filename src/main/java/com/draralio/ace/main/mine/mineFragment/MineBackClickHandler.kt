/*
 * Click handler that presses back on the fragment's host activity, and does nothing when the
 * fragment has no activity.
 */
package com.draralio.ace.main.mine.mineFragment

import android.view.View
import kotlinx.coroutines.CoroutineScope

class MineBackClickHandler(private val fragment: MineFragment) : suspend (CoroutineScope, View?) -> Unit{
    override suspend fun invoke(scope: CoroutineScope, view: View?) {
        fragment.activity?.onBackPressed()
    }
}
