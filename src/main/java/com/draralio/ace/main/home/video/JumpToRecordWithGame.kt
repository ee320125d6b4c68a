/*
 * A no-argument function object, run after the permissions are granted. It stops with a toast when
 * recording is off. Otherwise it builds a draft with category "0", this challenge and the timed
 * game, reports "inshot" from HOME_PAGE, and opens RecordActivity with the draft.
 */
package com.draralio.ace.main.home.video

import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.TimeGameInfo
import com.draralio.ace.buildVideo.record.RecordActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.common.AppConfig
import com.draralio.net.entity.ChallengeInfoEntity
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import org.jetbrains.anko.startActivity

/**
 * Runs once the shooting permissions are granted: starts recording for the video's challenge with
 * its timed game.
 */
class JumpToRecordWithGame(private val timeGameInfo: TimeGameInfo,
                           private val challengeInfo: ChallengeInfoEntity,
                           private val presenter: AceVideoPresenter) : () -> Unit {
    override fun invoke() {
        // A negative maxRecordSec means recording is not available.
        if (AppConfig.initConfig.maxRecordSec < 0) {
            presenter.showToast("暂不支持拍摄")
            return
        }
        val draft = DraftInfo().apply {
            categoryID = "0"
            // The this@ label is needed because DraftInfo has its own challengeInfo; inside apply,
            // the bare name would refer to the draft's own property.
            challengeInfo = this@JumpToRecordWithGame.challengeInfo
            recordInfo.timeGameInfo = timeGameInfo
        }
        // draft, taskid and audioid are read from a freshly built DraftInfo, so they carry
        // whatever DraftInfo sets by default.
        ReportRest.instance.report(EventURL.UGC_PATH, "action" to "inshot", "referpage" to EventPage.HOME_PAGE.value,
                "draft" to draft.isDraft, "taskid" to draft.draftID, "audioid" to draft.musicInfo.musicID)
        // requireActivity throws IllegalStateException if the fragment is no longer attached.
        presenter.fragment.requireActivity().startActivity<RecordActivity>(ArgumentKey.DRAFT.value to draft)
    }
}
