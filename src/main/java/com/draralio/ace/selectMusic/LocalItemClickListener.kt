/*
 * Item click callback that passes only the position to the presenter; the clicked view is not
 * passed on.
 */
package com.draralio.ace.selectMusic

import android.view.View

class LocalItemClickListener(private val fragment: SelectMusicFragment) : (View, Int) -> Unit {
    override fun invoke(v: View, position: Int) {
        fragment.presenter.clickLocalItem(position)
    }
}
