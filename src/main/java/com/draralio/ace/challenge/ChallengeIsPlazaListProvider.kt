package com.draralio.ace.challenge

internal class ChallengeIsPlazaListProvider(private val activity: ChallengeActivity) : () -> Boolean {
    override fun invoke(): Boolean {
        // Read again on each call, so holders see the current list.
        return activity.presenter.isPlazaList()
    }
}
