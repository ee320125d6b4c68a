/*
 * Gives every item the same view type based on the presenter's isPlazaList(), ignoring the item
 * itself.
 */
package com.draralio.ace.challenge

internal class ChallengeItemTypeSelector(
    private val activity: ChallengeActivity
) : (Any) -> Int {
    override fun invoke(item: Any): Int {
        return if (activity.presenter.isPlazaList()) 1 else 2
    }
}
