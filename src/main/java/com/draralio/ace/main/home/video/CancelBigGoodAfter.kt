/*
 * Suspends for delayMillis, then calls cancelBigGood on the holder only if the scope is still
 * active.
 */
package com.draralio.ace.main.home.video

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.cancelBigGoodAfter(delayMillis: Long, holder: AceVideoHolder)
{
    delay(delayMillis)
    if (isActive)
    {
        holder.cancelBigGood()
    }
}
