package com.draralio.ace.buildVideo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.draralio.ace.AppRule
import com.draralio.ace.R
import com.draralio.ace.await
import com.draralio.ace.buildVideo.calla.CallAActivity
import com.draralio.ace.buildVideo.commodity.AddCommodityActivity
import com.draralio.ace.buildVideo.release.ReleaseVideoActivity
import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.activity
import com.draralio.ace.all
import com.draralio.ace.click
import com.draralio.ace.findText
import com.draralio.ace.main.MainActivity
import com.draralio.ace.pass
import com.draralio.ace.windows
import com.draralio.ace.utils.ArgumentKey
import com.draralio.common.AppConfig
import com.draralio.common.PreferenceKey
import com.draralio.common.put
import com.draralio.net.entity.ChallengeListEntity
import com.draralio.common.entity.InitConfig
import com.draralio.common.get
import com.draralio.common.utils.draftVideo
import com.draralio.dblib.dao.selectDraft
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PublishTest {
    @get:Rule val app = AppRule()

    @Before fun start() {
        VideoDevice.setUp()
        app.consent()
        app.launch()
        app.login()
    }
    @After fun config() { AppConfig.initConfig = InitConfig() }

    private fun started() = shadowOf(app.app).nextStartedActivity

    /** The publish button (the title says "发布" too). */
    private fun publish() {
        check((windows().flatMap { it.all().toList() }.filterIsInstance<TextView>().last { it.isShown && it.text == "发布" }.parent as View).performClick())
        pass(50)
    }

    /** A screen started for a result hands its result back to the publish screen. */
    private fun ReleaseVideoActivity.result(from: Activity, request: Intent) =
            shadowOf(this).receiveResult(request, shadowOf(from).resultCode, shadowOf(from).resultIntent).also { pass(50) }

    /** "@" opens the followed users (searchable) and puts the pick in the caption; a product link (the location row has its own test with the picker). */
    @Test
    fun captionMentionAndProduct() {
        val release = app.releaseScreen()
        release.editText.append("海边 ")
        release.editText.append("@")
        pass(50)
        val callIntent = shadowOf(app.app).peekNextStartedActivity()
        val call = app.follow() as CallAActivity
        await { findText("阿杰") != null && findText("Momo") != null }
        call.searchView.editText.setText("Mo")
        await { findText("阿杰") == null && findText("Momo")?.activity == call }
        click("Momo")
        release.result(call, callIntent)
        assertEquals("海边 @Momo ", release.editText.text.toString())

        click("添加商品链接")
        val goods = app.follow() as AddCommodityActivity
        goods.urlEdit.setText("https://shop.example/item?id=100001")
        click("获取")
        await { goods.goodTitle.text.isNotEmpty() }
        click("确定添加")
        assertEquals("麻辣小龙虾 2斤装", release.goodTitle.text.toString())

    }

    /** Save as draft copies the clip into the draft folder and writes the row; publish hands the draft to the main screen and keeps the topic in the history. */
    @Test
    fun saveDraftThenPublishWithTopicHistory() {
        val release = app.releaseScreen()
        release.editText.append("看海#旅行")
        click("存草稿")
        await { shadowOf(app.app).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, started().component!!.className)
        val row = app.app.selectDraft().single()
        assertEquals("看海", row.videoDesc.trim())
        assertTrue(row.videoInfoList!!.contains(File(draftVideo, "beach.mp4").path) && File(draftVideo, "beach.mp4").exists())

        publish()
        await { shadowOf(app.app).peekNextStartedActivity() != null }
        val main = started()
        assertEquals(release.intent.getSerializableExtra(ArgumentKey.DRAFT.value).let { (it as DraftInfo).draftID },
                (main.getSerializableExtra(ArgumentKey.DRAFT.value) as DraftInfo).draftID)
        assertTrue(app.app.get(PreferenceKey.CHALLENGE_HISTORY, "").contains("旅行"))

        val next = app.releaseScreen(editedDraft("sea"))
        next.editText.append("#")
        pass(50)
        assertEquals(View.VISIBLE, next.challengeRecycle.visibility)
        await { findText("#旅行") != null }
    }

    /** Publishing is refused without a network, and when the server's config turns recording off (save as draft instead). */
    @Test
    fun publishIsRefusedOfflineOrWhenTurnedOff() {
        val release = app.releaseScreen()
        shadowOf(app.app.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager).setActiveNetworkInfo(null)
        publish()
        assertEquals("网络异常，请检查网络再发布", ShadowToast.getTextOfLatestToast())
        AppConfig.initConfig.maxRecordSec = -1
        publish()
        assertEquals("暂时不支持发布，请先保存到草稿箱", ShadowToast.getTextOfLatestToast())
        pass(200)
        assertNull(started())
        assertTrue(app.app.selectDraft().isEmpty())
    }

    /** The join-challenge row opens the challenge picker; the challenge joined there becomes the caption's topic. */
    @Test
    fun challengeJoinedInThePickerBecomesTheTopic() {
        val release = app.releaseScreen()
        release.editText.append("跳起来")
        release.findViewById<View>(R.id.release_content_join_challenge_container)!!.performClick()
        pass(50)
        val search = app.follow()
        await { findText("一起跳舞")?.activity == search }
        (findText("一起跳舞")!!.parent as View).findViewById<View>(R.id.search_challenge_item_join)!!.performClick()
        pass(50)
        val challenge = app.follow() as ChallengeActivity
        await { challenge.challengeAdapter.data?.isNotEmpty() == true && challenge.title.text.length > 1 }
        pass(100)
        challenge.findViewById<View>(R.id.challenge_bubble_join)!!.performClick()
        pass(100)
        assertTrue(challenge.isFinishing && search.isFinishing)
        assertEquals("跳起来#一起跳舞 ", release.editText.text.toString())
        assertEquals("ch1", release.presenter.releaseModel.draftInfo.challengeInfo.data.challengeID)
    }

    /** The topic list shows the history, then the server's hot challenges; a typed #title lists the server's matches (none for no match; erased and typed again, asked again), and the pick goes into the caption and the draft. */
    @Test
    fun topicSuggestionsComeFromTheServer() {
        app.app.put(PreferenceKey.CHALLENGE_HISTORY, """[{"title":"旅行"}]""")
        val release = app.releaseScreen()
        fun topics() = release.challengeAdapter.data!!.map { (it as ChallengeListEntity.Item).title }
        await { topics().size == 3 }
        assertEquals(listOf("旅行"), topics().take(1))
        assertEquals(setOf("一起跳舞", "街头美食"), topics().drop(1).toSet())

        release.editText.append("#跳")
        await { topics() == listOf("一起跳舞") }
        release.editText.append("猫")
        await { topics().isEmpty() }
        release.editText.text.delete(2, 3)
        await { topics() == listOf("一起跳舞") }
        release.editText.text.delete(1, 2)
        assertEquals(3, topics().size)
        release.editText.append("跳")
        await { topics() == listOf("一起跳舞") }
        click("#一起跳舞")
        assertEquals("#一起跳舞 ", release.editText.text.toString())
        assertEquals("ch1", release.presenter.releaseModel.draftInfo.challengeInfo.data.challengeID)
    }
}
