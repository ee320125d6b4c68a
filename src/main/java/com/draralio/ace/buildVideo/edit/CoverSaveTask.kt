/*
 * Background job run in an Anko async context. It starts a GIF build from the frame bitmaps,
 * writes the cover bitmap under coverPath and records the cover name. Then, on the UI thread, it
 * stores the cover and GIF paths in the draft, clears coverCreating and calls jumpToRelease.
 */
package com.draralio.ace.buildVideo.edit

import android.graphics.Bitmap
import com.draralio.common.utils.d
import com.draralio.common.utils.coverPath
import com.draralio.gifMaker.GifMaker
import java.io.File
import java.io.FileOutputStream
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class CoverSaveTask(private val bitmaps: List<Bitmap>,
                    private val gifPath: String,
                    private val cover: Bitmap,
                    private val fileName: String,
                    private val presenter: EditVideoPresenter) : (AnkoAsyncContext<EditVideoPresenter>) -> Unit {

    override fun invoke(it: AnkoAsyncContext<EditVideoPresenter>) {
        GifMaker(100).run {
            makeGifInThread(bitmaps, gifPath) {
                d(presenter.TAG, "gif生成完毕：$it")
            }
        }

        val target = coverPath
        val file = File(target)
        if (!file.exists()) {
            file.mkdirs()
        }

        val path = File(target, fileName)
        // Any old file with the same name is deleted first, so the new cover replaces it.
        if (path.exists()) {
            path.delete()
        }

        val fos = FileOutputStream(path)
        try {
            // The extension picks the format: a name ending ".png" gives PNG, and anything else
            // gives JPEG; PNG ignores the quality of 70.
            if (fileName.endsWith(".png")) {
                cover.compress(Bitmap.CompressFormat.PNG, 70, fos)
            } else {
                cover.compress(Bitmap.CompressFormat.JPEG, 70, fos)
            }
            fos.flush()
        } finally {
            fos.close()
        }

        presenter.editVideoModel.coverName = fileName

        // The cover bitmap is recycled here, so callers must not use it after this task runs.
        cover.recycle()

        // Draft fields and the coverCreating flag change only on the UI thread.
        it.uiThread {
            presenter.editVideoModel.draftInfo.coverPath = coverPath + File.separator + fileName
            presenter.editVideoModel.draftInfo.dynamicCover = gifPath
            presenter.coverCreating = false
            presenter.jumpToRelease()
        }
    }


}
