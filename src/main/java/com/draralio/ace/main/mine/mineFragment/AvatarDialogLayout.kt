/*
 * Builds the avatar dialog's view: a relative layout filled by one image view that fits its
 * picture inside its bounds and asks the fragment's presenter to dismiss the dialog when clicked.
 */
package com.draralio.ace.main.mine.mineFragment

import android.content.Context
import android.view.View
import android.widget.ImageView
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick

class AvatarDialogLayout(private val fragment: MineFragment) : Function1<Context, View> {
    override fun invoke(context: Context): View {
        return with(context) {
            relativeLayout {
                imageView {
                    scaleType = ImageView.ScaleType.FIT_CENTER

                    onClick { fragment.presenter.dismissAvatarDialog() }
                }.lparams(width = matchParent, height = matchParent)
                        .also { fragment.avatar = it }
            }
        }
    }
}
