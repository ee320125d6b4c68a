package com.draralio.ace.videoList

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
 * Runs once the recording permissions are granted: opens recording with a draft that carries the
 * shown video's challenge and game, as the challenge screen's join does.
 */
fun jumpRecordAction(timeGameInfo: TimeGameInfo, challengeInfo: ChallengeInfoEntity, presenter: VideoListPresenter): () -> Unit = {
    // A negative maxRecordSec means recording is not available.
    if (AppConfig.initConfig.maxRecordSec >= 0) {
        val draft = DraftInfo().apply {
            categoryID = "0"
            this.challengeInfo = challengeInfo
            recordInfo.timeGameInfo = timeGameInfo
        }
        ReportRest.instance.report(EventURL.UGC_PATH, "action" to "inshot", "referpage" to EventPage.PLAY_PAGE.value, "draft" to draft.isDraft, "taskid" to draft.draftID, "audioid" to draft.musicInfo.musicID)
        presenter.activity.startActivity<RecordActivity>(ArgumentKey.DRAFT.value to draft)
    } else {
        presenter.showToast("暂不支持拍摄")
    }
}
