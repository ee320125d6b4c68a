package com.draralio.ace.main.mine.mineFragment

import android.view.View
import kotlinx.coroutines.CoroutineScope

class MineBackClickHandler(private val fragment: MineFragment) : suspend (CoroutineScope, View?) -> Unit{
    override suspend fun invoke(p1: CoroutineScope, p2: View?) {
        // Does nothing when the fragment is not attached to an activity.
        fragment.activity?.onBackPressed()
    }
}
