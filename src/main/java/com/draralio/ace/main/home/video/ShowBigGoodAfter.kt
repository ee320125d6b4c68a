/*
 * After delayMillis, if the scope is still active, brings the holder's bigGoodContainer to full
 * size and reports a SHOW_PRODUCT event for the video and its good.
 */
package com.draralio.ace.main.home.video

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import com.draralio.net.entity.GoodInfoEntity
import com.draralio.net.report.ActionID
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.showBigGoodAfter(delayMillis: Long, holder: AceVideoHolder, goodInfoEntity: GoodInfoEntity)
{
    delay(delayMillis)
    if (isActive)
    {
        // With the title shown, the container becomes visible and scaleX and scaleY run together
        // from 0 to 1 over 300 ms; otherwise scale is just reset to 1 and visibility is left
        // unchanged.
        if (!holder.titleIsHide)
        {
            holder.bigGoodContainer.visibility = View.VISIBLE
            val animatorX = ObjectAnimator.ofFloat(holder.bigGoodContainer,"scaleX", 0f, 1.0f)
            val animatorY = ObjectAnimator.ofFloat(holder.bigGoodContainer, "scaleY", 0f, 1.0f)
            // Growth starts at the left edge, a third of the way down: a 90 px tall container gets
            // pivotY 30.
            holder.bigGoodContainer.pivotY = holder.bigGoodContainer.height.toFloat() / 3
            holder.bigGoodContainer.pivotX = 0f
            animatorX.duration = 300
            animatorY.duration = 300
            val animatorSet = AnimatorSet()
            animatorSet.play(animatorX).with(animatorY)
            animatorSet.start()
        }
        else
        {
            holder.bigGoodContainer.scaleX = 1f
            holder.bigGoodContainer.scaleY = 1f
        }

        // Sent in either branch; a missing data or goodID reports an empty param2.
        ReportRest.instance.report(EventURL.EVENT_UGC_ACTION,
                "referpage" to EventPage.HOME_TAB_PAGE_PLAY_PAGE.value,
                "action" to ActionID.SHOW_PRODUCT.value,
                "param1" to holder.videoID,
                "param2" to (goodInfoEntity.data?.goodID?:""),
                "param3" to ("1"))

    }
}
