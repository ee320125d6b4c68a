/*
 * Tests the location picker with Robolectric, a Geocoder shadow and places held in StubServer's
 * state. The first test goes through the publish screen: with location permissions granted and a
 * last known GPS fix, its location row starts the picker for a result. The picker lists nearby
 * places, then keyword results, and the chosen place's LocationInfo goes back into the publish
 * screen. The second test adds twenty places to check paging, and that cancelling a search
 * restores the nearby list even while the search is still running. The third checks that an empty
 * fix is refused with a toast.
 */
package com.draralio.ace.poi.location

import android.app.Activity
import android.Manifest
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.amap.api.services.core.PoiItem
import com.draralio.ace.AppRule
import com.draralio.ace.R
import com.draralio.ace.await
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.release.ReleaseVideoActivity
import com.draralio.ace.click
import com.draralio.ace.utils.ArgumentKey
import com.draralio.locationlib.bean.LocationInfo
import com.draralio.stubserver.Place
import com.draralio.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** The location picker, started for a result as the publish screen starts it (with the device's fix in LOCATION). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [LocationTest.Places::class])
class LocationTest {
    /** The device's geocoder: every fix lies in 北京 朝阳区. */
    @Implements(Geocoder::class)
    class Places {
        /**
         * Shadows Geocoder.getFromLocation for every test in the class. The coordinates and max
         * are ignored, and every call returns the same single address.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, max: Int) = listOf(Address(Locale.CHINA).apply { locality = "北京"; subLocality = "朝阳区" })
    }

    @get:Rule val app = AppRule()

    /**
     * By default uses the same fix the publish screen is shown to pass, so the nearby list matches
     * the one in the first test.
     */
    private fun picker(fix: LocationInfo = LocationInfo("北京", "朝阳区", 39.9343, 116.4548)) = app.open(
            Intent(app.app, LocationActivity::class.java).putExtra(ArgumentKey.LOCATION.value, fix)).get() as LocationActivity

    /**
     * Null adapter data reads as an empty list, so awaits can compare titles before the first load
     * arrives.
     */
    private fun titles(picker: LocationActivity) = picker.locationAdapter.data.orEmpty().map { (it as PoiItem).title }

    /** From the publish screen: its location row takes the device's fix (at 三里屯太古里) and opens the picker, whose pick it shows. */
    @Test
    fun nearbyFoodPlacesThenAKeywordSearchReturnsThePickedPlace() {
        shadowOf(app.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        // Same coordinates as picker()'s default fix, so the LOCATION extra asserted below matches
        // it field for field.
        shadowOf(app.app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.9343; longitude = 116.4548; time = System.currentTimeMillis() })
        val release = app.open(Intent(app.app, ReleaseVideoActivity::class.java).putExtra(ArgumentKey.DRAFT.value, DraftInfo())).get() as ReleaseVideoActivity
        release.findViewById<View>(R.id.release_content_location_container)!!.performClick()
        await { shadowOf(app.app).peekNextStartedActivity() != null }
        // Taken from the publish activity's shadow, so its intent can be launched here and its
        // result delivered back with receiveResult.
        val request = shadowOf(release).nextStartedActivityForResult
        assertEquals(LocationInfo("北京", "朝阳区", 39.9343, 116.4548), request.intent.getSerializableExtra(ArgumentKey.LOCATION.value))
        val picker = app.open(request.intent).get() as LocationActivity
        // nearby: places to eat within 20 km of the fix
        await { titles(picker) == listOf("簋街小龙虾") }
        assertEquals("2.97km", picker.recycleView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.location_distance)!!.text)

        picker.searchView.editText.setText("三里屯")
        // IME_ACTION_SEARCH runs the same search the keyboard's search key would.
        picker.searchView.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        await { titles(picker) == listOf("三里屯太古里") }
        click("三里屯太古里")
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val picked = shadowOf(picker).resultIntent
        // The returned LocationInfo carries the place's address in its second field, plus the
        // place's title, id and category code. The fix passed in held only city and district.
        assertEquals(LocationInfo("北京", "北京市朝阳区三里屯路19号", 39.9343, 116.4548, "三里屯太古里", "p1", "060100"),
                picked.getSerializableExtra(ArgumentKey.LOCATION_INFO.value))
        assert(picker.isFinishing)
        shadowOf(release).receiveResult(request.intent, Activity.RESULT_OK, picked)
        assertEquals("三里屯太古里", release.locationText.text.toString())
    }

    @Test
    fun theListPagesOnAndCancellingTheSearchGoesBackToNearby() {
        // Twenty places, each 0.001 degrees of latitude further from the fix. With the one nearby
        // place from the first test, that makes 21, shown as a first page of 15 and then the
        // remaining 6.
        repeat(20) { StubServer.state.places.add(Place("f$it", "小馆$it", "北京市朝阳区", "北京", 39.9343 + it / 1000.0, 116.4548, categoryId = "050100")) }
        val picker = picker()
        await { titles(picker).size == 15 }
        // Scrolling to position 15, just past the first page, makes the list load the next page.
        picker.recycleView.smoothScrollToPosition(15)
        await { titles(picker).size == 21 }
        // Place 0 lies exactly at the fix, and it is still first after the second page is
        // appended.
        assertEquals("小馆0", titles(picker)[0])

        picker.searchView.editText.requestFocus()
        picker.searchView.editText.setText("小龙虾")
        picker.searchView.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        await { titles(picker) == listOf("簋街小龙虾") }
        // Cancelling brings back only the first nearby page of 15, not the 21 loaded before the
        // search.
        click("取消")
        await { titles(picker).size == 15 }

        // cancelled while the keyword search is still on its way: nearby comes back, the late answer is dropped
        picker.searchView.editText.setText("小龙虾")
        picker.searchView.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        picker.searchView.cancelText.performClick()
        // Idling the main looper runs the cancel and any answer already posted, so the list the
        // await sees has settled.
        shadowOf(Looper.getMainLooper()).idle()
        await { titles(picker).size == 15 }
    }

    @Test
    fun noFixSearchesNothing() {
        // An empty LocationInfo gives the picker no coordinates; the toast is the only outcome
        // checked.
        picker(LocationInfo())
        assertEquals("定位信息错误", ShadowToast.getTextOfLatestToast())
    }
}
