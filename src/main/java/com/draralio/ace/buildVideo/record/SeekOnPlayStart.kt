/*
 * Player-state callback that runs when its first state argument is PLAY. It seeks the player to
 * the music start plus the recorded total time and ignores the second state.
 */
package com.draralio.ace.buildVideo.record

import com.draralio.player.PlayerState
import com.draralio.player.media.AceMediaPlayer

internal class SeekOnPlayStart(
        private val media: AceMediaPlayer,
        private val presenter: RecordPresenter
) : (PlayerState, PlayerState) -> Unit {
    override fun invoke(state: PlayerState, other: PlayerState) {
        if (state == PlayerState.PLAY) {
            media.seekTo(presenter.recordModel.draftInfo.musicInfo.start + presenter.recordModel.videoTotalTime)
        }
    }
}
