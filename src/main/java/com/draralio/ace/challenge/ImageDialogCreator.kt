/*
 * Builds a full-screen dialog for viewing a shared image. A relative layout holds an image view
 * that fills the dialog and a small download button pinned to the bottom-left corner. The big view
 * is handed to the share dialog through its imageBig property, so the share dialog can put a
 * picture in it, and tapping it calls dismissImage. As a function type, an instance can be passed
 * wherever a dialog factory is expected, and it builds a new dialog on each invoke.
 */
package com.draralio.ace.challenge

import android.content.Context
import android.widget.ImageView
import android.widget.RelativeLayout
import com.draralio.ace.R
import com.draralio.ace.dialog.FullScreenDialog
import com.draralio.common.utils.saveImageToAlum
import java.io.File
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.toast

class ImageDialogCreator(private val context: Context, private val dialog: ChallengeShareDialog) : () -> FullScreenDialog {

    override fun invoke(): FullScreenDialog {
        return FullScreenDialog(context) {
            val ctx = this
            ctx.relativeLayout {
                // Stored on the share dialog so that code there can set the picture; each invoke
                // replaces the reference with the newly built view.
                dialog.imageBig = imageView {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    onClick {
                        dialog.dismissImage()
                    }
                }.lparams(matchParent, matchParent)
                // Download button: saves the shared image to the album
                imageView {
                    setPadding(ctx.dip(5), ctx.dip(5), ctx.dip(5), ctx.dip(5))
                    onClick {
                        // The path held in dialog.image is checked on disk first, so nothing is
                        // saved when that file does not exist.
                        if(File(dialog.image).exists()) {
                            ctx.saveImageToAlum(dialog.image)
                        }
                        ctx.toast("保存成功")
                    }
                    setImageResource(R.mipmap.icon_share_down)
                }.lparams(ctx.dip(35),ctx.dip(35)) {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    leftMargin = ctx.dip(5)
                    bottomMargin = ctx.dip(5)
                }
            }
        }
    }
}
