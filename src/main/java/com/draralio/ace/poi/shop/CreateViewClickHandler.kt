/*
 * A suspending click handler whose invoke accepts a coroutine scope and a view, then returns
 * without using either of them.
 */
package com.draralio.ace.poi.shop

import android.view.View
import kotlinx.coroutines.CoroutineScope

class CreateViewClickHandler() {
    suspend operator fun invoke (coroutineScope: CoroutineScope, view: View) {
    }
}
