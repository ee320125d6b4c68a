package com.draralio.ace.videoList

import kotlinx.coroutines.delay

/**
 * Waits, then makes the row at position the playing one (the list has scrolled to it by then).
 */
suspend fun delayTask(time: Long, presenter: VideoListPresenter, position: Int) {
    delay(time)
    presenter.updatePagerPosition(position)
}
