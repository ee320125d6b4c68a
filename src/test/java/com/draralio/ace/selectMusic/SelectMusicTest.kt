/*
 * Robolectric tests that drive the music picker, a SelectMusicFragment inside SelectMusicActivity,
 * against the data in StubServer.state. They cover previewing and using a song, collecting, search
 * and the upload dialog, and the local video and song lists. Every test starts with open(). It
 * prepares the device with musicDevice(), registers a MusicBack on the default EventBus and
 * launches the picker as the recording screen would. It then waits for the first song row, and
 * unregister() removes the subscriber after each test. Rows are found through row(), which shifts
 * indexes on the main list by one.
 */
package com.draralio.ace.selectMusic

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.draralio.ace.AppRule
import com.draralio.ace.R
import com.draralio.ace.all
import com.draralio.ace.await
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.MusicInfo
import com.draralio.ace.buildVideo.edit.SelectMusicActivity
import com.draralio.ace.buildVideo.localVideo.LocalEditActivity
import com.draralio.ace.click
import com.draralio.ace.findText
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.musicPath
import com.draralio.stubserver.StubServer
import com.draralio.stubserver.StubServer.state
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Collects the music the picker hands back to the screen that asked for it. */
class MusicBack {
    /**
     * Holds only messages whose payload is a MusicInfo, so the tests' single() calls count music
     * hand-backs and ignore any other event on the bus.
     */
    val got = mutableListOf<EventMessage>()
    @Subscribe fun on(e: EventMessage) { if (e.message is MusicInfo) got.add(e) }
}

/** A logged-in user on a device with the permissions granted, okdownload's provider created and the songs playable. */
fun AppRule.musicDevice() {
    // The consent and login steps run before permissions and providers are set up.
    consent()
    login()
    // Grants the camera, audio and storage permissions on the shadow application, so the app's
    // checks for them pass.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    // Robolectric does not instantiate manifest providers, so each provider in the package info is
    // created and attached under its authority; the !! throws if the manifest declares none.
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers!!.forEach {
        @Suppress("UNCHECKED_CAST")
        Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
    }
    // Registers StatFs figures for musicPath (block count, free and available blocks, all 100) so
    // free-space checks on the music folder see room.
    ShadowStatFs.registerStats(musicPath, 100, 100, 100)
    // Each server audio's URL gets a media info of 30000 ms duration and 50 ms preparation delay,
    // so ShadowMediaPlayer can prepare the previewed song.
    state.audios.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(state.url(it.file)), ShadowMediaPlayer.MediaInfo(30000, 50)) }
}

/** The device's media store, holding the songs and videos a test puts in. */
class DeviceMedia : ContentProvider() {
    /**
     * A companion map shared by every instance: query returns the cursor stored for the exact Uri,
     * or null for any other, and ignores projection, selection and sort.
     */
    companion object { val rows = mutableMapOf<Uri, Cursor>() }
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = rows[uri]
    override fun getType(uri: Uri): String? = null
    /**
     * Writes change nothing: insert gives null, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class SelectMusicTest {
    @get:Rule val app = AppRule()
    /**
     * JUnit builds a new test instance per test, so each test gets a fresh, empty collector.
     */
    private val back = MusicBack()

    /**
     * Pairs with the register() in open(), which every test here calls.
     */
    @After fun unregister() = EventBus.getDefault().unregister(back)

    /** The picker as the recording screen opens it (RecordPresenter.clickSelectMusic), once its hot list is shown. */
    private fun open(): SelectMusicFragment {
        app.musicDevice()
        // Registered before the activity starts, so no hand-back posted during the flow is missed.
        EventBus.getDefault().register(back)
        // An empty DraftInfo plus the RECORD origin; that origin is why the first test expects
        // MUSIC_BACK_RECORD as the event type.
        val a = app.open(Intent(app.app, SelectMusicActivity::class.java).putExtra(ArgumentKey.DRAFT.value, DraftInfo())
                .putExtra(ArgumentKey.FRAGMENT_SELECT_MUSIC_FROM.value, ArgumentValue.RECORD)).get() as SelectMusicActivity
        // single() also asserts that the activity hosts exactly one fragment.
        val f = a.supportFragmentManager.fragments.single() as SelectMusicFragment
        await { f.row(0) != null }
        return f
    }

