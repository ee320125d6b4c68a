package com.draralio.ace.challenge

import android.Manifest
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import com.draralio.ace.AppRule
import com.draralio.ace.R
import com.draralio.ace.await
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.record.RecordActivity
import com.draralio.ace.challenge.createChallenge.CreateChallengeActivity
import com.draralio.ace.challenge.searchChallenge.SearchChallengeActivity
import com.draralio.ace.challenge.winner.WinnerActivity
import com.draralio.ace.click
import com.draralio.ace.comment.CommentFragment
import com.draralio.ace.findText
import com.draralio.ace.main.MainActivity
import com.draralio.ace.main.challenge.ChallengeFragment
import com.draralio.ace.main.home.HomeFragment
import com.draralio.ace.main.uploadVideo.UploadService
import com.draralio.ace.pass
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.common.AppConfig
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.net.entity.ChallengeInfoEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.stubserver.StubServer
import com.draralio.stubserver.Video
import com.draralio.stubserver.now
import com.draralio.stubserver.routes
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A phone-sized screen, so the first row of a challenge page sits at the screen's middle (where autoplay looks). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class ChallengeTest {
    @get:Rule val app = AppRule()

    class Added {
        val challenges = mutableListOf<ChallengeInfoEntity>()
        @Subscribe fun on(m: EventMessage) { if (m.messageType == EventType.ADD_CHALLENGE) challenges.add(m.message as ChallengeInfoEntity) }
    }

    private fun started() = shadowOf(app.app).nextStartedActivity
    private fun grant() = shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
    private fun open(id: String, from: String? = null) = app.open(Intent(app.app, ChallengeActivity::class.java)
            .putExtra(ArgumentKey.CHALLENGE_ID.value, id).putExtra(ArgumentKey.CHALLENGE_FROM.value, from)).get() as ChallengeActivity
    private fun ChallengeActivity.ids() = challengeAdapter.data!!.map { (it as VideoListEntity.Item).videoID }
    private fun ChallengeActivity.row() = recycleView.findViewHolderForAdapterPosition(1)!!.itemView
    private fun ChallengeActivity.loaded() = apply { await { challengeAdapter.data!!.isNotEmpty() && title.text.length > 1 }; pass(500) }

    /** Job 1: the home challenge tab lists the hot challenges with their video strips; "进入" opens one, a cover the list player. */
    @Test
    fun homeTabListsHotChallengesAndOpensThem() {
        app.consent()
        val main = app.launch() as MainActivity
        val home = { main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<HomeFragment>() }
        await { home().isNotEmpty() }
        home().single().tabChanged(1) // what the home title's tab does (the code keeps that tab bar hidden)
        pass(100)
        val tab = home().single().childFragmentManager.fragments.filterIsInstance<ChallengeFragment>().single()
        val strip = { tab.recycleView.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<RecyclerView>(R.id.discover_item_recycle) }
        await { findText("街头美食") != null && strip()?.childCount == 1 }
        click("进入")
        assertEquals("ch1", started().getStringExtra(ArgumentKey.CHALLENGE_ID.value)) // the first row: most participants, then seed order
        strip()!!.getChildAt(0).findViewById<View>(R.id.discover_item_image)!!.performClick()
        pass(100)
        assertEquals(VideoListActivity::class.java.name, started().component!!.className)
        assertEquals(listOf("v1"), app.app.videoList!!.data.items.map { it.videoID })
    }

    /** Job 2: the centred row plays once the non-wifi dialog allows it; like, comments, share, follow, links and the ranked tab. */
    @Test
    fun pagePlaysCentredRowAndActsOnIt() {
        AppConfig.canPlay = false // not yet allowed on mobile data in this process
        val me = app.login()
        val page = open("ch1").loaded()
        await { page.dialog.isShowing }
        assertNull(StubServer.state.counts["act|${me.userID}|1"])
        click("继续播放")
        await { StubServer.state.counts["act|${me.userID}|1"] == 1 } // the row reports the view as it starts playing
        page.row().findViewById<View>(R.id.shop_item_like_image)!!.performClick()
        await { StubServer.state.like.has(me.userID, "v1") }
        page.row().findViewById<View>(R.id.shop_item_comment_image)!!.performClick()
        pass(100)
        assertTrue(page.supportFragmentManager.findFragmentById(R.id.container) is CommentFragment)
        page.onBackPressed()
        pass(500)
        assertNull(page.supportFragmentManager.findFragmentById(R.id.container))
        page.row().findViewById<View>(R.id.shop_item_share_image)!!.performClick()
        await { page.videoShareDialog.isShowing }
        page.videoShareDialog.dismiss()
        page.presenter.clickHead(page.headView.findViewById(R.id.challenge_head_follow)!!) // the code keeps this badge hidden
        await { StubServer.state.follow.has(me.userID, "u1") }
        val text = findText("#一起跳舞周末练舞 #一起跳舞")!!
        (text.text as Spanned).getSpans(0, text.length(), ClickableSpan::class.java)[0].onClick(text)
        pass(100)
        assertEquals("ch1", started().getStringExtra(ArgumentKey.CHALLENGE_ID.value))
        click("最热")
        await { page.recycleView.findViewHolderForAdapterPosition(1) is ChallengeViewHolder }
    }

    /** Rule: samples go on top of the newest list once; page 1 is kept in net_cache and shown from there when the list fails. */
    @Test
    fun samplesMergedOnTopAndFirstPageCached() {
        StubServer.state.videos.add(Video("v9", "u3", "新舞", challengeId = "ch1", created = now()))
        val page = open("ch1")
        await { page.ids() == listOf("v1", "v9") } // the server sends v9 first (newest)
        routes.remove("challenge/videolist/v2")
        val cached = open("ch1")
        await { cached.ids() == listOf("v1", "v9") }
    }

    /** Job 3: the poster (cover, QR code of the share link) is saved as a JPEG, shown in the share sheet and shared from there. */
    @Test
    fun posterSavedShownAndShared() {
        app.consent() // reports are sent only after the privacy consent
        app.login() // the poster carries the user's avatar
        grant()
        val page = open("ch1").loaded()
        page.findViewById<View>(R.id.title_view_rightImage)!!.performClick()
        await { page.shareDialog.isShowing }
        val jpeg = File(page.shareDialog.image)
        assertEquals("ch1.jpg", jpeg.name)
        assertEquals(0xD8.toByte(), jpeg.readBytes()[1])
        click("微信")
        await { StubServer.events.any { it.first == "event/share" && it.second["param1"] == "ch1" && it.second["ok"] == "0" } }
    }

    /** Job 4: a lab takes one true/false vote; the count shows it and a second tap is refused. */
    @Test
    fun labVoteCountsOnce() {
        val me = app.login()
        val page = open("ch3").loaded()
        assertTrue(page.laboratoryView.isShown)
        click("真")
        await { page.trueText.text == "1" }
        assertEquals(1, StubServer.state.counts["vote|ch3|${me.userID}"])
        click("假")
        pass(100)
        assertEquals("您已经做出选择，可以直接发布观点", ShadowToast.getTextOfLatestToast())
        assertEquals("0", page.falseText.text)
    }

    /** Rule: joining a lab asks for the vote first; the vote from that dialog goes on to recording. */
    @Test
    fun labJoinAsksForVoteFirst() {
        val me = app.login()
        grant()
        val page = open("ch3").loaded()
        page.bubbleView.performClick()
        pass(100)
        assertTrue(page.laboratory.isShowing)
        assertNull(started())
        click("假")
        await { shadowOf(app.app).peekNextStartedActivity() != null }
        assertEquals(-1, StubServer.state.counts["vote|ch3|${me.userID}"])
        assertEquals(RecordActivity::class.java.name, started().component!!.className)
    }

    /** Job 5: join starts recording with a draft of the challenge (not while an upload runs); opened from the picker it hands the challenge back. */
    @Test
    fun joinRecordsWithDraftOrHandsChallengeToPicker() {
        app.login()
        grant()
        val page = open("ch1").loaded()
        UploadService.isUploading = true
        try {
            page.bubbleView.performClick()
            pass(100)
        } finally {
            UploadService.isUploading = false
        }
        assertNull(started())
        page.bubbleView.performClick()
        await { shadowOf(app.app).peekNextStartedActivity() != null } // the permission check may answer later
        val record = started()
        assertEquals(RecordActivity::class.java.name, record.component!!.className)
        assertEquals("ch1", (record.getSerializableExtra(ArgumentKey.DRAFT.value) as DraftInfo).challengeInfo.data.challengeID)

        val added = Added().also { EventBus.getDefault().register(it) }
        try {
            val picked = open("ch2", ArgumentValue.RELEASE.name).loaded()
            picked.bubbleView.performClick()
            pass(100)
            assertEquals("街头美食", added.challenges.single().data.title)
            assertTrue(picked.isFinishing)
            assertNull(started())
        } finally {
            EventBus.getDefault().unregister(added)
        }
    }

    /** Job 6: the picker (as the publish screen opens it) searches challenges and creates one; an empty title is refused. */
    @Test
    fun pickerSearchesAndCreates() {
        app.login()
        val picker = app.open(Intent(app.app, SearchChallengeActivity::class.java)
                .putExtra(ArgumentKey.CHALLENGE_TYPE.value, ArgumentValue.CHALLENGE_GAME)
                .putExtra(ArgumentKey.CHALLENGE_FROM.value, ArgumentValue.RELEASE.name)).get() as SearchChallengeActivity
        await { findText("一起跳舞") != null && findText("街头美食") != null }
        picker.searchView.editText.setText("美食")
        picker.searchView.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        await { findText("一起跳舞") == null && findText("街头美食") != null }
        picker.titleView.rightText.performClick()
        pass(100)
        val create = app.follow() as CreateChallengeActivity
        click("确定")
        pass(100)
        assertEquals("挑战标题不能是空", ShadowToast.getTextOfLatestToast())
        create.editTitle.setText("雨中漫步")
        create.editContent.setText("拍一段雨天")
        val added = Added().also { EventBus.getDefault().register(it) }
        try {
            click("确定")
            await { added.challenges.isNotEmpty() }
        } finally {
            EventBus.getDefault().unregister(added)
        }
        assertEquals(StubServer.state.challenges.single { it.title == "雨中漫步" }.id, added.challenges.single().data.challengeID)
        assertTrue(create.isFinishing && picker.isFinishing)
    }

    /** Job 7: the winner list (nothing in the app starts it) shows its ten cards. */
    @Test
    fun winnerListShowsTenCards() {
        app.open(Intent(app.app, WinnerActivity::class.java))
        pass(100)
        assertTrue((1..10).all { findText("NO.$it") != null })
    }
}
