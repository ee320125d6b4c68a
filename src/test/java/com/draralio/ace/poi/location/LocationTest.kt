package com.draralio.ace.poi.location

import android.app.Activity
import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.amap.api.services.core.PoiItem
import com.draralio.ace.AppRule
import com.draralio.ace.R
import com.draralio.ace.await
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
import org.robolectric.shadows.ShadowToast

/** The location picker, started for a result as the publish screen starts it (with the device's fix in LOCATION). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LocationTest {
    @get:Rule val app = AppRule()

    private fun picker(fix: LocationInfo = LocationInfo("北京", "朝阳区", 39.9343, 116.4548)) = app.open(
            Intent(app.app, LocationActivity::class.java).putExtra(ArgumentKey.LOCATION.value, fix)).get() as LocationActivity

    private fun titles(picker: LocationActivity) = picker.locationAdapter.data.orEmpty().map { (it as PoiItem).title }

    @Test
    fun nearbyFoodPlacesThenAKeywordSearchReturnsThePickedPlace() {
        val picker = picker()
        // nearby: places to eat within 20 km of the fix
        await { titles(picker) == listOf("簋街小龙虾") }
        assertEquals("2.97km", picker.recycleView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.location_distance)!!.text)

        picker.searchView.editText.setText("三里屯")
        picker.searchView.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        await { titles(picker) == listOf("三里屯太古里") }
        click("三里屯太古里")
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals(LocationInfo("北京", "北京市朝阳区三里屯路19号", 39.9343, 116.4548, "三里屯太古里", "p1", "060100"),
                shadowOf(picker).resultIntent.getSerializableExtra(ArgumentKey.LOCATION_INFO.value))
        assert(picker.isFinishing)
    }

    @Test
    fun theListPagesOnAndCancellingTheSearchGoesBackToNearby() {
        repeat(20) { StubServer.state.places.add(Place("f$it", "小馆$it", "北京市朝阳区", "北京", 39.9343 + it / 1000.0, 116.4548, categoryId = "050100")) }
        val picker = picker()
        await { titles(picker).size == 15 }
        picker.recycleView.smoothScrollToPosition(15)
        await { titles(picker).size == 21 }
        assertEquals("小馆0", titles(picker)[0])

        picker.searchView.editText.requestFocus()
        picker.searchView.editText.setText("小龙虾")
        picker.searchView.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        await { titles(picker) == listOf("簋街小龙虾") }
        click("取消")
        await { titles(picker).size == 15 }
    }

    @Test
    fun noFixSearchesNothing() {
        picker(LocationInfo())
        assertEquals("定位信息错误", ShadowToast.getTextOfLatestToast())
    }
}
