/*
 * Glide target for a loaded cover bitmap. When the bitmap is ready, it is put into the dialog's
 * cover image first, and then the given view is saved under fileName.
 */
package com.draralio.ace.main.mine

import android.graphics.Bitmap
import android.widget.FrameLayout
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class SharePageDialogCoverTarget(
        private val dialog: SharePageDialog,
        private val imageBitmapView:FrameLayout,
        private val fileName: String):SimpleTarget<Bitmap>(){
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        dialog.imageCoverShare.setImageBitmap(resource)
        dialog.saveView(imageBitmapView,fileName)
    }
}
