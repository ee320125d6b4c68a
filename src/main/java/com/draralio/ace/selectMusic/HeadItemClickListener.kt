/*
 * Passes the clicked head view and its position to the presenter's clickMusicHead.
 */
package com.draralio.ace.selectMusic

import android.view.View

class HeadItemClickListener(private val fragment: SelectMusicFragment) : (View, Int) -> Unit {
    override fun invoke(v: View, position: Int) {
        fragment.presenter.clickMusicHead(v, position)
    }
}
