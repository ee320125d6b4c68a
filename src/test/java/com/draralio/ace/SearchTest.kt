/*
 * Drives the search screen end to end under Robolectric against the stub server. open() goes from
 * app start through login and the discover tab to SearchActivity. The tests then type, submit and
 * tap, checking views, started intents, stored preferences and the server's own state. Expected
 * values come from StubServer.state rather than being written in, so the asserts follow whatever
 * data the stub holds. The SEARCH_HISTORY preference carries the history as one comma-joined
 * string, newest first, and started() consumes each intent it returns.
 */
package com.draralio.ace

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.main.MainActivity
import com.draralio.ace.main.MainFragment
import com.draralio.ace.main.discover.DiscoverFragment
import com.draralio.ace.search.SearchActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.common.PreferenceKey
import com.draralio.common.get
import com.draralio.common.put
import com.draralio.stubserver.StubServer
import com.draralio.widget.FollowLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.jetbrains.anko.find
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule val app = AppRule()
    private val server get() = StubServer.state

    /** From the app's start: log in, the discover tab, its search bar. */
    private fun open(): SearchActivity {
        app.consent()
        val main = app.launch() as MainActivity
        app.login()
        val tabs = main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        (tabs.discoverContainer.parent.parent as View).performClick()
        pass(100)
        val d = tabs.childFragmentManager.fragments.filterIsInstance<DiscoverFragment>().single()
        (d.searchTitle.parent as View).performClick()
        pass(100)
        return (app.follow() as SearchActivity).also { pass(300) }
    }

    private fun SearchActivity.type(text: String) {
        searchView.editText.requestFocus()
        searchView.editText.setText(text)
        pass(100)
    }

    private fun SearchActivity.submit(text: String) {
        type(text)
        searchView.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        pass(300)
    }

    /**
     * Every TextView under the view, as plain strings in the order all() yields them; the tests
     * compare these lists with expected words in order.
     */
    private fun View.texts() = all().filterIsInstance<TextView>().map { it.text.toString() }.toList()
    /** Taps a result tab (after the tab the search reselects, 52 ms on). */
    private fun tab(name: String) {
        pass(100)
        click(name)
    }
    private fun RecyclerView.holder(position: Int): RecyclerView.ViewHolder {
        scrollToPosition(position)
        var h: RecyclerView.ViewHolder? = null
        // The lambda keeps the holder it found, so the value that ended the wait is the one
        // returned; scrolling first gives the RecyclerView a chance to bind that position.
        await { h = findViewHolderForAdapterPosition(position); h != null }
        return h!!
    }
    /**
     * Robolectric's nextStartedActivity removes the intent it returns from the queue, so two calls
     * in a row give two different starts, unlike peekNextStartedActivity.
     */
    private fun started(): Intent = shadowOf(app.app).nextStartedActivity

    /** Hot words, suggestions for the latest text, a suggestion searched: videos open the list player, users can be unfollowed. */
    @Test
    fun searchShowsHotWordsSuggestionsVideosAndUsers() {
        val s = open()
        // Hot words are expected in order of their server count, highest first; for example,
        // counts {a: 5, b: 9} give the texts [b, a].
        await { s.searchHot.texts() == server.hotWords.entries.sortedByDescending { it.value }.map { it.key } }
        // Two inputs in a row: only the suggestions for the later text, 阿杰, may remain in the
        // list, so a reply for 小 must not end up there.
        s.type("小")
        s.type("阿杰")
        await { s.suggestAdapter.data == listOf("阿杰") }
        assertEquals(View.VISIBLE, s.suggestRecycle.visibility)
        s.suggestRecycle.holder(0).itemView.performClick()
        val videos = server.videos.filter { it.userId == "u3" && server.visible(it, null) }
        // The adapter holds one item more than the matching videos, which are u3's videos that
        // server.visible accepts with a null second argument.
        await { s.videoAdapter.itemCount == videos.size + 1 }
        assertEquals(View.GONE, s.suggestRecycle.visibility)
        // Searching through a suggestion also records it, so the history preference holds just 阿杰.
        await { app.app.get(PreferenceKey.SEARCH_HISTORY, "") == "阿杰" }

        s.recyclerView.holder(0).itemView.performClick()
        val play = started()
        assertEquals(VideoListActivity::class.java.name, play.component!!.className)
        assertEquals(ArgumentValue.VIDEO_TYPE_SEARCH, play.getSerializableExtra(ArgumentKey.VIDEO_ENTITY_TYPE.value))
        assertEquals("阿杰", play.getStringExtra(ArgumentKey.VIDEO_SEARCH_TITLE.value))
        assertEquals(videos.map { it.id }.toSet(), app.app.videoList!!.data.items.map { it.videoID }.toSet())

        tab("用户")
        await { findText("已关注") != null }
        click("已关注")
        await { !server.follow.has("u2", "u3") }
        assertEquals("关注", s.recyclerView.find<TextView>(R.id.search_item_follow).text.toString())
    }

    /** History: newest first, a repeat moves to the front, at most searchMax kept (also when read back); blank input searches nothing; clear empties it. */
    @Test
    fun historyNewestFirstCappedBlankIgnoredAndCleared() {
        // The cap is changed before open() starts the app, so it is in the config from the first
        // load.
        server.config.getAsJsonObject("search_config").addProperty("search_max_record", 3)
        val s = open()
        listOf("舞蹈", "猫", "小龙虾", "舞蹈", "旅行").forEach { s.submit(it) }
        // Trace with a cap of 3: 舞蹈 → 猫,舞蹈 → 小龙虾,猫,舞蹈 → 舞蹈,小龙虾,猫 (the repeat moves to the front
        // and 猫 drops off) → 旅行,舞蹈,小龙虾.
        await { app.app.get(PreferenceKey.SEARCH_HISTORY, "") == "旅行,舞蹈,小龙虾" }
        assertEquals(listOf("旅行", "舞蹈", "小龙虾"), s.searchHistory.texts())

        val words = server.hotWords.toMap()
        s.submit("   ")
        assertEquals(View.VISIBLE, s.historyContainer.visibility)
        assertEquals(View.GONE, s.recycleContainer.visibility)
        assertEquals(words, server.hotWords)
        assertEquals("旅行,舞蹈,小龙虾", app.app.get(PreferenceKey.SEARCH_HISTORY, ""))

        // Five stored entries with a cap of 3, so a fresh SearchActivity shows only the first
        // three: a, b, c.
        app.app.put(PreferenceKey.SEARCH_HISTORY, "a,b,c,d,e")
        val again = app.open(Intent(app.app, SearchActivity::class.java)).get() as SearchActivity
        assertEquals(listOf("a", "b", "c"), again.searchHistory.texts())
        again.clearText.performClick()
        pass(100)
        // The default "x" tells a stored empty string apart from a missing key; clearing must
        // leave the empty string.
        assertEquals("", app.app.get(PreferenceKey.SEARCH_HISTORY, "x"))
        assertEquals(View.GONE, again.searchHistory.visibility)
    }

    /** The tag rows (FollowLayout): an exact size is kept and its tags still laid out; otherwise rows take their tallest tag and the padding counts. */
    @Test
    fun tagRowsMeasureAndWrap() {
        val tags = FollowLayout(open()).apply { setPadding(5, 0, 5, 0) }
        listOf(30, 10, 20, 10).forEach { tags.addView(View(tags.context), ViewGroup.MarginLayoutParams(40, it)) }
        fun size(size: Int, mode: Int) = View.MeasureSpec.makeMeasureSpec(size, mode)
        tags.measure(size(200, View.MeasureSpec.EXACTLY), size(100, View.MeasureSpec.EXACTLY))
        tags.layout(0, 0, 200, 100)
        // The tags have padding 5 a side and are 40 wide with heights 30, 10, 20, 10. The exact
        // 200×100 is kept, and all four tags fit one row (5 + 4×40 = 165 ≤ 195), so tag 3 spans
        // 125 to 165.
        assertEquals(listOf(200, 100, 125, 165), listOf(tags.measuredWidth, tags.measuredHeight, tags.getChildAt(3).left, tags.getChildAt(3).right))

        tags.measure(size(90, View.MeasureSpec.AT_MOST), size(1000, View.MeasureSpec.AT_MOST))
        tags.layout(0, 0, tags.measuredWidth, tags.measuredHeight)
        // At most 90 wide leaves 80 inside the padding, which is two tags a row. Each row takes
        // its tallest tag, 30 then 20, so the height is 50 and tag 3 starts at top 30.
        assertEquals(listOf(90, 50, 30), listOf(tags.measuredWidth, tags.measuredHeight, tags.getChildAt(3).top))
    }

    /** Hot challenges load under the history, each with its video strip; their taps and the challenge result tab open the challenge. */
    @Test
    fun hotChallengesAndChallengeTab() {
        val s = open()
        // One item more than there are challenges; the challenge rows start at position 1, which
        // is the row read next.
        await { s.hotAdapter.itemCount == server.challenges.size + 1 }
        val row = s.hotRecycle.holder(1).itemView
        val title = row.find<TextView>(R.id.discover_item_tag_text).text.toString()
        val challenge = server.challenges.single { it.title == title }
        val strip = row.find<RecyclerView>(R.id.discover_item_recycle)
        val videos = server.videos.filter { it.challengeId == challenge.id && server.visible(it, null) }
        await { strip.adapter!!.itemCount == videos.size }
        strip.holder(0).itemView.performClick()
        val play = started()
        assertEquals(ArgumentValue.VIDEO_TYPE_CHALLENGE, play.getSerializableExtra(ArgumentKey.VIDEO_ENTITY_TYPE.value))
        assertEquals(videos.map { it.id }.toSet(), app.app.videoList!!.data.items.map { it.videoID }.toSet())
        row.find<View>(R.id.discover_item_right_enter).performClick()
        assertEquals(challenge.id, started().getStringExtra(ArgumentKey.CHALLENGE_ID.value))

        s.submit("街头")
        tab("高手挑战")
        await { findText("街头美食") != null }
        s.recyclerView.holder(0).itemView.performClick()
        val next = started()
        assertEquals(ChallengeActivity::class.java.name, next.component!!.className)
        assertEquals("ch2", next.getStringExtra(ArgumentKey.CHALLENGE_ID.value))
        assertFalse(s.isFinishing)
    }
}
