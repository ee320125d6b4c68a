package com.draralio.ace.challenge

internal class ChallengeIsHotProvider(private val activity: ChallengeActivity) : () -> Boolean {
    override fun invoke(): Boolean {
        // Read again on each call, so holders see the current hot state.
        return activity.presenter.isHot()
    }
}
