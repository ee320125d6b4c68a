package com.draralio.ace

import android.support.v7.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The build's wiring: the app's own resources (aapt) and an AAR's classes reach the tests. */
@RunWith(RobolectricTestRunner::class)
class BuildWiringTest {
    @Test
    fun appResourcesAndAarClassesAreThere() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("com.draralio.ace", app.packageName)
        assertEquals(app.getString(R.string.app_name), app.applicationInfo.loadLabel(app.packageManager))
        assertNull(RecyclerView(app).adapter)
    }
}
