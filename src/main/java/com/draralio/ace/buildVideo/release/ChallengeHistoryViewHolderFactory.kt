/*
 * Gives the adapter a new ChallengeHistoryViewHolder for every position, ignoring the position.
 */
package com.draralio.ace.buildVideo.release

import android.content.Context
import com.draralio.ace.base.BaseViewHolder

internal object ChallengeHistoryViewHolderFactory : (Context, Int) -> BaseViewHolder {
    override fun invoke(context: Context, position: Int): BaseViewHolder {
        return ChallengeHistoryViewHolder(context)
    }
}