    /**
     * On recycleView, index i reads adapter position i + 1, so row(0) is position 1; other lists,
     * such as searchRecycle, use i as is. Gives null until the holder is laid out, so callers poll
     * it inside await.
     */
    private fun SelectMusicFragment.row(i: Int, list: android.support.v7.widget.RecyclerView = recycleView) =
            list.findViewHolderForAdapterPosition(if (list === recycleView) i + 1 else i)?.itemView
    /**
     * The !! throws if the row has no item-name TextView.
     */
    private fun View.title() = findViewById<TextView>(R.id.music_recycle_item_name)!!.text.toString()

    @Test
    fun genresAndHotSongsShowAPreviewedSongIsDownloadedAndHandedBackToRecording() {
        val f = open()
        // Every genre name known to the server must be on screen somewhere.
        await { state.genres.all { findText(it.name) != null } }
        // Matches the first row to a server audio by title; single() throws if no title matches or
        // more than one does.
        val song = state.audios.single { it.title == f.row(0)!!.title() }
        // The first click previews the row and reveals its confirm button, which the next steps
        // wait for and press.
        f.row(0)!!.performClick()
        await { f.row(0)?.findViewById<View>(R.id.music_recycle_confirm_use)?.isShown == true }
        f.row(0)!!.findViewById<View>(R.id.music_recycle_confirm_use)!!.performClick()
        await { back.got.isNotEmpty() }
        assertEquals(EventType.MUSIC_BACK_RECORD, back.got.single().messageType)
        val info = back.got.single().message as MusicInfo
        assertEquals(song.id, info.musicID)
        // Compares file contents, so this passes only if the picked song was downloaded to
        // info.musicPath.
        assertEquals(File(state.dir, song.file).readText(), File(info.musicPath).readText())
        // The picker closes itself once it has handed the song back.
        assertTrue(f.activity!!.isFinishing)
    }

    @Test
    fun collectTogglesOnTheServerAndInTheCollectionTab() {
        val f = open()
        val title = f.row(0)!!.title()
        val id = state.audios.single { it.title == title }.id
        f.row(0)!!.findViewById<View>(R.id.music_recycle_item_collect)!!.performClick()
        // u2 is the user that login() signs in as by default. The server state and the toast are
        // awaited together because the request completes asynchronously.
        await { state.collect.has("u2", id) && ShadowToast.getTextOfLatestToast() == "收藏成功" }
        click(f.getString(R.string.music_tab_collection))
        // The collection tab should list the song just collected as its first row; un-collecting
        // it from there reverses the server state.
        await { f.row(0)?.title() == title }
        f.row(0)!!.findViewById<View>(R.id.music_recycle_item_collect)!!.performClick()
        await { !state.collect.has("u2", id) && ShadowToast.getTextOfLatestToast() == "取消收藏" }
    }

