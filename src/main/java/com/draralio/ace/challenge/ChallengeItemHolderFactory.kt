/*
 * Creates item holders by view type: type 2 gets a ChallengeViewHolder fed by a plaza-list
 * provider over the activity, and any other type gets a VideoItemHolder.
 */
package com.draralio.ace.challenge

import android.content.Context
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.poi.shop.VideoItemHolder

internal class ChallengeItemHolderFactory(
    private val activity: ChallengeActivity
) : (Context, Int) -> BaseViewHolder {

    override fun invoke(context: Context, type: Int): BaseViewHolder {
        // ChallengeItemTypeSelector returns 2 when isPlazaList() is false and 1 when it is true.
        return if (type == 2) ChallengeViewHolder.createViewHolder(context, ChallengeIsPlazaListProvider(activity)) else
                VideoItemHolder(context)
    }
}
