/*
 * Click handler that asks the fragment's presenter to share the card and ignores the scope and the
 * clicked view.
 */
package com.draralio.ace.main.mine.mineFragment

import android.view.View
import kotlinx.coroutines.CoroutineScope

class MineShareCardClickHandler(private val fragment: MineFragment) : suspend (CoroutineScope, View?) -> Unit{
    override suspend fun invoke(scope: CoroutineScope, view: View?) {
        fragment.presenter.shareCard()
    }
}