    @Test
    fun searchFindsByTitleAnEmptyQueryOffersARecommendationCardThatNeedsBothFieldsAndShowsTheAgreement() {
        val f = open()
        // The first EditText found while walking the search view's descendants.
        val edit = f.searchView.all().filterIsInstance<EditText>().first()
        edit.requestFocus()
        edit.setText("青石")
        // The IME search action runs the query; a title fragment is enough to find the full title.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        await { f.row(0, f.searchRecycle)?.title() == "青石巷" }
        edit.setText("")
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // An empty query clears the results and shows the recommendation text instead.
        await { f.searchText.isShown && f.searchRecycle.adapter!!.itemCount == 0 }

        f.searchText.performClick()
        await { f.uploadMusicDialog.isShowing }
        // Submitting with both fields empty is refused with the toast asserted next.
        click(f.getString(R.string.submit))
        assertEquals("请填写音乐名称和链接", ShadowToast.getTextOfLatestToast())

        click(f.getString(R.string.upload_music_protocol))
        val agreement = app.follow() as ContentAgreementActivity
        assertNotNull(findText(f.getString(R.string.content_agreement_content)))
        // The title bar's back arrow closes the agreement; the upload dialog must still be showing
        // afterwards.
        agreement.findViewById<View>(R.id.title_view_leftImage)!!.performClick()
        await { agreement.isFinishing }
        assertTrue(f.uploadMusicDialog.isShowing)

        f.editMusicName.setText("晚风")
        f.editMusicUrl.setText("www.example.com/wind.mp3")
        click(f.getString(R.string.submit))
        // The server inbox must get an audio entry carrying exactly the typed name and link.
        await { state.inbox.any { it["kind"] == "audio" && it["title"] == "晚风" && it["link"] == "www.example.com/wind.mp3" } }
        await { !f.uploadMusicDialog.isShowing }
    }

    @Test
    fun aLocalVideoOpensTheLocalEditorALocalSongIsHandedBackAsItIs() {
        val f = open()
        // A small file in the app's files folder stands as the song; its media info is registered
        // so it can be prepared like a server song.
        val song = File(app.app.filesDir, "晚风.mp3").apply { writeText("la") }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.path), ShadowMediaPlayer.MediaInfo(30000, 50))
        DeviceMedia.rows[MediaStore.Audio.Media.EXTERNAL_CONTENT_URI] = MatrixCursor(arrayOf("_id", "title", "duration", "artist", "_data")).apply { addRow(arrayOf(7, "晚风", 30000L, "<unknown>", song.path)) }
        DeviceMedia.rows[MediaStore.Video.Media.EXTERNAL_CONTENT_URI] = MatrixCursor(arrayOf("_id", "_data", "duration", "title")).apply { addRow(arrayOf(8, "/sdcard/DCIM/trip.mp4", 9000, "trip")) }
        // Registered after the cursors are filled, under MediaStore's authority, so resolver
        // queries on the two external-content URIs reach DeviceMedia.
        Robolectric.setupContentProvider(DeviceMedia::class.java, MediaStore.AUTHORITY)

        click(f.getString(R.string.upload))
        // The upload button swaps in localAdapter, which has no leading offset, so position 0 is
        // read directly instead of through row().
        await { f.recycleView.adapter === f.localAdapter && f.recycleView.findViewHolderForAdapterPosition(0) != null }
        f.recycleView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // nextStartedActivity returns the latest intent the app started, which should be the local
        // editor.
        val edit = shadowOf(app.app).nextStartedActivity
        assertEquals(LocalEditActivity::class.java.name, edit.component!!.className)
        val draft = edit.getSerializableExtra(ArgumentKey.DRAFT.value) as DraftInfo
        assertEquals(1, draft.isLocal)
        // The draft is marked local, and its one video path comes straight from the video cursor
        // row.
        assertEquals("/sdcard/DCIM/trip.mp4", draft.videoInfoList.single().videoPath)

        f.cancelImage.performClick()
        // cancelImage puts musicAdapter back on the list.
        await { f.recycleView.adapter === f.musicAdapter }
        click(f.getString(R.string.music_tab_local))
        await { f.row(0)?.title() == "晚风" }
        f.row(0)!!.performClick()
        await { f.row(0)?.findViewById<View>(R.id.music_recycle_confirm_use)?.isShown == true }
        f.row(0)!!.findViewById<View>(R.id.music_recycle_confirm_use)!!.performClick()
        await { back.got.isNotEmpty() }
        val info = back.got.single().message as MusicInfo
        // A local song is handed back with its own path unchanged and isLocal set.
        assertEquals(song.path, info.musicPath)
        assertTrue(info.isLocal)
    }
}
