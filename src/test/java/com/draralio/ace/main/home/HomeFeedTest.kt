/*
 * Tests the home feed's vertical video pager from a real launch, on a fixed 360 by 640 dp xhdpi
 * screen. The stub server's state and event log record what the app sent. start brings the app up
 * through wifi, consent and an optional login. It finds the VideoFragment anywhere in the nested
 * fragment tree and waits until the holder at the model's nowPlayPosition is playing. Every other
 * helper acts on that current holder, so scrollTo must finish before a view is read or tapped. tap
 * follows each click with a 600 ms pass.
 */
package com.draralio.ace.main.home

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.draralio.ace.AppRule
import com.draralio.ace.R
import com.draralio.ace.settle
import com.draralio.ace.await
import com.draralio.ace.click
import com.draralio.ace.comment.CommentFragment
import com.draralio.ace.findText
import com.draralio.ace.login.LoginActivity
import com.draralio.ace.main.MainActivity
import com.draralio.ace.main.MainFragment
import com.draralio.ace.main.home.userAndVideo.UserVideoFragment
import com.draralio.ace.main.home.video.AceVideoHolder
import com.draralio.ace.main.home.video.VideoFragment
import com.draralio.ace.main.mine.mineFragment.MineFragment
import com.draralio.ace.pass
import com.draralio.ace.poi.shop.ShopActivity
import com.draralio.ace.report.ReportActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.dblib.dao.getVideoByID
import com.draralio.net.entity.CommentEntity
import com.draralio.player.PlayerState
import com.draralio.stubserver.StubServer
import com.draralio.stubserver.Video
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

