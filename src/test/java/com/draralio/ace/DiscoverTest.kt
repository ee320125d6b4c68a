/*
 * Drives the discover tab end to end against the stub server. Each test stores consent, launches,
 * logs in, opens the tab and waits until its tag, talent and banner lists are filled, then taps
 * items and checks the intent handed to startActivity. Expected values are computed from
 * StubServer.state, the same lists the server answers with, so they follow its data rather than
 * fixed counts. Every tap is followed by pass or await, because click handlers, delayed posts and
 * network answers only move while those helpers run the main looper.
 */
package com.draralio.ace

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.common.WebActivity
import com.draralio.ace.main.MainActivity
import com.draralio.ace.main.MainFragment
import com.draralio.ace.main.discover.DiscoverFragment
import com.draralio.ace.main.discover.DiscoverViewHolder
import com.draralio.ace.main.discover.tagChoose.TagChooseActivity
import com.draralio.common.PreferenceKey
import com.draralio.common.get
import org.robolectric.shadows.ShadowToast
import com.draralio.ace.main.home.tagVideo.TagVideoActivity
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.net.entity.VideoListEntity
import com.draralio.stubserver.Banner
import com.draralio.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.jetbrains.anko.find
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiscoverTest {
    @get:Rule val app = AppRule()
    /**
     * A getter, so each use reads StubServer.state as the rule's before() set it up for this test,
     * including changes a test makes before discover().
     */
    private val server get() = StubServer.state

    /** Launches the app, logs in and taps the discover tab; returns its fragment once the server's lists are shown. */
    private fun discover(): DiscoverFragment {
        // Consent goes before launch, so the start runs with the SDKs set up and without the
        // privacy dialog covering the main screen.
        app.consent()
        val main = app.launch() as MainActivity
        app.login()
        val tabs = main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        (tabs.discoverContainer.parent.parent as View).performClick()
        pass(100)
        val d = tabs.childFragmentManager.fragments.filterIsInstance<DiscoverFragment>().single()
        // The tag adapter holds one row more than the server has tags, e.g. 5 tags give 6 items;
        // all three lists must be filled before taps can find their holders.
        await { d.tagAdapter.itemCount == server.tags.size + 1 && d.userAdapter.itemCount > 0 && d.bannerAdapter.itemCount > 0 }
        return d
    }

    /**
     * scrollToPosition only asks for a layout, and findViewHolderForAdapterPosition stays null
     * until a layout pass has bound that position, so the looper is run until it appears.
     */
    private fun RecyclerView.holder(position: Int): RecyclerView.ViewHolder {
        scrollToPosition(position)
        var h: RecyclerView.ViewHolder? = null
        await { h = findViewHolderForAdapterPosition(position); h != null }
        return h!!
    }

    /**
     * nextStartedActivity takes the intent off the queue, so consecutive calls return successive
     * starts; it is called once per tap.
     */
    private fun started(): Intent = shadowOf(app.app).nextStartedActivity

    /** The tab shows the top hot word as the search hint, the choose-tags row, talents and hot tags each with its video strip; taps open the user, the list player and the tag. */
    @Test
    fun discoverTabShowsServerListsAndOpensThem() {
        val d = discover()
        // The hint is the server's top hot word, which arrives after the lists, so it is awaited
        // on its own.
        await { d.searchTitle.text.toString() == "舞蹈" }
        // Nothing is liked yet, so the prompt to choose tags shows and the liked row is hidden.
        assertEquals(View.VISIBLE, d.noLike.visibility)
        assertEquals(View.GONE, d.likeContainer.visibility)
        val talents = d.headView.all().filterIsInstance<RecyclerView>().single { it.adapter === d.userAdapter }
        // Talents are the server's users minus official accounts and u2, the user signed in here.
        assertEquals(server.users.count { !it.official && it.id != "u2" }, talents.adapter!!.itemCount)
        val talent = talents.holder(0).itemView
        talent.performClick()
        // The list order is the app's, so the user in holder 0 is found by matching one of its
        // texts to a nickname.
        val user = server.users.single { it.nickname in talent.all().filterIsInstance<TextView>().map { t -> t.text.toString() } }
        assertEquals(user.id, started().getStringExtra(ArgumentKey.USER_ID.value))

        // Position 1 is taken as the first hot-tag row; its name picks the tag to compare against.
        val row = d.recycleView.holder(1) as DiscoverViewHolder
        val name = row.itemView.find<TextView>(R.id.discover_item_tag_text).text.toString()
        val tag = server.tags.single { it.name == name }
        // Expected strip: the tag's videos that the server shows to a viewer with no user
        // (visible(it, null)).
        val videos = server.videos.filter { tag.id in it.tagIds && server.visible(it, null) }
        val strip = row.itemView.find<RecyclerView>(R.id.discover_item_recycle)
        await { strip.adapter!!.itemCount == videos.size }
        assertEquals(videos.size.toString(), row.itemView.find<TextView>(R.id.discover_item_right_num).text.toString())

        strip.holder(0).itemView.performClick()
        val play = started()
        assertEquals(VideoListActivity::class.java.name, play.component!!.className)
        assertEquals(ArgumentValue.VIDEO_TYPE_TAG, play.getSerializableExtra(ArgumentKey.VIDEO_ENTITY_TYPE.value))
        // The list player reads its items from the app's videoList; ids are compared as sets, so
        // only membership is checked.
        assertEquals(videos.map { it.id }.toSet(), app.app.videoList!!.data.items.map { it.videoID }.toSet())

        row.itemView.find<View>(R.id.discover_item_right_enter).performClick()
        val open = started()
        assertEquals(TagVideoActivity::class.java.name, open.component!!.className)
        assertEquals(name, (open.getSerializableExtra(ArgumentKey.TAG.value) as VideoListEntity.TagInfo).title)
    }

    /** Banners open by link type: a challenge (reported as entering it), a video, a user, a web page. */
    @Test
    fun bannersRouteByLinkType() {
        // Set before discover(), so the first banner load returns these four, one per link type,
        // in this order.
        server.banners = mutableListOf(Banner(link = "ace://challenge/ch2"), Banner(link = "ace://video/v2"),
                Banner(link = "ace://user/u3"), Banner(link = "${StubServer.baseUrl}share/video/v1"))
        val d = discover()
        val banners = d.headView.all().filterIsInstance<RecyclerView>().single { it.adapter === d.bannerAdapter }
        val expected = listOf(Triple(ChallengeActivity::class.java, ArgumentKey.CHALLENGE_ID.value, "ch2"),
                Triple(VideoListActivity::class.java, ArgumentKey.VIDEO_ID.value, "v2"),
                Triple(MineActivity::class.java, ArgumentKey.USER_ID.value, "u3"),
                Triple(WebActivity::class.java, "URL", server.banners[3].link))
        // Each click's intent is taken before the next click, so index i matches banner i.
        expected.forEachIndexed { i, (screen, key, value) ->
            banners.holder(i).itemView.performClick()
            val next = started()
            assertEquals(screen.name, next.component!!.className)
            assertEquals(value, next.getStringExtra(key))
        }
        // Opening the challenge from a banner is reported as an event/ugcaction whose param1 is
        // the challenge id.
        await { StubServer.events.any { it.first == "event/ugcaction" && it.second["param1"] == "ch2" } }
    }

    /** Liked tags are chosen up to initConfig's cap and saved; back on the tab they show, with the one-time prompt for 4 s. */
    @Test
    fun chooseLikedTagsUpToCapThenTabShowsThemAndPromptOnce() {
        // Set before launch, because the app takes the cap from the init config it loads at start.
        server.config.getAsJsonObject("tag_config").addProperty("max_tag_like_limit", 2)
        val d = discover()
        d.noLike.performClick()
        pass(100)
        val choose = app.follow() as TagChooseActivity
        // The tag names must show in the choose screen's window; text views of the tab underneath
        // could otherwise match.
        await { listOf("舞蹈", "美食", "搞笑").all { findText(it)?.activity === choose } }
        click("舞蹈")
        click("美食")
        click("搞笑")
        // The third tap is refused with the cap toast, so only two tags end up liked.
        assertEquals("最多只能喜欢2个分类", ShadowToast.getTextOfLatestToast())
        assertEquals(2, choose.likeRecycle.adapter!!.itemCount)
        click("完成")
        await { choose.isFinishing }
        // Saved on the server under u2; sorted so the order of saving does not matter.
        assertEquals(listOf("t1", "t4"), server.tagLike.of("u2").sorted())

        val main = app.controllers.single { it.get() is MainActivity }
        // Pause and resume make the tab load the liked tags again.
        main.pause().resume()
        await { d.likeContainer.visibility == View.VISIBLE }
        assertEquals(2, d.likeRecycle.adapter!!.itemCount)
        assertEquals(View.VISIBLE, d.promptImage.visibility)
        // The prompt shows once and stores this flag.
        assertEquals(true, app.app.get(PreferenceKey.DISCOVER_SHOW_PROMPT, false))
        pass(4_000)
        assertEquals(View.GONE, d.promptImage.visibility)
        // With the flag stored, a later resume keeps the prompt hidden.
        main.pause().resume()
        pass(500)
        assertEquals(View.GONE, d.promptImage.visibility)
    }
}
