/*
 * Tests the shop page of a place, reached the way a user reaches it. shop() sets up network,
 * consent, login, location permissions and a GPS fix, launches MainActivity, scrolls the home feed
 * to position 3 and taps that row's location pill. The tests then work on the returned
 * ShopActivity. They check its header and the autoplaying video row with its like, comment, share
 * and open actions. They also check phone, map and review links that open an app when one is
 * present and a web page otherwise, and paging of the shop's video list. tap() pairs a click with
 * the intent it started.
 */
package com.draralio.ace.poi.shop

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import com.draralio.ace.AppRule
import com.draralio.ace.R
import com.draralio.ace.await
import com.draralio.ace.comment.CommentFragment
import com.draralio.ace.common.WebActivity
import com.draralio.ace.main.MainActivity
import com.draralio.ace.main.home.video.AceVideoHolder
import com.draralio.ace.main.home.video.VideoFragment
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.net.entity.VideoListEntity
import com.draralio.player.PlayerState
import com.draralio.player.media.AceMediaPlayer
import com.draralio.stubserver.StubServer
import com.draralio.stubserver.Video
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The shop page of a video's place, opened from the home feed's location pill (v1 at 三里屯太古里, p1). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShopTest {
    @get:Rule val app = AppRule()
    /**
     * A getter, so each use reads StubServer.state at that moment.
     */
    private val state get() = StubServer.state
    /**
     * Each read removes the intent from the queue, so two reads return two different intents.
     */
    private val started get() = shadowOf(app.app).nextStartedActivity

    /** Taps the view (its click handler runs on the main looper) and returns the intent it started. */
    private fun tap(view: View): Intent {
        view.performClick()
        await { shadowOf(app.app).peekNextStartedActivity() != null }
        return started
    }

    /**
     * Walks each fragment's child fragment manager recursively, so the feed is found however
     * deeply it is nested.
     */
    private fun fragments(fm: List<Fragment>): List<Fragment> = fm.flatMap { listOf(it) + fragments(it.childFragmentManager.fragments) }

    /** Logged in as 小林 on Wi-Fi, with the permissions the pill asks for and a fix at 簋街 (p2); taps the pill of v1. */
    private fun shop(): ShopActivity {
        app.wifi()
        app.consent()
        app.login()
        shadowOf(app.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.9405; longitude = 116.4210; time = System.currentTimeMillis() })
        val main = app.launch() as MainActivity
        val feed = fragments(main.supportFragmentManager.fragments).filterIsInstance<VideoFragment>().single()
        // More than three items means position 3 exists before the feed is scrolled to it.
        await { feed.presenter.model.videoList.data.items.size > 3 }
        feed.recycle.smoothScrollToPosition(3)
        await { feed.presenter.model.nowPlayPosition == 3 }
        val pill = (feed.recycle.findViewHolderForAdapterPosition(3) as AceVideoHolder).itemView.findViewById<View>(R.id.videoItem_location_container)!!
        // The pill is tapped only when it is on screen and item 3 has a non-negative distance.
        await { pill.isShown && feed.presenter.model.videoList.data.items[3].distance >= 0 }
        pill.performClick()
        await { shadowOf(app.app).peekNextStartedActivity() != null }
        // follow() returns the activity the pill started, which the cast requires to be the shop
        // page.
        return app.follow() as ShopActivity
    }

    private fun items(shop: ShopActivity) = shop.presenter.model.videoList.data.items.map { it.videoID }
    /**
     * Always reads adapter position 1, whatever id is given; the autoplay test shows that position
     * holds the video row.
     */
    private fun row(shop: ShopActivity, id: Int) = shop.recycle.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(id)!!

    @Test
    fun shopShowsThePlaceAndPlaysLikesCommentsAndSharesItsVideos() {
        val shop = shop()
        await { shop.shopName.text.toString() == "三里屯太古里" }
        assertEquals("北京市朝阳区三里屯路19号", shop.address.text.toString())
        // The distance is measured from the GPS fix set in shop(), not from the place itself.
        assertEquals("距离 2.96km", shop.distance.text.toString())
        await { shop.dianPing.isShown }
        await { items(shop) == listOf("v1") }
        // autoplay: the row scrolled to the screen's centre plays its video
        shop.recycle.smoothScrollBy(0, shop.recycle.getChildAt(0).height)
        // mediaPlayer is read by reflection from the holder; the wait passes only when it is
        // playing a URL ending in the v1 file.
        await { (shop.recycle.findViewHolderForAdapterPosition(1) as? VideoItemHolder)?.let { ReflectionHelpers.getField<AceMediaPlayer?>(it, "mediaPlayer") }
                ?.run { state == PlayerState.PLAY && nowUrl.endsWith("files/v1.mp4") } == true }

        row(shop, R.id.shop_item_like_text).performClick()
        await { state.like.has("u2", "v1") }

        row(shop, R.id.shop_item_comment_text).performClick()
        await { shop.supportFragmentManager.fragments.any { it is CommentFragment } }
        val panel = shop.supportFragmentManager.fragments.filterIsInstance<CommentFragment>().single()
        assertEquals("v1", panel.arguments!!.getString(ArgumentKey.VIDEO_ID.value))
        // Back closes the comment panel and leaves the back stack empty.
        shop.onBackPressed()
        assertEquals(0, shop.supportFragmentManager.backStackEntryCount)

        row(shop, R.id.shop_item_share_text).performClick()
        await { shop.shareDialog.isShowing }
        shop.shareDialog.dismiss()

        assertEquals(VideoListActivity::class.java.name, tap(row(shop, R.id.shop_item_video)).component!!.className)
    }

    @Test
    fun callTheShopNavigateAndOpenTheReviews() {
        val shop = shop()
        await { shop.shopName.text.toString() == "三里屯太古里" && shop.dianPing.isShown }
        shadowOf(app.app).grantPermissions(Manifest.permission.CALL_PHONE)
        val address = shop.findViewById<View>(R.id.shop_address_container)!!
        // the phone icon beside the address
        val call = tap((address.parent.parent as ViewGroup).getChildAt(1))
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:010-00000001", call.dataString)

        // without the map app: its marker page in the in-app browser; with it: the app
        val web = tap(address)
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals("https://uri.amap.com/marker?position=(116.4548),(39.9343)&name=三里屯太古里", web.getStringExtra(ArgumentKey.URL.value))
        // Installing a bare PackageInfo with the map app's package name is enough to switch the
        // address link from the web page to the app's own URI.
        shadowOf(app.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.autonavi.minimap" })
        assertEquals("androidamap://viewMap?sourceApplication=高手&poiname=三里屯太古里&lat=39.9343&lon=116.4548&dev=0", tap(address).dataString)

        // without the review app: its shop page; with it: the app
        shadowOf(app.app).checkActivities(true)
        assertEquals("https://m.dianping.com/shop/500001", tap(shop.dianPing).getStringExtra(ArgumentKey.URL.value))
        val review = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("dianping://shopinfo?id=500001"))
        shadowOf(app.app.packageManager).addResolveInfoForIntent(review, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.dianping.v1"; name = "Shop" }
        })
        assertEquals(review.dataString, tap(shop.dianPing).dataString)
    }

    @Test
    fun theFeedPagesOnKeepingTheRowsAlreadyShown() {
        // Thirteen more videos at p1, plus v1, make 14: a first page of 12 and a second page of 2.
        repeat(13) { state.videos.add(Video("x$it", "u5", "片$it", "v6.mp4", regionId = "p1", created = it.toLong())) }
        val shop = shop()
        await { items(shop).size == 12 }
        val first = items(shop)
        shop.recycle.smoothScrollToPosition(12)
        await { items(shop).size == 14 }
        // Paging appends: the first 12 ids are unchanged and in the same order.
        assertEquals(first, items(shop).take(12))
        // 16 adapter items for 14 videos, so the adapter holds two items that are not videos.
        assertTrue(shop.videoAdapter.itemCount == 16)
    }
}
