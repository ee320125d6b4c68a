package com.draralio.ace.main.uploadVideo

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.draralio.ace.AppRule
import com.draralio.ace.buildVideo.NvsConfig
import com.meicam.sdk.NvsStreamingContext
import com.draralio.ace.all
import com.draralio.ace.answer
import com.draralio.ace.await
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.VideoDevice
import com.draralio.ace.buildVideo.editedDraft
import com.draralio.ace.buildVideo.releaseScreen
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.BroadcastAction
import com.draralio.ace.windows
import com.draralio.common.AppConfig
import com.draralio.dblib.dao.selectDraft
import com.draralio.net.entity.GoodInfoEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.PathNet
import com.draralio.net.rest.UserRest
import com.draralio.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @get:Rule val app = AppRule()

    @Before fun start() {
        VideoDevice.setUp()
        app.consent()
        app.launch()
        app.login()
        NvsStreamingContext.init(app.app, NvsConfig.SDKConfig.SDK_PATH.value) // as the editor before publishing
    }

    /** Publish on the release screen: the main screen it opens starts UploadService with the draft, which is run here as Android would. */
    private fun publish(caption: String, draft: DraftInfo = editedDraft()) {
        app.releaseScreen(draft).editText.append(caption)
        (windows().flatMap { it.all().toList() }.filterIsInstance<TextView>().last { it.isShown && it.text == "发布" }.parent as View).performClick()
        await { shadowOf(app.app).peekNextStartedActivity() != null }
        app.follow()
        val service = shadowOf(app.app).nextStartedService
        Robolectric.buildService(UploadService::class.java, service).create().startCommand(0, 1)
    }

    /** The uploads broadcast from their own threads while this reads the recorded list, so a read that meets a change is taken again. */
    private fun broadcasts(action: BroadcastAction): List<Intent> =
        generateSequence { runCatching { shadowOf(app.app).broadcastIntents.toList().filter { it.action == action.name } }.getOrNull() }.first()

    /** Compile, the new topic created, token, three uploads, release, then its goods and game effect: progress only rises, the draft is rewritten as published and the video is in the author's works under the new challenge. */
    @Test
    fun publishedDraftIsUploadedAndShowsInWorks() {
        publish("#海边新话题 看日落", editedDraft().apply {
            challengeInfo.goodInfoEntity.data = GoodInfoEntity.Data().apply { itemID = "100001"; title = "小龙虾"; link = "https://shop.example/item?id=100001" }
            recordInfo.timeGameInfo.action = "time"
        })
        await(30_000) { broadcasts(BroadcastAction.ACTION_UPLOAD_SUCCESS).isNotEmpty() || broadcasts(BroadcastAction.ACTION_UPLOAD_ERROR).isNotEmpty() }
        assertEquals("发布成功", broadcasts(BroadcastAction.ACTION_UPLOAD_SUCCESS).single().getStringExtra(ArgumentKey.UPLOAD_PERCENT_MESSAGE.value))
        val percents = broadcasts(BroadcastAction.ACTION_UPLOADING).map { it.getIntExtra(ArgumentKey.UPLOAD_PERCENT.value, -1) }
        assertEquals(percents.sorted(), percents)
        assertTrue(25 in percents && percents.last() == 100)
        assertFalse(UploadService.isUploading)
        // the draft row is rewritten as the published clip (under review)
        await { app.app.selectDraft().singleOrNull()?.isLocal == 2 }

        val challenge = StubServer.state.challenges.single { it.title == "海边新话题" }
        val works = answer<VideoListEntity> { done ->
            UserRest.instance.getVideoList(PathNet.MY_VIDEO_LIST.value, mutableMapOf("last_video_id" to "", "user_id" to AppConfig.userEntity.userID), { done(it) })
        }.data.items
        assertEquals(challenge.id, works.first().challengeID)
        val video = StubServer.state.videos.single { it.id == works.first().videoID }
        assertEquals("看日落", video.title.trim())
        await { video.gameAction == "time" && StubServer.state.goods.any { it.goodsId == video.goodsId && it.itemId == "100001" } }
    }

    /** A file the OSS upload cannot read fails that step: the uploads stop, nothing is released and the draft stays in the box. */
    @Test
    fun failedUploadStepStopsAndKeepsTheDraft() {
        val videos = StubServer.state.videos.size
        publish("看日落", editedDraft().apply { coverPath = "$coverPath.missing" })
        await(30_000) { broadcasts(BroadcastAction.ACTION_UPLOAD_ERROR).isNotEmpty() }
        assertEquals("上传失败,已将视频存入草稿箱", broadcasts(BroadcastAction.ACTION_UPLOAD_ERROR).single().getStringExtra(ArgumentKey.UPLOAD_PERCENT_MESSAGE.value))
        assertFalse(UploadService.isUploading)
        assertEquals(videos, StubServer.state.videos.size)
        assertEquals(1, app.app.selectDraft().size)
    }
}
