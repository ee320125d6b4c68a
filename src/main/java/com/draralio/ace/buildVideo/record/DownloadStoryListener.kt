/*
 * Dialog callback that passes the story item it was built with to the presenter's downFile.
 */
package com.draralio.ace.buildVideo.record

import android.content.DialogInterface
import com.draralio.net.entity.StoryListEntity

internal class DownloadStoryListener(
        private val presenter: RecordPresenter,
        private val item: StoryListEntity.Story
) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        presenter.downFile(item)
    }
}
