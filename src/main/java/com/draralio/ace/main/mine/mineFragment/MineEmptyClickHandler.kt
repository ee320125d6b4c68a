/*
 * A suspend click handler with an empty body, so invoking it has no effect.
 */
package com.draralio.ace.main.mine.mineFragment

import android.view.View
import kotlinx.coroutines.CoroutineScope

class MineEmptyClickHandler : suspend (CoroutineScope, View) -> Unit{
    override suspend fun invoke(scope: CoroutineScope, view: View) {}
}
