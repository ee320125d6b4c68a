/*
 * Builds the list's header holder by wrapping the activity's existing headView; the given context
 * is ignored, so every call wraps that same view.
 */
package com.draralio.ace.challenge

import android.content.Context
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.CommonViewHolder

internal class ChallengeHeadHolderFactory(
    private val activity: ChallengeActivity
) : (Context) -> BaseViewHolder {

    override fun invoke(context: Context): BaseViewHolder {
        return CommonViewHolder(activity.headView)
    }
}