/** The home feed (tab 0 of the main screen) from the app's start, against the local server; the seed's hot order is v5 v4 v2 v1 v7 v8 v6 v3. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeFeedTest {
    @get:Rule val app = AppRule()
    private lateinit var main: MainActivity
    private lateinit var feed: VideoFragment
    /**
     * Read through the presenter on each access, since feed is only assigned inside start.
     */
    private val model get() = feed.presenter.model
    private val state get() = StubServer.state

    /** Launches (after consent, and login as 小林 u2 unless phone is null) and waits for the first video to play. */
    private fun start(phone: String? = "13800000002", wifi: Boolean = true) {
        if (wifi) app.wifi()
        app.consent()
        // A null phone leaves the app running as a guest.
        phone?.let { app.login(it) }
        main = app.launch() as MainActivity
        feed = fragments().filterIsInstance<VideoFragment>().single()
        // On mobile data the feed asks before it plays, so the wait for playback is skipped in
        // that case.
        if (wifi) await { holder()?.media?.state == PlayerState.PLAY }
        settle()
    }

    /**
     * Depth-first walk that lists each fragment, then its child fragments, so fragments nested
     * inside the main fragment are found too.
     */
    private fun fragments(fm: List<Fragment> = main.supportFragmentManager.fragments): List<Fragment> =
            fm.flatMap { listOf(it) + fragments(it.childFragmentManager.fragments) }

    /**
     * Returns null when the holder at that position is not laid out or is of another type.
     */
    private fun holder(position: Int = model.nowPlayPosition) = feed.recycle.findViewHolderForAdapterPosition(position) as? AceVideoHolder
    private fun view(id: Int): View = holder()!!.itemView.findViewById(id)!!
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun tap(id: Int) { view(id).performClick(); pass(600) }

    /** Swipes the pager to the video at position and waits until it plays. */
    private fun scrollTo(position: Int) {
        feed.recycle.smoothScrollToPosition(position)
        // Waits until the model reports the position and the holder at that position is playing.
        await { model.nowPlayPosition == position && holder()?.media?.state == PlayerState.PLAY }
        settle()
    }

    @Test
    fun hotFeedPlaysTheVideoInViewLoadsItsInfoAndKeepsHistory() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500)
        val plays = state.video("v5")!!.plays
        // Started without wifi, so start does not wait for playback.
        start(wifi = false)
        // on mobile data the feed asks first
        await { findText("继续播放") != null }
        click("继续播放")
        await { holder()?.media?.state == PlayerState.PLAY }
        assertEquals(listOf("v5", "v4", "v2", "v1", "v7", "v8", "v6", "v3"), model.videoList.data.items.map { it.videoID })
        // The first video's play is counted once on the server.
        await { state.video("v5")!!.plays == plays + 1 }
        assertEquals("@Momo", text(R.id.videoItem_author_name))
        assertEquals("2", text(R.id.videoItem_like_count))
        // v5 shows two likes, and isLike 1 marks it as liked by u2.
        assertEquals(1, model.nowPlayItem!!.isLike)
        assertTrue(model.nowPlayItem!!.shareInfo!!.url.endsWith("share/video/v5"))
        await { view(R.id.videoItem_challenge).isShown }
        // runCatching turns a failing lookup into false until the local history holds a row for
        // v5.
        await { runCatching { app.app.getVideoByID("v5").videoID == "v5" }.getOrDefault(false) }

        val first = holder()!!
        scrollTo(1)
        // The holder that was left behind no longer has a player.
        assertEquals(null, first.media)
        scrollTo(2)
        assertEquals("v2", model.nowPlayItem!!.videoID)
        assertEquals("街头美食", text(R.id.videoItem_challenge_tag_text))
        // v2 carries goods item g1, loaded once v2 plays.
        await { model.nowGood?.data?.goodID == "g1" }
    }

    @Test
    fun feedPagesOnNearItsEnd() {
        // Seven extra videos bring the seed to fifteen, more than one page.
        repeat(7) { state.videos.add(Video("x$it", "u5", "片$it", "v6.mp4")) }
        start()
        // The first page holds ten; scrolling to position 8 loads the remaining five.
        assertEquals(10, model.videoList.data.items.size)
        scrollTo(8)
        await { model.videoList.data.items.size == 15 }
    }

    @Test
    fun likeUnlikeAndFollowTheAuthor() {
        start()
        tap(R.id.videoItem_like_container)
        await { !state.like.has("u2", "v5") && text(R.id.videoItem_like_count) == "1" }
        tap(R.id.videoItem_like_container)
        // u2 likes v5 in the seed, so the first tap unlikes (2 to 1) and the second likes again (1
        // to 2).
        await { state.like.has("u2", "v5") && text(R.id.videoItem_like_count) == "2" }

        // Position 6 is v6 in the hot order; following its author records u2 following u5 on the
        // server.
        scrollTo(6)
        tap(R.id.videoItem_follow)
        await { state.follow.has("u2", "u5") }
    }

    @Test
    fun aGuestsLikeGoesToLogin() {
        start(phone = null)
        tap(R.id.videoItem_like_container)
        // For a guest, the like tap starts LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(app.app).nextStartedActivity.component!!.className)
    }

    @Test
    fun shareToAPlatformAndCopyTheShareCode() {
        start()
        val shares = state.video("v5")!!.shares
        tap(R.id.videoItem_share_container)
        click("微信")
        // The share event carries ok "0", and the video's share count rises by one.
        await { StubServer.events.any { it.first == "event/share" && it.second["ok"] == "0" } }
        await { state.video("v5")!!.shares == shares + 1 }
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast())

        tap(R.id.videoItem_share_container)
        click("复制链接")
        val clip = (app.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // The copied text ends with a marker built from the video ID.
        assertTrue(clip.endsWith("&V==v5$"))
    }

    @Test
    fun commentStripShowsTheVideosCommentsAndOpensThePanel() {
        start()
        scrollTo(1)
        // Position 1 is v4; the holder's own comment strip adapter fills with that video's
        // comments.
        await { (holder()?.commentRecycle?.adapter as? com.draralio.ace.common.CommonRecycleAdapter)?.data.orEmpty().any { (it as CommentEntity).content == "好美" } }
        tap(R.id.videoItem_comment_container)
        val panel = main.supportFragmentManager.fragments.filterIsInstance<CommentFragment>().single()
        // The panel opened from the strip is bound to v4 through its VIDEO_ID argument.
        assertEquals("v4", panel.arguments!!.getString(ArgumentKey.VIDEO_ID.value))
    }

    @Test
    fun authorPageFollowsTheVideoPlayed() {
        start()
        // The author page beside the feed is the MineFragment created for HOME_VIEWPAGER; it
        // changes to the author of whichever video plays.
        val author = fragments().filterIsInstance<MineFragment>().single { it.presenter.mineModel.from == ArgumentValue.HOME_VIEWPAGER }
        await { author.presenter.mineModel.user?.nickName == "Momo" }
        scrollTo(2)
        await { author.presenter.mineModel.user?.nickName == "阿杰" }
    }

    @Test
    fun reportOthersVideoAndDeleteOwn() {
        start()
        tap(R.id.videoItem_share_container)
        click("举报")
        val report = shadowOf(app.app).nextStartedActivity
        assertEquals(ReportActivity::class.java.name, report.component!!.className)
        // v5 belongs to another user, so its share sheet offers a report for v5.
        assertEquals("v5", report.getStringExtra(ArgumentKey.REPORT_ID.value))

        // Position 3 is v1, u2's own video, so its sheet offers deletion.
        scrollTo(3)
        tap(R.id.videoItem_share_container)
        click("删除")
        await { state.video("v1")!!.deleted }
        scrollTo(0) // another user's video: the entry reads 举报 again
        tap(R.id.videoItem_share_container)
        click("举报")
        assertEquals("v5", shadowOf(app.app).nextStartedActivity.getStringExtra(ArgumentKey.REPORT_ID.value))
    }

    @Test
    fun goodsCardIdeaReactionsAndLocation() {
        start()
        tap(R.id.videoItem_think)
        await { findText("想学") != null }
        click("想学")
        // Picking the idea counts one reaction for v5 with type 1 on the server and leaves the
        // comment panel open.
        await { state.count("idea|v5|1") == 1 }
        assertTrue(main.supportFragmentManager.fragments.any { it is CommentFragment })
        // Back closes the comment panel before the pager moves.
        main.onBackPressed()

        scrollTo(2)
        await { view(R.id.videoItem_good_small_container).isShown }
        tap(R.id.videoItem_good_small_container)
        assertTrue(feed.goodDialog.isShowing)
        // Tapping v2's small goods card opens the goods dialog and counts one view of g1.
        await { state.count("goods|g1") == 1 }
        feed.goodDialog.dismiss()

        shadowOf(app.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        // The permissions granted above are in place before the location tap, which starts
        // ShopActivity.
        tap(R.id.videoItem_location_container)
        assertEquals(ShopActivity::class.java.name, shadowOf(app.app).nextStartedActivity.component!!.className)
    }

    @Test
    fun notInterestedAndCleanScreen() {
        start()
        // a long press on the video offers "not interested"
        val love = view(R.id.videoItem_click_love_view)
        val t = SystemClock.uptimeMillis()
        love.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 300f, 0))
        pass(1000)
        // A down and an up at the same point, 1000 ms apart, make a long press on the overlay.
        love.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100f, 300f, 0))
        ((findText("不感兴趣")!!.parent as android.view.ViewGroup).getChildAt(0)).performClick()
        // The server records u2's dislike of v5, and the feed moves on to v4, the next video in
        // order, and plays it.
        await { state.unlike.has("u2", "v5") }
        await { model.nowPlayItem?.videoID == "v4" && holder()?.media?.state == PlayerState.PLAY }

        // clean screen hides the tab bar (and plays on from video to video)
        val tabs = fragments().filterIsInstance<MainFragment>().single().tabLayout
        tap(R.id.videoItem_pure_on_container)
        assertEquals(View.GONE, tabs.visibility)
        tap(R.id.videoItem_pure_off_container)
        assertEquals(View.VISIBLE, tabs.visibility)
    }

    @Test
    fun userVideoPanelMovesOnWhenAVideoEndsAndPlaysTheTappedOne() {
        // one second long, so the video ends once the panel stops its looping
        for (v in listOf("v4", "v5")) ShadowMediaMetadataRetriever.addMetadata("${StubServer.baseUrl}files/$v.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        start()
        val plays = state.video("v4")!!.plays
        // nothing in the app posts this event: the panel is opened as the feed would ask for it
        EventBus.getDefault().post(EventMessage(EventType.SHOW_UER_VIDEO, model.nowPlayItem, ArgumentValue.MAIN.name))
        await { fragments().any { it is UserVideoFragment } }
        val panel = fragments().filterIsInstance<UserVideoFragment>().single()
        // The panel lists two videos by the current author.
        await { panel.recycle.adapter!!.itemCount == 2 && panel.nickname.text.toString() == "Momo" }
        // The one-second v5 ends, the panel moves on to v4, and the server counts a new play.
        await { model.nowPlayItem?.videoID == "v4" && state.video("v4")!!.plays > plays }
        panel.recycle.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping the panel's first entry brings v5 back and plays it.
        await { model.nowPlayItem?.videoID == "v5" && holder()?.media?.state == PlayerState.PLAY }
    }
}
