/*
 * Builds the image dialog's view: a full-size image view that dismisses the dialog on click, and a
 * 35dp icon at the bottom-left corner that calls the presenter's saveImageToAlum. The full-size
 * view goes into the fragment's imageShare field. Because the icon is added second, the relative
 * layout draws it on top, so its clicks do not reach the dismiss handler.
 */
package com.draralio.ace.main.mine.mineFragment

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.draralio.ace.R
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick

class ImageDialogLayout(private val fragment: MineFragment) : Function1<Context, View> {
    override fun invoke(context: Context): View {
        return  with(context) {
            relativeLayout {
                imageView {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    onClick { fragment.presenter.dismissImageDialog() }
                }.lparams(width = matchParent, height = matchParent)
                        .also { fragment.imageShare = it }

                imageView {
                    // The 5dp padding shrinks the drawn icon inside the 35dp box, while the whole
                    // box stays clickable.
                    padding = dip(5)
                    onClick { fragment.presenter.saveImageToAlum() }
                    imageResource = R.mipmap.icon_share_down
                }.lparams(width = dip(35), height = dip(35)) {
                    alignParentBottom()
                    bottomMargin = dip(5)
                    leftMargin = dip(5)
                }
            }
        }
    }
}
