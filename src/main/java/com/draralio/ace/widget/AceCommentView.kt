package com.draralio.ace.widget

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * 视频上的评论层: a layer of the video item that is shown and dismissed like a dialog.
 */
class AceCommentView : FrameLayout {

    constructor(context: Context) : super(context)

    fun show() {
        visibility = View.VISIBLE
    }

    fun dismiss() {
        visibility = View.GONE
    }
}
