/*
 * Acts on music player state changes only once the player reports PREPAREOK, and ignores every
 * other state. It writes the track length into the presenter's shared record model and draft music
 * info.
 */
package com.draralio.ace.buildVideo.record

import com.draralio.player.PlayerState
import com.draralio.player.music.MusicPlayer

internal class MusicPlayerStateListener(private val presenter: RecordPresenter) :
        (MusicPlayer, PlayerState) -> Unit {
    override fun invoke(player: MusicPlayer, playerState: PlayerState) {
        when (playerState) {
            PlayerState.PREPAREOK -> {
                // Only tracks shorter than the record limit qualify, e.g. with limit 15000, a 9000
                // duration passes, while 0 or 15000 are skipped.
                if (player.getDuration() in 1..(presenter.recordModel.maxRecordTime-1)) {
                    presenter.recordModel.musicTime = player.getDuration()
                    presenter.activity?.progressbar?.max = presenter.recordModel.maxRecordTime
                    if (presenter.recordModel.gameModelPosition == -1) {
                        // Integer division shows the limit in whole seconds, e.g. 15000 gives 15.
                        presenter.showToast("只能拍摄${presenter.recordModel.maxRecordTime / 1000}秒的视频")
                    }
                }
                // Runs for every prepared track, even one outside the range above; end gets the
                // same duration as a Long.
                presenter.recordModel.draftInfo.musicInfo.musicDuration = player.getDuration()
                presenter.recordModel.draftInfo.musicInfo.end = player.getDuration().toLong()
            }
            else -> {
            }
        }
    }
}
