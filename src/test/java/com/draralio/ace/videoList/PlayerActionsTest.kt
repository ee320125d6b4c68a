/*
 * Robolectric tests for the player's actions on single videos opened with openVideo: liking,
 * following, commenting, sharing, goods, ideas, the linked pages, downloading, reporting and
 * deleting. Each test records consent and logs in, presses views on the row in view or calls
 * presenter handlers, then checks StubServer.state or the intents started. Started screens are
 * never launched; started() pops each intent in order and checks its target class.
 */
package com.draralio.ace.videoList

import android.Manifest
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.view.inputmethod.EditorInfo
import com.draralio.ace.AppRule
import com.draralio.ace.R
import com.draralio.ace.await
import com.draralio.ace.buildVideo.record.RecordActivity
import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.click
import com.draralio.ace.findText
import com.draralio.ace.main.home.tagVideo.TagVideoActivity
import com.draralio.ace.main.home.video.TagViewHolder
import com.draralio.ace.pass
import com.draralio.ace.poi.shop.ShopActivity
import com.draralio.ace.report.ReportActivity
import com.draralio.ace.sameStyle.SameStyleActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.common.utils.downloadVideo
import com.draralio.net.entity.VideoListEntity
import com.draralio.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Job 2: what the player's buttons do (a video of 阿杰 with goods, a challenge and a place, watched by 老王). */
@RunWith(RobolectricTestRunner::class)
class PlayerActionsTest {
    @get:Rule val app = AppRule()
    /**
     * A getter, so each use reads StubServer.state at that moment rather than keeping the value
     * from when the test instance was built.
     */
    private val state get() = StubServer.state

    /**
     * Throws a NullPointerException if nothing was started, and an assertion error if the wrong
     * screen was started.
     */
    private fun started(cls: Class<*>) = shadowOf(app.app).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }

    @Test
    fun likeFollowCommentAndShare() {
        app.consent()
        // Logs in as the user with id u5, who does not own v2.
        app.login("13800000005")
        val player = app.openVideo("v2")
        player.tap(R.id.videoItem_like_container)
        player.tap(R.id.videoItem_follow)
        player.commentEdit.setText("看饿了")
        player.commentEdit.onEditorAction(EditorInfo.IME_ACTION_SEND)
        // The like, follow and comment requests are awaited together; u3 is the owner followed
        // from v2's row.
        await { state.like.has("u5", "v2") && state.follow.has("u5", "u3") && state.comments.any { it.videoId == "v2" && it.content == "看饿了" } }

        player.tap(R.id.videoItem_share_container)
        click(player.getString(R.string.share_link))
        val clip = app.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // The copied link begins with the video's title in the share format and ends with the
        // video id.
        assertTrue(clip.startsWith("$#这家小龙虾太香了#") && clip.endsWith("&V==v2$"))
        player.tap(R.id.videoItem_share_container)
        click(player.getString(R.string.weiChat))
        // The second share target is checked on the server through the share count and a share
        // event tagged with its source.
        await { state.video("v2")!!.shares == 12 && StubServer.events.any { it.first == "event/share" && it.second["source"] == "weixin" } }
    }

    @Test
    fun goodsIdeasAndTheLinkedPages() {
        app.consent()
        app.login("13800000005")
        state.video("v2")!!.gameAction = "tap"
        shadowOf(app.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO)
        val player = app.openVideo("v2")
        // The goods entry loads after the video, so the test waits for it before tapping the small
        // goods view.
        await { player.presenter.model.nowGood != null }
        player.tap(R.id.videoItem_good_small_container)
        // The server counts one goods hit for g1, and the buy button appears.
        await { state.count("goods|g1") == 1 }
        assertNotNull(findText("前往购买"))

        player.tap(R.id.videoItem_think)
        await { findText("想吃") != null }
        click("想吃")
        // Picking an idea is counted on the server and carries the idea into the comment box's
        // hint.
        await { state.count("idea|v2|3") == 1 && player.presenter.comment.commentEdit.hint.contains("想吃") }
        player.onBackPressed()

        player.tap(R.id.videoItem_challenge_tag)
        // The challenge tag starts ChallengeActivity for the video's challenge ch2.
        assertEquals("ch2", started(ChallengeActivity::class.java).getStringExtra(ArgumentKey.CHALLENGE_ID.value))
        player.tap(R.id.videoItem_location_container)
        pass(100)
        started(ShopActivity::class.java)
        player.presenter.clickReport(R.id.videoItem_share_record_container) // the share dialog keeps this item hidden
        // The record container's handler starts SameStyleActivity with the video's audio id a2.
        assertEquals("a2", started(SameStyleActivity::class.java).getStringExtra(ArgumentKey.AUDIO_ID.value))
        // no row shows tag chips: the presenter is handed one as the row would
        player.presenter.clickTag(TagViewHolder.createViewHolder(player).apply { bindViewHolder(0, VideoListEntity.TagInfo("美食"), Unit) }.itemView, 0)
        started(TagVideoActivity::class.java)
        // The challenge button shows on the row only after a wait; pressing it leads to
        // RecordActivity.
        await { player.row!!.itemView.findViewById<android.view.View>(R.id.videoItem_challenge)!!.isShown }
        player.tap(R.id.videoItem_challenge)
        pass(100)
        started(RecordActivity::class.java)
    }

    /** The share dialog has no download item, so the presenter's handler is started directly. */
    @Test
    fun downloadAsksOnMobileDataThenSavesTheFile() {
        app.consent()
        app.login("13800000005")
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Android creates the providers the manifest declares (okdownload's hands it the context); Robolectric leaves it to the test
        app.app.packageManager.getPackageInfo(app.app.packageName, PackageManager.GET_PROVIDERS).providers!!.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        ShadowStatFs.registerStats(downloadVideo, 100, 100, 100)
        val player = app.openVideo("v4")
        // No wifi() call was made, so the download first asks for confirmation, and the click on
        // the continue label accepts it.
        player.presenter.clickReport(R.id.videoItem_share_down_container)
        click("继续")
        // The saved file is named after the video's title and must hold the server's v4 file
        // contents.
        val saved = File(downloadVideo, "外滩夜景.mp4")
        await { ShadowToast.getTextOfLatestToast() == "已保存到相册" }
        assertEquals(File(state.dir, "v4.mp4").readText(), saved.readText())
    }

    /** Someone else's video is reported; one's own is deleted after confirming. */
    @Test
    fun othersVideoIsReportedOwnVideoDeleted() {
        app.consent()
        // Default login, as u2, so v2 belongs to someone else and v1 is the user's own.
        app.login()
        val other = app.openVideo("v2")
        other.tap(R.id.videoItem_share_container)
        click(other.getString(R.string.report))
        val report = started(ReportActivity::class.java)
        // Reporting starts ReportActivity with the video report type and the video id.
        assertEquals(ArgumentValue.REPORT_VIDEO, report.getSerializableExtra(ArgumentKey.REPORT.value))
        assertEquals("v2", report.getStringExtra(ArgumentKey.REPORT_ID.value))

        val own = app.openVideo("v1")
        own.tap(R.id.videoItem_share_container)
        click(own.getString(R.string.delete))
        // Deleting needs the confirmation button; the server marks v1 deleted and the player
        // closes.
        click(own.getString(android.R.string.yes))
        await { state.video("v1")!!.deleted && own.isFinishing }
    }
}
