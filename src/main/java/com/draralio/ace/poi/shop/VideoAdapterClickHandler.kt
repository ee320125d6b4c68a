/*
 * An adapter item-click callback that passes the clicked view and its position unchanged to the
 * presenter's clickItem.
 */
package com.draralio.ace.poi.shop

import android.view.View

class VideoAdapterClickHandler(private val activity: ShopActivity) : (View, Int) -> Unit {
    override operator fun invoke(view: View, position: Int) {
        activity.presenter.clickItem(view, position)
    }
}
